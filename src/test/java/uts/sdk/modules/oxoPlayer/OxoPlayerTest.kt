/*
 * Tests the player component's script API under Robolectric against a local MediaServer serving
 * three items. Each test loads an OxoPlayerComponent into a fresh activity and records every
 * callback as JSON. play() sends a playlist and waits for code 6; started() clears the record,
 * runs a call and returns the url of its last code-20 event. field() reaches internals by
 * reflection: core() is the view's mVideoView and engine() the player beneath it, ExoPlayer for
 * coreType 1 and the platform MediaPlayer for coreType 0.
 */
package uts.sdk.modules.oxoPlayer

import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavex.oxeplayer.FixPlayView
import com.google.android.exoplayer2.ExoPlayer
import com.ox.player.exo.YJVideoComponent
import com.ox.player.exo.player.ExoVideoView
import example.MediaServer
import example.MediaServer.Companion.idleUntil
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OxoPlayerTest {
    private val media = MediaServer()
    private val urls = listOf(media.url("a"), media.url("b"), media.url("c"))
    private val events = mutableListOf<JSONObject>()
    private lateinit var activity: HostActivity
    private lateinit var content: FrameLayout
    private lateinit var component: OxoPlayerComponent

    @Before
    fun load() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        content = activity.findViewById(android.R.id.content)
        component = OxoPlayerComponent(UniSDKInstance(activity), AbsVContainer(content), AbsComponentData<Any>("p", "oxo-player"))
        component.load()
        media.tellPlatformPlayer(*urls.toTypedArray())
        onCallbackByJs(UTSCallback { events.add(JSONObject(it[0] as String)) })
    }

    @After
    fun close() = media.close()

    /**
     * The vid "v" plus the index lets a getCurrentItemByJs result be matched to its item.
     */
    private fun item(i: Int) = JSONObject().put("url", urls[i]).put("vid", "v$i")

    private fun play(core: Int = 0, index: Int = 0, count: Int = 2, extra: String = "") {
        val data = JSONArray((0 until count).map { item(it) })
        // extra is pasted after data verbatim, so it must start with a comma.
        setVideoDataByJs("""{"coreType":$core,"index":$index,"data":$data$extra}""")
        assertTrue(idleUntil { codes().contains(6) })
    }

    /** Runs a script-side call and waits until it has started an item; returns that item's url. */
    private fun started(call: () -> Unit): String? {
        // The record and the toast count are reset so only this call is read; a toast marks the
        // case where nothing starts, and then the result is null.
        events.clear()
        ShadowToast.reset()
        call()
        idleUntil { codes().contains(6) || ShadowToast.shownToastCount() > 0 }
        return events.lastOrNull { it.optInt("code") == 20 && it.has("url") }?.getString("url")
    }

    private fun codes() = events.map { it.optInt("code") }
    /**
     * The condition never holds, so this only pumps for as long as idleUntil allows with 100.
     */
    private fun idle() = idleUntil(100) { false }
    private fun core() = field(component.`$el`!!, "mVideoView") as ExoVideoView
    private fun engine(): Any = field(field(core(), "mMediaPlayer")!!, "mPlayer")!!
    private fun field(o: Any, name: String): Any? {
        var c: Class<*>? = o.javaClass
        // getDeclaredField sees only one class's own fields, so each failure moves the walk to the
        // superclass; when no class declares the field, error() throws with its name.
        while (c != null) runCatching { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(o) }.onFailure { c = c!!.superclass }
        error(name)
    }

    @Test
    fun componentLoadsTheViewAndPlaysThePlaylistOnExo() {
        // The component's view is the same one the shared YJVideoComponent holds.
        assertTrue(component.`$el` is FixPlayView && YJVideoComponent.shared().videoView === component.`$el`)
        play(core = 1, index = 1)
        assertTrue(engine() is ExoPlayer)
        assertTrue(idleUntil { codes().contains(17) })
        // First occurrences of these codes come in this order, and the first code-1 event names
        // the item at index 1, where play began.
        assertEquals(listOf(82, 20, 6, 1, 17), codes().filter { it in listOf(82, 20, 6, 1, 17) }.distinct())
        assertEquals(urls[1], events.first { it.optInt("code") == 1 }.getString("url"))
        assertEquals(2000L, durationByJs())
    }

    @Test
    fun playsOnThePlatformPlayerAndSeeks() {
        play()
        // coreType 0 plays on the platform MediaPlayer; the seek then moves the position to at
        // least 1500.
        assertTrue(engine() is MediaPlayer)
        assertTrue(idleUntil { codes().contains(1) })
        assertEquals(2000L, durationByJs())
        seekToByJs(1500)
        idle()
        assertTrue(positionByJs().toLong() >= 1500)
    }

    @Test
    fun pauseResumeAndStart() {
        play()
        // Pause ends with code 7, and resume or start with code 6.
        pauseByJs(); assertTrue(idleUntil { codes().last() == 7 })
        resumeByJs(); assertTrue(idleUntil { codes().last() == 6 })
        pauseByJs(); startByJs(); assertTrue(idleUntil { codes().takeLast(2) == listOf(7, 6) })
        assertTrue((engine() as MediaPlayer).isPlaying)
    }

    @Test
    fun nextPrevPlayIndexAndReplayPlayTheRightItem() {
        play(count = 3)
        // From index 0, next plays 1, prev 0, playIndex 2, and replay stays on 2; the current item
        // then reports index 2 with its vid and url.
        assertEquals(urls[1], started { nextByJs() })
        assertEquals(urls[0], started { prevByJs() })
        assertEquals(urls[2], started { playIndexByJs(2) })
        assertEquals(urls[2], started { replayByJs() })
        assertEquals(JSONObject().put("currentIndex", 2).put("vid", "v2").put("url", urls[2]).toString(), getCurrentItemByJs())
    }

    @Test
    fun nextAndPrevStopAtTheEndsWithAToast() {
        play(index = 1)
        // From the last of two items next starts nothing and shows a toast; prev moves to 0, and a
        // second prev is refused the same way.
        assertNull(started { nextByJs() })
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast())
        assertEquals(urls[0], started { prevByJs() })
        assertNull(started { prevByJs() })
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSingleItemReplaysOnNextAndPrev() {
        play(count = 1)
        // With a single item, next and prev replay it instead of refusing.
        assertEquals(urls[0], started { nextByJs() })
        assertEquals(urls[0], started { prevByJs() })
    }

    @Test
    fun playlistEdits() {
        play()
        // Appending puts the new item at index 2; replacing index 0 gives it item 1's url under
        // vid "x".
        addDataAfterByJs(JSONObject().put("data", JSONArray().put(item(2))).toString())
        assertEquals(urls[2], started { playIndexByJs(2) })
        updateDataAtIndexByJs(JSONObject().put("index", 0).put("data", item(1).put("vid", "x")).toString())
        assertEquals(urls[1], started { playIndexByJs(0) })
        assertEquals("x", JSONObject(getCurrentItemByJs()).getString("vid"))
        insertDataBeforeByJs(JSONObject().put("data", JSONArray().put(item(2))).put("index", 1).toString()); idle()
        assertEquals("x", JSONObject(getCurrentItemByJs()).getString("vid"))
        assertEquals(urls[2], started { prevByJs() })
        addDataBeforeByJs(JSONObject().put("data", JSONArray().put(item(0))).toString())
        assertEquals(urls[0], started { playIndexByJs(5) })
    }

    @Test
    fun volumeMuteAndSpeed() {
        play(core = 1)
        setVolumeByJs(0.4); idle()
        // Volume reaches ExoPlayer as given and muting sets it to 0; speed shows both in the
        // getter and in ExoPlayer's playback parameters.
        assertEquals(0.4f, (engine() as ExoPlayer).volume, 0.001f)
        setMutedByJs(true); idle()
        assertEquals(0f, (engine() as ExoPlayer).volume, 0f)
        setSpeedByJs(1.5); idle()
        assertEquals(1.5f, getSpeedByJs().toFloat(), 0f)
        assertEquals(1.5f, (engine() as ExoPlayer).playbackParameters.speed, 0f)
    }

    @Test
    fun screenScaleTypesMapToTheCoreTypes() {
        play(extra = ""","scaleMode":2""")
        // scaleMode 2 in the data gives core type 3, while setScreenScaleTypeByJs maps 1, 2 and 3
        // to 0, 5 and 3.
        assertEquals(3, core().mCurrentScreenScaleType)
        for ((given, type) in listOf(1 to 0, 2 to 5, 3 to 3)) {
            setScreenScaleTypeByJs(given); idle()
            assertEquals(type, core().mCurrentScreenScaleType)
        }
    }

    @Test
    fun fullScreenEntersTheDecorAndLeaves() {
        play()
        enterFullScreenByJs(); idle()
        assertTrue(isFullByJs())
        // Entering sends code 13 with isFull 1 and moves the player container under the window's
        // decor view; leaving sends isFull 0.
        assertEquals(1, events.last { it.optInt("code") == 13 }.getInt("isFull"))
        assertTrue(field(core(), "mPlayerContainer").let { (it as ViewGroup).parent === activity.window.decorView })
        exitFullScreenByJs(); idle()
        assertFalse(isFullByJs())
        assertEquals(0, events.last { it.optInt("code") == 13 }.getInt("isFull"))
    }

    @Test
    fun screenShotGoesToTheMediaStore() {
        play()
        // The screenshot is saved through MediaStore and returned as a content URI among external
        // images.
        val uri = screenShotByJs()
        assertTrue(uri, uri.startsWith("content://media/external/images/media/"))
    }

    @Test
    fun attachDetachCleanAndResourcePath() {
        attachPlayerViewByJs(10, 20, 300, 200); idle()
        val view = component.`$el`!!
        // The view goes into the content frame with its y as the top margin; detaching leaves it
        // without a parent.
        assertTrue(view.parent === content && (view.layoutParams as FrameLayout.LayoutParams).topMargin == 20)
        detachPlayerViewByJs(); idle()
        assertNull(view.parent)
        play()
        // Cleaning clears the shared view and its screenshot and stops playback; resource paths
        // resolve under the app's www folder.
        cleanByJs(); idle()
        assertNull(YJVideoComponent.shared().videoView)
        assertNull(YJVideoComponent.shared().screenShot())
        assertFalse(core().isPlaying)
        assertTrue(getResourcePathByJs("img/a.png").endsWith("/apps/app/www/img/a.png"))
    }
}
