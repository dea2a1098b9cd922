// Stand-in for the app runtime's AbsComponentData: the page's description of a component.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>(val ref: String, val type: String)
