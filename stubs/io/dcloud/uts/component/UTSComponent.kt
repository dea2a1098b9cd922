// Stand-in for the app runtime's UTSComponent: a native view component of a page. The host calls
// load (NVLoad makes the view, which goes into the parent's view, then NVLoaded), measure
// (NVMeasure) and unload (NVUnloaded, then the view leaves its parent).
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    val instance: UniSDKInstance,
    val parent: AbsVContainer<*>,
    val componentData: AbsComponentData<*>
) {
    val `$androidContext`: Context? get() = instance.context
    var `$el`: T? = null
        private set

    abstract fun NVLoad(): T
    open fun NVLoaded() {}
    open fun NVUnloaded() {}
    open fun NVMeasure(size: UTSSize, mode: UTSMeasureMode): UTSSize = size

    fun load(): T {
        val view = NVLoad()
        `$el` = view
        parent.hostView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        NVLoaded()
        return view
    }

    fun measure(size: UTSSize, mode: UTSMeasureMode): UTSSize = NVMeasure(size, mode)

    fun unload() {
        NVUnloaded()
        `$el`?.let { (it.parent as? ViewGroup)?.removeView(it) }
        `$el` = null
    }
}
