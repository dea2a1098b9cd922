/*
 * Exercises the built-in cast panel end to end under Robolectric. Tests open it with
 * showCastPanelByJs, find its controls by view tag in the latest dialog, and click them. They then
 * wait until a DlnaRenderer on local ports reaches the expected transport state, URI, volume or
 * speed. setUp resets the module's top-level session variables, points SSDP discovery at that
 * renderer through the lizhao.cast.ssdp.port system property, and subscribes to every event with
 * "*" so assertions can filter the recorded CastEvents by name. The helpers build on one another:
 * open fills three episodes and two qualities, pickTv connects, castFirstEpisode starts playback,
 * and tearDown hides, disconnects, stops discovery and stops the renderer.
 */
package uts.sdk.modules.lizhaoCastScreen

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import dlna.DlnaRenderer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The built-in panel's jobs, from showCastPanelByJs and the panel's own controls, against the stand-in TV. */
@RunWith(RobolectricTestRunner::class)
class CastPanelTest {
    /**
     * One test replaces this with a renderer that lists only speed 1; tearDown stops whichever
     * renderer is current.
     */
    private lateinit var tv: DlnaRenderer
    /**
     * Every CastEvent seen by the "*" handler, in arrival order; named() filters it by event name.
     */
    private val events = mutableListOf<CastEvent>()
    private val urls = (0..2).map { "http://127.0.0.1/ep$it.mp4" }

    @Before
    fun setUp() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        // These are top-level module variables, so each is set back here; otherwise an earlier
        // test's device, media, error or panel state would carry into this one.
        eventMap = Map(); recentEvents = UTSArray(); devices = UTSArray(); currentDevice = null; currentMedia = null
        lastError = null; stateValue = "idle"; activePanelOptions = null; durationValue = 0; currentTimeValue = 0
        panelVisibleByAndroid = false; progressPollInFlight = false; progressPollTimer = 0
        // The renderer has to be started before the port property is set, because the property is
        // read from its SSDP port.
        tv = DlnaRenderer().start()
        System.setProperty("lizhao.cast.ssdp.port", tv.ssdpPort.toString())
        // The handler is registered after the reset, so events holds only this test's events.
        onCastEventByJs("*", UTSCallback { events.add(it[0] as CastEvent) })
    }

    @After
    fun tearDown() {
        // Hide, disconnect and stop discovery act on the shared module state. idle lets their
        // main-looper work run before the renderer stops, and runCatching covers a renderer that a
        // test already stopped.
        hideCastPanelByJs(null)
        disconnectDeviceByJs(null)
        stopDiscoveryByJs(null)
        idle()
        runCatching { tv.stop() }
    }

    /**
     * Runs only the tasks already due on the paused main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock follow real time, so the HTTP replies and the progress polls come in. */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // On timeout the message shows stateValue, the renderer's transport state and the
            // names of the last six events.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: state $stateValue, TV ${tv.transportState()}, events " + events.takeLast(6).map { it.name } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun named(name: String) = events.filter { it.name == name }
    private fun payload(event: CastEvent) = event.payload as UTSJSONObject
    private fun customActions() = named("customAction").map { payload(it)["action"] }

    /**
     * The panel is the most recent dialog, and its decor view is what gets searched for tagged
     * controls.
     */
    private fun root(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Gives null while no dialog is showing, so a closed panel reads as missing controls.
     */
    private fun view(tag: String): View? = if (ShadowDialog.getLatestDialog()?.isShowing == true) root().findViewWithTag(tag) else null
    private fun click(tag: String) {
        // performClick returns false when no click listener ran, and the assertion message then
        // names the tag.
        assertTrue(tag, view(tag)!!.performClick())
        idle()
    }

    /**
     * Every panel gets episodes 第1集 to 第3集 of 100 s each, plus two qualities: sd on urls[0],
     * selected, and hd on its own URL. configure runs last, so a test can override any of these.
     */
    private fun open(style: String = "classic", configure: CastPanelOptionsJSONObject.() -> Unit = {}) {
        showCastPanelByJs(CastPanelOptionsJSONObject().apply {
            panelStyle = style
            title = "投屏"
            episodes = UTSArray<CastPanelMediaItem>().apply { urls.forEachIndexed { i, url -> add(CastPanelMediaItem(title = "第${i + 1}集", url = url, duration = 100)) } }
            currentEpisodeIndex = 0
            qualities = UTSArray<CastPanelQualityItem>().apply {
                add(CastPanelQualityItem(id = "sd", label = "标清", url = urls[0], selected = true))
                add(CastPanelQualityItem(id = "hd", label = "高清", url = "http://127.0.0.1/ep0-hd.mp4"))
            }
            configure()
        })
        idle()
    }

    /** The device row appears once the panel's refresh finds the TV; a tap on it connects. */
    private fun pickTv() {
        // Clicks refresh only when the row, tagged "device:" plus the renderer's udn, is not
        // listed yet.
        if (view("device:" + tv.udn) == null) click("refresh")
        await("the TV in the list") { view("device:" + tv.udn) != null }
        click("device:" + tv.udn)
        await("connected") { named("connected").isNotEmpty() }
    }

    private fun castFirstEpisode() {
        open()
        pickTv()
        click("togglePlayback")
        // Waits for both the castStart event and PLAYING on the renderer, so later steps begin
        // from actual playback.
        await("cast start") { named("castStart").isNotEmpty() && tv.transportState() == "PLAYING" }
    }

    private fun label(tag: String) = (view(tag) as TextView).text.toString()

    @Test
    fun openPickDeviceAndCastTheCurrentEpisode() {
        open()
        assertEquals(true, payload(named("panelShow").single())["useBuiltinUI"])
        assertEquals("开始投屏", label("togglePlayback"))
        pickTv()
        click("togglePlayback")
        await("cast start") { named("castStart").isNotEmpty() }
        assertEquals(urls[0], tv.uri)
        await("playing") { tv.transportState() == "PLAYING" }
        assertEquals("暂停", label("togglePlayback"))
        // The connected device's row stays enabled while casting.
        assertTrue((view("device:" + tv.udn) as View).isEnabled)
    }

    @Test
    fun transportVolumeAndRateFromThePanel() {
        castFirstEpisode()
        click("togglePlayback")
        await("paused") { tv.transportState() == "PAUSED_PLAYBACK" && label("togglePlayback") == "播放" }
        click("togglePlayback")
        await("resumed") { tv.transportState() == "PLAYING" }
        val bar = findSeekBar()
        // On the 100 s episode, progress 500 is expected to land at 50 s. The await allows 49 to
        // 60 s because playback keeps moving.
        bar.progress = 500
        // After setting the progress, the test calls the listener's stop-tracking callback
        // directly, the way the end of a user's drag would.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idle()
        await("seek to 50 s") { tv.position() in 49.0..60.0 }
        click("seekBackward")
        // seekBackward goes back 15 s here: from about 50 s to under 45 s.
        await("seek back 15 s") { tv.position() < 45.0 }
        await("volume known") { volumeKnownValue }
        click("volumeUp")
        // The renderer reports 30 at first (0.3 in CastScreenNativeTest), so one volumeUp step
        // gives 31.
        await("volume 31") { tv.volume == 31 }
        click("toggleMute")
        // Mute shows on the renderer as volume 0.
        await("muted") { tv.volume == 0 }
        click("rate:2x")
        await("speed 2") { tv.speed == "2" }
        click("toggleStop")
        await("stopped") { tv.transportState() == "STOPPED" && label("toggleStop") == "重新投屏" }
    }

    private fun findSeekBar(): SeekBar {
        // Depth-first search of the dialog's view tree for the first SeekBar, because the bar is
        // not looked up by tag.
        fun find(v: View): SeekBar? = v as? SeekBar ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(root())!!
    }

    @Test
    fun playbackRateShowsDetectingUntilTheTvTellsItsSpeedsThenUnsupported() {
        tv.stop()
        // The new renderer lists only speed 1, so the SSDP port property has to be pointed at it
        // again.
        tv = DlnaRenderer(playSpeeds = listOf("1")).start()
        System.setProperty("lizhao.cast.ssdp.port", tv.ssdpPort.toString())
        open { playbackRateDetectingText = "探测中"; playbackRateUnsupportedText = "电视不支持" }
        // Before any device is connected, the rate label shows the detecting text and the 2x
        // button is disabled. After connecting, the label turns to the unsupported text and the
        // button stays disabled.
        assertEquals("探测中", label("playbackRateText"))
        assertFalse(view("rate:2x")!!.isEnabled)
        pickTv()
        await("unsupported") { view("playbackRateText") != null && label("playbackRateText") == "电视不支持" }
        assertFalse(view("rate:2x")!!.isEnabled)
    }

    @Test
    fun episodeSwitchesQueueWhileOneIsUnderWayAndQualityRestartsAtTheSameTime() {
        castFirstEpisode()
        // The second tap comes while the switch to episode 2 is under way: it is queued and runs after it.
        view("nextEpisode")!!.performClick()
        view("nextEpisode")!!.performClick()
        // Index 2 waits in the queue behind the switch to index 1 that is in flight.
        assertEquals(2, panelQueuedEpisodeIndex)
        await("episode 3") { tv.uri == urls[2] && !panelSwitchInFlight }
        assertEquals(2, panelConfirmedEpisodeIndex)
        assertTrue(view("episode:2")!!.isSelected)
        click("previousEpisode")
        await("episode 2") { tv.uri == urls[1] && !panelSwitchInFlight }
        click("episode:0")
        await("episode 1") { tv.uri == urls[0] && !panelSwitchInFlight }
        val errors = named("error").size
        // Tapping the episode that is already playing adds no error event.
        click("episode:0")
        assertEquals(errors, named("error").size)
        click("quality:1")
        // Choosing hd recasts episode 1 with the hd URL and marks quality:1 as selected.
        await("hd") { tv.uri == "http://127.0.0.1/ep0-hd.mp4" }
        assertTrue(view("quality:1")!!.isSelected)
    }

    @Test
    fun endOfAnEpisodeAdvancesToTheNextButAManualStopDoesNot() {
        castFirstEpisode()
        click("toggleStop")
        await("stopped") { stateValue == "stopped" }
        // Three seconds of looper time pass after the manual stop, and the URI must still be
        // episode 1, so nothing advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(urls[0], tv.uri)
        click("toggleStop")
        await("playing again") { tv.transportState() == "PLAYING" }
        seekNearTheEnd()
        // The end of episode 1 advances to episode 2, giving the third castStart: the first cast,
        // the restart after the stop, and the advance.
        await("auto-advance to episode 2") { tv.uri == urls[1] && panelConfirmedEpisodeIndex == 1 }
        assertEquals(3, named("castStart").size)
        // The last episode's end stops: there is nothing to advance to.
        click("episode:2")
        await("episode 3") { tv.uri == urls[2] && !panelSwitchInFlight && tv.transportState() == "PLAYING" }
        seekNearTheEnd()
        // At the last episode's end the play button offers 继续投屏 and the URI stays on episode 3.
        await("stopped at the end") { stateValue == "stopped" && label("togglePlayback") == "继续投屏" }
        assertEquals(urls[2], tv.uri)
    }

    private fun seekNearTheEnd() {
        val bar = findSeekBar()
        // 990 puts playback at about 99 s of the 100 s episode, by the same scale as 500 giving 50
        // s.
        bar.progress = 990
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    @Test
    fun minimalPanelConnectsFirstThenCastsAndRunsQuickActions() {
        open("minimal") {
            minimalQuickActions = UTSArray<CastPanelQuickAction>().apply {
                add(CastPanelQuickAction("fav", "custom", "收藏", value = "ep1"))
                add(CastPanelQuickAction("share", "custom", "分享", disabled = true, disabledText = "暂不可用"))
            }
        }
        // Connection first: the panel searches by itself and shows only the device list.
        await("the TV in the list") { view("device:" + tv.udn) != null }
        // Opening the minimal panel starts exactly one discovery.
        assertEquals(1, named("discoveryStart").size)
        assertNull(view("togglePlayback"))
        click("device:" + tv.udn)
        // Picking the device casts the current episode.
        await("cast start") { named("castStart").isNotEmpty() && view("togglePlayback") != null }
        assertEquals(urls[0], tv.uri)
        // Once casting has begun, discovery has stopped and the device rows are gone from the
        // panel.
        assertFalse(discovering)
        assertNull(view("device:" + tv.udn))
        // The minimal panel labels its backward seek -10s.
        assertEquals("-10s", label("seekBackward"))
        assertFalse(view("quick:share")!!.isEnabled)
        click("quick:fav")
        val quick = payload(named("customAction").last())
        // A quick action reaches the script as a customAction event: the action is panelAction,
        // and it carries the item's id, kind and value.
        assertEquals(listOf("panelAction", "fav", "custom", "ep1"), listOf(quick["action"], quick["actionId"], quick["kind"], quick["value"]))
    }

    @Test
    fun customActionDanmakuAndThemeReachTheScriptSide() {
        val toggles = mutableListOf<Any?>()
        var confirm = true
        // Without a script handler there is nothing to confirm a toggle, so none is shown.
        open { danmakuSupported = true }
        assertNull(view("toggleDanmaku"))
        open {
            showCustomAction = true; customActionText = "我的界面"
            danmakuSupported = true; danmakuEnabled = false
            // The handler gets the requested state, then a confirm function and a reject function
            // that takes a reason. The label flips only when confirm is called.
            onDanmakuToggle = UTSCallback { args ->
                toggles.add(args[0])
                @Suppress("UNCHECKED_CAST")
                if (confirm) (args[1] as () -> Unit)() else (args[2] as (Any) -> Unit)("不行")
            }
        }
        click("customAction")
        assertEquals("customAction", customActions().last())
        assertEquals("弹幕 关", label("toggleDanmaku"))
        click("toggleDanmaku")
        assertEquals(listOf<Any?>(true), toggles)
        assertEquals("弹幕 开", label("toggleDanmaku"))
        confirm = false
        click("toggleDanmaku")
        assertEquals("弹幕 开", label("toggleDanmaku"))
        // A rejected toggle keeps the label unchanged and emits an error event whose CastFail code
        // is 9030009.
        assertEquals(9030009, (named("error").last().payload as CastFail).errCode)
        click("toggleTheme")
        // The theme toggle writes its result into activePanelOptions.
        assertEquals("light", activePanelOptions!!.theme)
    }

    @Test
    fun closingThePanelEmitsPanelHideOnce() {
        open()
        click("close")
        // The close button emits panelHide once and clears panelVisibleByAndroid.
        assertEquals(1, named("panelHide").size)
        assertFalse(panelVisibleByAndroid)
        open()
        hideCastPanelByJs(null)
        idle()
        // hideCastPanelByJs also emits panelHide and dismisses the dialog.
        assertEquals(2, named("panelHide").size)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A panel hidden before it reported itself shown stays hidden.
        showCastPanelByJs(CastPanelOptionsJSONObject())
        hideCastPanelByJs(null)
        idle()
        assertFalse(panelVisibleByAndroid)
        // A refresh with no panel open shows nothing.
        refreshBuiltinPanelSnapshot()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun hardwareVolumeKeysGoToTheTv() {
        castFirstEpisode()
        await("volume known") { volumeKnownValue }
        val dialog = ShadowDialog.getLatestDialog()
        // A full key press, down then up, raises the renderer from 30 to 31, which the module
        // reports as 0.31 with source androidPhysicalVolume.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        await("volume 31") { tv.volume == 31 && label("volumeUp").isNotEmpty() && volumeValue.toDouble() == 0.31 }
        assertEquals("androidPhysicalVolume", payload(named("volumeChange").last())["source"])
        // With the renderer stopped, the volume-down key fails, and the failure shows up as a
        // physicalVolumeFailed custom action.
        tv.stop()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        await("failure reported") { customActions().contains("physicalVolumeFailed") }
    }
}
