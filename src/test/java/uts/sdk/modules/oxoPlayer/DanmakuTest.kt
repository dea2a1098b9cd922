/*
 * Tests the bullet-comment layer of the player component under Robolectric. Before each test an
 * OxoPlayerComponent is loaded into a fresh activity, and one 20 s item from a local MediaServer
 * plays until callback code 6 arrives. The layer's MDanmakuView is then found in the component's
 * view tree and opened. frame() reads what the layer shows by drawing it onto a canvas that
 * records each drawText call. idle(ms) moves the main looper's simulated clock, which the comment
 * clock follows, and settings change through the bottom view's bars as a user's drag or tap would.
 */
package uts.sdk.modules.oxoPlayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.graphics.Color
import com.gardavex.oxeplayer.R
import com.gardavex.oxeplayer.view.component.MDanmakuView
import example.MediaServer
import example.MediaServer.Companion.idleUntil
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DanmakuTest {
    /**
     * The 20_000 gives the 20 s item that the seek bar test splits into twentieths.
     */
    private val media = MediaServer(20_000)
    private val events = mutableListOf<JSONObject>()
    private lateinit var component: OxoPlayerComponent
    private lateinit var dm: MDanmakuView

    @Before
    fun load() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        component = OxoPlayerComponent(UniSDKInstance(activity), AbsVContainer(content), AbsComponentData<Any>("p", "oxo-player"))
        component.load()
        media.tellPlatformPlayer(media.url("a"))
        // Each callback carries one JSON string; every one is parsed and kept so lastEvent() can
        // search by code.
        onCallbackByJs(UTSCallback { events.add(JSONObject(it[0] as String)) })
        setVideoDataByJs("""{"coreType":0,"data":[{"url":"${media.url("a")}"}],"showDunmaku":{"full":true}}""")
        // The layer is looked up only after code 6 has arrived.
        assertTrue(idleUntil { events.any { it.optInt("code") == 6 } })
        dm = find(component.`$el` as View, MDanmakuView::class.java)!!
        openDanmakuByJs()
        idle(0)
    }

    @After
    fun close() {
        component.unload()
        media.close()
    }

    /**
     * Depth-first, a parent before its children; returns the first view of the type, or null when
     * the tree has none.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** What the layer draws now: text, colour, text size and x of each comment. */
    private fun frame(): List<List<Any>> {
        val texts = mutableListOf<List<Any>>()
        // A 1×1 bitmap is enough, since only drawText calls are kept; colour and size are read
        // from the paint at each call, in draw order.
        dm.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts.add(listOf(text, paint.color, paint.textSize, x)) }
        })
        return texts
    }

    private fun drawn() = frame().map { Triple(it[0] as String, it[1] as Int, it[2] as Float) }

    private fun texts() = drawn().map { it.first }

    private fun lastEvent(code: Int) = events.last { it.optInt("code") == code }

    private fun <T : View> view(id: Int): T = component.`$el`!!.findViewById(id)

    /** Moves a bar of the bottom view as a finished drag does. */
    private fun drag(id: Int, progress: Int) {
        // After the progress is set, the bar's listener is told the drag stopped, as a real drag
        // ends.
        val bar = view<SeekBar>(id)
        bar.progress = progress
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    /** Touches a tick bar of the panel at x, as a tap there does. */
    private fun tap(id: Int, x: Float) = view<View>(id).let { bar ->
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, 0f, 0)) }
    }

    /**
     * Text sizes are compared in pixels, so sp values are scaled by the screen's scaledDensity.
     */
    private fun sp(v: Float) = v * dm.resources.displayMetrics.scaledDensity

    @Test
    fun closeAndOpenHideAndShowTheLayerAndInputButtonWithCode5() {
        // Closing hides the layer and the input button and sends code 5 with isOpen false; opening
        // reverses all three.
        closeDanmakuByJs()
        idle(0)
        assertEquals(View.GONE, dm.visibility)
        assertEquals(View.GONE, view<View>(R.id.bt_input).visibility)
        assertEquals(false, lastEvent(5).getBoolean("isOpen"))
        openDanmakuByJs()
        idle(0)
        assertEquals(View.VISIBLE, dm.visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.bt_input).visibility)
        assertEquals(true, lastEvent(5).getBoolean("isOpen"))
    }

    @Test
    fun addDanmakuDefaultsToOneSecondWhiteSize14() {
        // With no time given the comment is due at 1000 ms, so nothing is drawn at 0 and it
        // appears once the clock reaches 1000.
        addDanmakuByJs("""{"text":"hi"}""")
        idle(0)
        assertEquals(listOf<String>(), texts())
        idle(1000)
        assertEquals(listOf(Triple("hi", Color.WHITE, sp(14f * 1.2f))), drawn()) // at the panel's standard size
    }

    @Test
    fun addDanmakusAddsEachEntry() {
        // Entries are scheduled by their own times, not their order: at 400 ms only "a" (300) is
        // due, red at 20 sp times 1.2; at 2600 ms both are drawn, "a" still on screen.
        addDanmakusByJs("""{"data":[{"time":2500,"text":"b"},{"time":300,"text":"a","color":"#FF0000","size":20}]}""")
        idle(400)
        assertEquals(listOf(Triple("a", Color.RED, sp(20f * 1.2f))), drawn())
        idle(2200)
        assertEquals(listOf("a", "b"), texts())
    }

    @Test
    fun clearDanmakuRemovesAll() {
        addDanmakusByJs("""{"data":[{"time":100,"text":"a"},{"time":5000,"text":"b"}]}""")
        // Clearing also drops comments not yet due, so neither the 100 ms one nor, after seeking
        // past it, the 5000 ms one is drawn.
        clearDanmakuByJs()
        idle(200)
        assertEquals(listOf<String>(), texts())
        dmSeekToByJs(5100)
        idle(0)
        assertEquals(listOf<String>(), texts())
    }

    @Test
    fun dmSeekToSetsTheCommentClock() {
        addDanmakuByJs("""{"time":9000,"text":"late"}""")
        // The comment clock jumps to 8950 and passes 9000 within 100 ms, while the player's own
        // position stays under a second.
        dmSeekToByJs(8950)
        idle(100)
        assertEquals(listOf("late"), texts())
        assertTrue(positionByJs().toLong() < 1000)
    }

    @Test
    fun settingsPanelSetsAlphaAndArea() {
        addDanmakuByJs("""{"time":100,"text":"a"}""")
        idle(200)
        // Alpha follows the bar as progress over 100, so 40 gives 0.4.
        drag(R.id.sb_tmd, 40)
        assertEquals(0.4f, dm.alpha)
        // An area of 0 draws nothing and 100 draws the comment again; no idling is needed, as the
        // next draw applies it.
        drag(R.id.sb_tmq, 0)
        assertEquals(listOf<String>(), texts())
        drag(R.id.sb_tmq, 100)
        assertEquals(listOf("a"), texts())
    }

    @Test
    fun settingsPanelSetsTextSizeAndSpeed() {
        addDanmakuByJs("""{"time":100,"text":"a"}""")
        // A tap far beyond the bar's width lands on its last tick, 2.4 times the 14 sp base; a tap
        // at 0 picks the first tick.
        tap(R.id.tsb_tm_font, 10_000f) // tick 5: 2.4 times
        idle(200)
        assertEquals(sp(14f * 2.4f), drawn().single().third, 0.01f)
        // The first speed tick keeps a comment on screen longer than the standard 1.2: still drawn
        // 8 s after its time and gone a second later.
        tap(R.id.tsb_tm_speed, 0f) // tick 1: 2.4 times as long on screen
        idle(8000)
        assertEquals(listOf("a"), texts())
        idle(1000)
        assertEquals(listOf<String>(), texts())
    }

    @Test
    fun settingsPanelOpensOnTheTicksThatTheLayerStartsWith() {
        addDanmakuByJs("""{"time":100,"text":"a"}""")
        idle(200)
        pauseByJs() // the clock stands, so each frame is the same unless the layer changes
        view<View>(R.id.iv_dm_setting).performClick()
        idle(0)
        val standard = frame()
        // Tick 3, the middle of each bar, leaves the frame as it was, so the panel opens on the
        // ticks the layer already uses.
        for (bar in listOf(R.id.tsb_tm_font, R.id.tsb_tm_speed)) tap(bar, view<View>(bar).width / 2f) // tick 3
        assertEquals(standard, frame())
    }

    /** A comment shows once the clock reaches its time; the clock stands while paused and follows the seek bar. */
    @Test
    fun commentShowsAtItsTimeAndAgainAfterSeekingBack() {
        addDanmakuByJs("""{"time":2000,"text":"c"}""")
        // The clock reaches 1500 ms, stands through the 1000 ms pause, then runs on to 2100 ms,
        // past the comment's 2000.
        idle(1500)
        pauseByJs()
        idle(1000)
        assertEquals(listOf<String>(), texts())
        resumeByJs()
        idle(600)
        assertEquals(listOf("c"), texts())
        idle(4600) // on screen for 3.8 s times the standard speed, 1.2
        assertEquals(listOf<String>(), texts())
        val bar = view<SeekBar>(R.id.seekBar)
        drag(R.id.seekBar, bar.max / 20) // 1 s of 20
        // The comment clock follows the bar to 1 s, so "c" is not due after 500 ms (1.5 s) and
        // shows again after 600 more (2.1 s).
        idle(500)
        assertEquals(listOf<String>(), texts())
        idle(600)
        assertEquals(listOf("c"), texts())
    }
}
