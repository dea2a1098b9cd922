// Stand-in for the app runtime's UTSSize: a size in layout pixels.
package io.dcloud.uts.component

data class UTSSize(var width: Float, var height: Float)
