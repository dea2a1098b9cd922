/*
 * Provides an nvue component whose native element is a FixPlayView registered as the shared
 * component's videoView, so the Index functions control the view this component shows. On unload
 * it stops playback when an element exists, and it reports the size it is given unchanged.
 */
package uts.sdk.modules.oxoPlayer

import com.gardavex.oxeplayer.FixPlayView
import com.ox.player.exo.OxVideoView
import com.ox.player.exo.YJVideoComponent

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSMeasureMode
import io.dcloud.uts.component.UTSSize

open class OxoPlayerComponent :
    UTSComponent<OxVideoView> {
    constructor(
        instance: UniSDKInstance,
        parent: AbsVContainer<*>,
        container: AbsComponentData<*>
    ) : super(instance, parent, container)

    override fun NVLoad(): OxVideoView {

        // The non-null assertion throws if the component has no Android context when it loads.
        val videoView = FixPlayView(`$androidContext`!!)

        // Registering here replaces any view stored earlier, including one created by
        // attachPlayerView.
        YJVideoComponent.shared().videoView = videoView

        return videoView

    }

    override fun NVUnloaded() {
        // Playback is stopped only when an element was created.
        if (`$el` != null) {
            YJVideoComponent.shared().stop()
        }
    }

    override fun NVLoaded() {

    }

    override fun NVMeasure(size: UTSSize, mode: UTSMeasureMode): UTSSize {
        return size
    }
}
