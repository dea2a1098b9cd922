package uts.sdk.modules.lizhaoCastScreen

import android.app.Activity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import io.dcloud.uts.HostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class CastPanelViewTest {
    private lateinit var activity: Activity
    private val actions = mutableListOf<String>()
    private val options = """{"panelStyle":"classic","theme":"light","title":"选择投屏设备","subtitle":"sub",
      "appearance":{"progressColor":"#ff0000","progressTrackColor":"","episodeSelectedColor":"#00ff00","progressThumbIcon":null},
      "state":"casting","searching":false,"hasCurrentDevice":true,"hasCurrentMedia":true,
      "currentDevice":{"id":"tv1","name":"客厅电视"},"media":{"url":"http://x/1.mp4"},"mediaTitle":"第1集","mediaSubtitle":"",
      "currentEpisodeIndex":0,"pendingEpisodeIndex":-1,"episodes":[{"title":"第1集","url":"http://x/1.mp4"},{"title":"第2集","url":"http://x/2.mp4"}],
      "currentQuality":"hd","qualities":[{"id":"hd","label":"高清","url":"http://x/hd.mp4"}],"showThemeToggle":true,"showEpisodeControls":true,
      "showQualityControls":true,"playbackRates":[0.5,1,1.5],"playbackRate":1,"showPlaybackRate":true,"playbackRateLabel":"倍速",
      "playbackRateSupport":"unknown","playbackRateDetectingText":"检测中","playbackRateUnsupportedText":"不支持","playbackRateDisabledText":"检测中",
      "minimalQuickActions":"[]","danmakuSupported":true,"danmakuEnabled":false,"currentTime":30,"duration":120,"volume":0.5,"volumeKnown":true,
      "deviceCount":1,"refreshText":"扫描设备","showRefresh":true,"showCustomAction":true,"customActionText":"自定义"}"""
    private val devices = """[{"id":"tv1","name":"客厅电视","connected":true},{"id":"tv2","name":"卧室电视"}]"""

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    private fun root(): View = ShadowDialog.getLatestDialog().window!!.decorView
    private fun click(tag: String) = assertTrue(tag, root().findViewWithTag<View>(tag).performClick())

    @Test
    fun controlsSendTheirActions() {
        var shown = false
        assertTrue(CastScreenNative.showCastPanel(activity, options, devices, { actions.add(it) }, { shown = true }, { _, _ -> }))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown)
        for (tag in listOf("device:tv2", "togglePlayback", "seekForward", "volumeUp", "episode:1", "quality:0", "toggleDanmaku", "customAction", "toggleTheme", "nextEpisode")) click(tag)
        assertFalse(root().findViewWithTag<View>("rate:1.5x").isEnabled)
        println(actions)
        val seek = root().findViewWithTag<View>("seekBackward")
        CastScreenNative.refreshCastPanelProgress(60.0, 120.0)
        CastScreenNative.refreshCastPanelPlaybackState("已暂停", "播放")
        assertEquals("播放", (root().findViewWithTag<View>("togglePlayback") as TextView).text)
        CastScreenNative.hideCastPanel()
        assertFalse(actions.any { it.contains("hide") })
        CastScreenNative.showCastPanel(activity, options, devices, { actions.add(it) }, { }, { _, _ -> })
        click("close")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{\"action\":\"hide\"}", actions.last())
    }
}
