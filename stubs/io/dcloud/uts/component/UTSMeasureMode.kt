// Stand-in for the app runtime's UTSMeasureMode: whether each side of a UTSSize is exact.
package io.dcloud.uts.component

data class UTSMeasureMode(var isWidthExact: Boolean, var isHeightExact: Boolean)
