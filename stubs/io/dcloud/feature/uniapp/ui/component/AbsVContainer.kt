// Stand-in for the app runtime's AbsVContainer: the parent component whose view holds a child's.
package io.dcloud.feature.uniapp.ui.component

import android.view.ViewGroup

open class AbsVContainer<T : ViewGroup>(val hostView: T)
