/*
 * Robolectric tests that cast the player's current item to an in-process DlnaRenderer through the
 * cast button and device grid, then drive that renderer from the cast control view. setUp
 * registers media info for two URLs, attaches the player, records every callback as JSON in events
 * and loads both items. Tests then wait with await, which pumps the main looper and sleeps in real
 * time, so work that finishes off the main thread can land. castToTv opens the device list, picks
 * the first device and waits for PLAYING. castEvents turns cast events into "action:success"
 * strings so their order can be compared. tearDown exits any cast, cleans the player and stops the
 * renderer.
 */
package com.gardavex.oxeplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.SeekBar
import com.ox.player.exo.YJVideoComponent
import com.ox.player.exo.player.ExoVideoView
import dlna.DlnaRenderer
import io.dcloud.uts.HostActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.oxoPlayer.attachPlayerView
import uts.sdk.modules.oxoPlayer.clean
import uts.sdk.modules.oxoPlayer.next
import uts.sdk.modules.oxoPlayer.onCallback
import uts.sdk.modules.oxoPlayer.setVideoData
import uts.sdk.modules.oxoPlayer.showLabel
import java.time.Duration

/** Casting from the player's title bar to the stand-in renderer, and the cast control view. */
@RunWith(RobolectricTestRunner::class)
class DlnaCastTest {
    /**
     * A var, because the retry test stops this renderer and puts a newly started one in its place.
     */
    private var tv = renderer()
    private val urls = listOf("http://127.0.0.1/one.mp4", "http://127.0.0.1/two.mp4")
    private val events = mutableListOf<JSONObject>()
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * Starts a renderer and publishes its SSDP port under a system property; the property is
     * cleared in tearDown.
     */
    private fun renderer() = DlnaRenderer().start().also { System.setProperty("lizhao.cast.ssdp.port", it.ssdpPort.toString()) }

    @Before
    fun setUp() {
        // Gives each URL a 600,000 ms duration in ShadowMediaPlayer so the shadow player can
        // prepare and play it.
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(600_000, 0)) }
        YJVideoComponent.shared().videoView = null // a fresh host: no view left by another test
        attachPlayerView(0, 0, 640, 360)
        onCallback { events += JSONObject(it) }
        // Two items, so next() in nextWhileCastingCastsTheNextItem has a second item to move to.
        setVideoData("""{"showDlna":{"full":true,"small":true},"data":[{"title":"One","url":"${urls[0]}","vid":"1"},{"title":"Two","url":"${urls[1]}","vid":"2"}]}""")
        await { video.isPlaying }
    }

    @After
    fun tearDown() {
        // The safe call skips this when no exit view exists, and it ends a cast a test left
        // running before clean() runs.
        activity.findViewById<View?>(R.id.dlna_exit)?.performClick()
        clean()
        idle()
        tv.stop()
        System.clearProperty("lizhao.cast.ssdp.port")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 15,000 ms, idling once before the first check so a condition met by queued
     * main-looper tasks returns without sleeping; on timeout check throws
     * IllegalStateException("timed out").
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * The ExoVideoView is taken as child 0 of the shared component's view group.
     */
    private val video: ExoVideoView get() = (YJVideoComponent.shared().videoView as ViewGroup).getChildAt(0) as ExoVideoView

    private val grid get() = view<GridView>(R.id.dlna_gridView)

    private fun castToTv() {
        view<View>(R.id.iv_dlna).performClick()
        await { grid.visibility == View.VISIBLE }
        // Builds the first row's view through the adapter and clicks it, the same as choosing the
        // first device.
        grid.adapter.getView(0, null, grid).performClick()
        await { tv.transportState() == "PLAYING" }
    }

    /**
     * For example, {"code":21,"action":"cast","success":true} becomes "cast:true"; events with
     * another code, or with no code (optInt gives 0), are dropped.
     */
    private fun castEvents() = events.filter { it.optInt("code") == 21 }.map { it.getString("action") + ":" + it.getBoolean("success") }

    @Test
    fun castButtonPausesAndListsTheRenderersOrOffersRetry() {
        // The renderer is stopped before the panel opens, so discovery finds nothing and the
        // not-found view is shown.
        tv.stop()
        showLabel(4)
        idle()
        assertFalse(video.isPlaying)
        assertEquals(View.VISIBLE, view<View>(R.id.dlna_layout).visibility)
        await { view<View>(R.id.dlna_not_find).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, grid.visibility)
        // The new renderer overwrites the port property before the not-found view is clicked to
        // retry.
        tv = renderer()
        view<View>(R.id.dlna_not_find).performClick()
        await { grid.visibility == View.VISIBLE }
        assertEquals(1, grid.adapter.count)
        assertEquals("Stand-in TV", (grid.adapter.getItem(0) as com.gardavex.oxeplayer.upnp.upnp.Device).name)
    }

    @Test
    fun choosingARendererCastsTheItemAndTheControlViewDrivesIt() {
        castToTv()
        await { castEvents() == listOf("cast:true") }
        assertEquals(urls[0], tv.uri)
        assertTrue(view<View>(R.id.dlna_play).isShown)
        assertFalse(video.isPlaying)
        // With a renderer duration of 600 s and the clock moved one second ahead, the seek bar's
        // max is expected to become 600.
        tv.duration = 600.0
        val seekBar = view<SeekBar>(R.id.dlna_seekBar)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { seekBar.max == 600 }
        // The play button toggles: the first click must log pause:true, the second play:true.
        view<View>(R.id.dlna_play).performClick()
        await { castEvents().size == 2 }
        assertEquals("PAUSED_PLAYBACK", tv.transportState())
        view<View>(R.id.dlna_play).performClick()
        await { castEvents().size == 3 }
        assertEquals("PLAYING", tv.transportState())
        seekBar.progress = 300
        // Setting progress alone does not end a drag, so onStopTrackingTouch is called through the
        // shadow's listener to start the seek.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        await { castEvents().size == 4 }
        assertTrue(tv.position() >= 300)
        // The seek event carries position 300.0 exactly, matching the progress that was set.
        assertEquals(300.0, events.last().getDouble("position"), 0.0)
        view<View>(R.id.dlna_stop).performClick()
        await { castEvents().size == 5 }
        assertEquals("STOPPED", tv.transportState())
        view<View>(R.id.dlna_exit).performClick()
        // Exiting must both log exit:true and resume local playback.
        await { castEvents().size == 6 && video.isPlaying }
        assertEquals(listOf("cast:true", "pause:true", "play:true", "seek:true", "stop:true", "exit:true"), castEvents())
        assertFalse(view<View>(R.id.dlna_play).isShown)
    }

    @Test
    fun nextWhileCastingCastsTheNextItem() {
        castToTv()
        next()
        await { tv.uri == urls[1] && castEvents().size == 2 }
        // The cast event logged after next() names vid "2", the second item.
        assertEquals("2", events.last { it.optInt("code") == 21 }.getString("vid"))
        assertFalse(video.isPlaying)
    }
}
