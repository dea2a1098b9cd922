/*
 * Robolectric tests of FixPlayView's controls, driven through the plug-in's ...ByJs functions and
 * through clicks and taps on its views. setUp registers a 60-second clip for one URL, builds a
 * HostActivity and clears the shared video view. It also records every callback's first argument,
 * parsed as JSON, in events, then attaches the player and keeps it. Each test calls load to set
 * the item list, acts on the player, and checks event codes and view states. idle, idleFor and tap
 * advance the main looper so posted work runs. Helpers find views by type, tag or text, since many
 * of them have no id.
 */
package com.gardavex.oxeplayer

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.gardavex.oxeplayer.view.component.AdImageView
import com.gardavex.oxeplayer.view.component.AdVideoView
import com.ox.player.exo.YJVideoComponent
import com.ox.player.exo.player.ExoVideoView
import example.MediaServer.Companion.idleUntil
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.oxoPlayer.*
import java.time.Duration
import java.util.concurrent.Executor

/** The player's controls, driven through the plug-in's script functions and clicks on its views. */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private lateinit var activity: Activity
    private lateinit var player: FixPlayView
    private val events = mutableListOf<JSONObject>()
    private val url = "https://media.example/a.mp4"

    @Before
    fun setUp() {
        // The 60,000 ms duration is what seekBarInFullScreenSeeksWhereItIsTapped halves: a tap at
        // mid-bar is expected near 30,000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        YJVideoComponent.shared().videoView = null
        // Each event arrives as a JSON string in the callback's first argument.
        onCallbackByJs(UTSCallback { events.add(JSONObject(it[0] as String)) })
        attachPlayerViewByJs(0, 0, 320, 180)
        idle()
        // Cast fails with ClassCastException if attach left anything other than a FixPlayView.
        player = YJVideoComponent.shared().videoView as FixPlayView
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * For items = 2 the data holds {"url":…,"title":"T1","vid":"v1","uid":"u1"} and the same
     * object with T2/v2. extra is appended after the array, so it must begin with a comma, as the
     * ad tests pass it.
     */
    private fun load(extra: String = "", items: Int = 1) {
        val data = (1..items).joinToString(",") { """{"url":"$url","title":"T$it","vid":"v$it","uid":"u1"}""" }
        setVideoDataByJs("""{"data":[$data]$extra}""")
        idle()
    }

    /** A finger's tap at the centre of v, as its window gets it: whatever lies on top there takes it. */
    private fun tap(v: View) {
        // A tap on a hidden or zero-width view would land on no meaningful point, so that case
        // fails here.
        assertTrue(v.isShown && v.width > 0)
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // DOWN and UP share one timestamp and are dispatched to the root view, so hit-testing
            // decides which view gets them.
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
        idle()
    }

    /** A tap on the video shows the controls once it is sure to be no double tap. */
    private fun showControls() {
        tap(video())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * getInt throws JSONException for an event without a code.
     */
    private fun codes() = events.map { it.getInt("code") }
    private fun <T : View> view(id: Int): T = player.findViewById(id)
    private fun video(): ExoVideoView = player.findViewOfType(ExoVideoView::class.java)!!

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match.
     */
    private fun <T> View.findViewOfType(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findViewOfType(type)?.let { return it }
        return null
    }

    /**
     * For example, button("small", 7, "old") yields code 7, a 60×30 size, the text "old" and data
     * {"k":"old"}, which click events echo back.
     */
    private fun button(type: String, code: Int, text: String, hidden: Boolean = false, autoHidden: Boolean = true) =
        """{"type":"$type","code":$code,"hidden":$hidden,"autoHidden":$autoHidden,"w":60,"h":30,"texts":[{"text":"$text"}],"data":{"k":"$text"}}"""

    /**
     * Buttons are found by a tag equal to their code, as the update test's tag == 7 check also
     * relies on.
     */
    private fun buttonIn(container: Int, code: Int) = view<ViewGroup>(container).findViewWithTag<View>(code)

    @Test
    fun componentsOfEachTypeGoToTheirPlaceAndClickSendsTheirJson() {
        load()
        val places = mapOf("small" to R.id.auto_small_style, "full" to R.id.auto_full_style, "more" to R.id.layout_more,
            "select" to R.id.layout_select, "speed" to R.id.layout_speed)
        // Codes run 100 to 104 in map order; for example, "select" is index 3, so it uses code 103
        // and must land in layout_select.
        places.entries.forEachIndexed { i, (type, container) ->
            addComponentByJs(button(type, 100 + i, type))
            idle()
            buttonIn(container, 100 + i).performClick()
            val event = events.last()
            assertEquals(100 + i, event.getInt("code"))
            assertEquals(type, event.getJSONObject("data").getString("k"))
        }
        // Component click events also carry the current item's vid, here "v1".
        assertEquals("v1", events.first { it.getInt("code") == 100 }.getString("vid"))
        val menus = listOf("more", "select", "speed")
        // A second button with code 110 goes into each menu with autoHidden false, and each must
        // still be found there.
        for (type in menus) addComponentByJs(button(type, 110, type, autoHidden = false))
        idle()
        for (type in menus) assertNotNull(type, buttonIn(places.getValue(type), 110))
    }

    @Test
    fun updateComponentReplacesTheButtonWithTheSameCodeAndHiddenRemovesIt() {
        load()
        addComponentByJs(button("small", 7, "old"))
        updateComponentByJs(button("small", 7, "new"))
        idle()
        val small = view<ViewGroup>(R.id.auto_small_style)
        // Exactly one child tagged 7 shows that the update replaced the button rather than adding
        // a second one.
        assertEquals(1, (0 until small.childCount).count { small.getChildAt(it).tag == 7 })
        assertEquals("new", small.findViewWithTag<View>(7).findViewOfType(TextView::class.java)!!.text)
        // An update with hidden:true and no texts removes the button altogether.
        updateComponentByJs("""{"type":"small","code":7,"hidden":true}""")
        idle()
        assertNull(small.findViewWithTag<View>(7))
    }

    @Test
    fun addStyleAndUpStylesAddButtons() {
        load()
        addStyleByJs(button("full", 21, "a"))
        upStylesByJs("""{"data":[${button("more", 22, "b")},${button("speed", 23, "c")}]}""")
        idle()
        assertNotNull(buttonIn(R.id.auto_full_style, 21))
        assertNotNull(buttonIn(R.id.layout_more, 22))
        assertNotNull(buttonIn(R.id.layout_speed, 23))
    }

    @Test
    fun showAndHideLabelOpenAndCloseEachPanel() {
        load()
        // Labels 0, 1, 3 and 4 toggle these panels; label 2 opens a popup window instead, which is
        // checked after the loop.
        val panels = mapOf(0 to R.id.scroll_select, 1 to R.id.layout_speed, 3 to R.id.layout_more, 4 to R.id.dlna_layout)
        for ((label, panel) in panels) {
            showLabelByJs(label)
            idle()
            assertEquals(View.VISIBLE, view<View>(panel).visibility)
            hideLabelByJs(label)
            idle()
            // Closing may leave a panel GONE or INVISIBLE; either passes.
            assertTrue(view<View>(panel).visibility != View.VISIBLE)
        }
        showLabelByJs(2)
        idle()
        assertTrue(shadowOf(activity.application).latestPopupWindow.isShowing)
    }

    @Test
    fun definitionPopupSendsTheChosenDefinition() {
        load()
        view<View>(R.id.tv_definition).performClick()
        val popup = shadowOf(activity.application).latestPopupWindow
        (popup.contentView as LinearLayout).getChildAt(2).performClick()
        assertEquals(27, events.last().getInt("code"))
        assertEquals("标清", events.last().getString("definition"))
        assertEquals("标清", view<TextView>(R.id.tv_definition).text)
        assertFalse(popup.isShowing)
    }

    @Test
    fun vipViewPausesAndItsLoginButtonSendsCode4() {
        load()
        assertTrue(video().isPlaying)
        showVipViewByJs()
        idle()
        assertFalse(video().isPlaying)
        assertEquals(View.VISIBLE, view<View>(R.id.vip).visibility)
        // A tap through the window, not performClick, so any view lying over the login button
        // would take it instead.
        tap(view(R.id.vip_login))
        assertEquals(4, events.last().getInt("code"))
        assertFalse(video().isPlaying)
        hideVipViewByJs()
        idle()
        assertTrue(video().isPlaying)
        assertEquals(View.GONE, view<View>(R.id.vip).visibility)
    }

    @Test
    fun lockButtonLocksAndUnlocksWithToasts() {
        load()
        val lock = view<View>(R.id.lock)
        lock.performClick()
        assertTrue(player.isLock)
        assertTrue(lock.isSelected)
        assertEquals("已锁定", ShadowToast.getTextOfLatestToast())
        lock.performClick()
        assertFalse(player.isLock)
        assertEquals("已解锁", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shotButtonShowsThePictureThenSavesIt() {
        // AsyncTask work runs inline on the calling thread, so the save finishes while the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        load()
        assertNotNull(view<ImageView>(R.id.iv_shot).drawable) // without a shotIcon the button keeps its own image
        view<View>(R.id.iv_shot).performClick()
        val preview = view<View>(R.id.snapshot_image)
        assertEquals(View.VISIBLE, preview.visibility)
        // After 2 s of clock, the picture must have been saved as one MediaStore insert under
        // RELATIVE_PATH "DCIM/king", and the preview hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals("DCIM/king", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(View.GONE, preview.visibility)
    }

    @Test
    fun backButtonsSendCode0() {
        load()
        // Two views share R.id.back, so the one in the controller is picked from the children of
        // the lock button's parent; findViewById would return only the first it meets.
        val controller = view<View>(R.id.lock).parent as ViewGroup
        (0 until controller.childCount).map { controller.getChildAt(it) }.single { it.id == R.id.back }.performClick()
        view<View>(R.id.tv_back).performClick()
        assertEquals(listOf(0, 0), codes().takeLast(2))
    }

    @Test
    fun fullscreenButtonEntersAndLeavesFullScreenWithCode13() {
        load()
        val full = view<View>(R.id.fullscreen1)
        full.performClick()
        assertTrue(isFullByJs())
        // Entering full screen logs code 13 with isFull 1; leaving logs isFull 0, and that is
        // expected to be the last event.
        assertEquals(1, events.last { it.getInt("code") == 13 }.getInt("isFull"))
        full.performClick()
        assertFalse(isFullByJs())
        assertEquals(0, events.last().getInt("isFull"))
    }

    @Test
    fun seekBarInFullScreenSeeksWhereItIsTapped() {
        load()
        // Controls are shown first because tap asserts that the fullscreen button is shown.
        showControls()
        tap(view(R.id.fullscreen1))
        val screen = activity.window.decorView
        val bar = screen.findViewById<View>(R.id.seekBar)
        // The bar must end before the total-time label; a tap at its centre should seek to 30,000
        // ± 1,000 ms of the 60,000 ms clip.
        assertTrue(bar.right <= screen.findViewById<View>(R.id.total_time).left)
        tap(bar)
        assertEquals(30_000.0, positionByJs().toDouble(), 1_000.0)
    }

    @Test
    fun seekBarStyleSetsAThumbFromAFile() {
        // The path is resolved against the working directory, so the test depends on being run
        // from the module root.
        val thumb = java.io.File("src/main/res/drawable-xxhdpi/dkplayer_ic_play.png").absolutePath
        load(""","seekbarStyle":{"progressThumb":"$thumb"}""")
        val bar = view<SeekBar>(R.id.seekBar)
        // Waits up to the 10,000 passed for the thumb to become a BitmapDrawable built from the
        // file.
        assertTrue(idleUntil(10_000) { bar.thumb is BitmapDrawable })
    }

    @Test
    fun nextButtonPlaysTheNextItemWithCode18() {
        load(items = 3)
        showControls()
        // Tapping next must log code 18, make "v2" the current item and keep playback going.
        tap(view(R.id.iv_next))
        assertTrue(18 in codes())
        assertEquals("v2", JSONObject(getCurrentItemByJs()).getString("vid"))
        assertTrue(video().isPlaying)
    }

    @Test
    fun imageAdClickSendsCode3() {
        load(""","ad":{"isShow":true,"url":"ad.png","w":100,"h":50}""")
        val ad = player.findViewOfType(AdImageView::class.java)!!
        // A click on the image ad's first child logs code 3, with the ad's url in the event.
        ad.getChildAt(0).performClick()
        assertEquals(3, events.last().getInt("code"))
        assertEquals("ad.png", events.last().getJSONObject("ad").getString("url"))
    }

    private fun adView() = player.findViewOfType(AdVideoView::class.java)
    /**
     * Throws NullPointerException if there is no ad view or no label with this text.
     */
    private fun adLabel(text: String) = adView()!!.withText(text)!!

    /**
     * Depth-first search for the first TextView whose text equals text exactly.
     */
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    @Test
    fun preRollAdSendsItsCodesThenSkipPlaysTheItem() {
        // A pre-roll ad of duration 5 holds back the video until it ends.
        load(""","vad":{"isShow":true,"url":"ad.png","type":"image","duration":5}""")
        val ad = adView()!!
        assertFalse(video().isPlaying)
        adLabel("5秒").performClick()
        adLabel("了解详情").performClick()
        tap(ad.getChildAt(ad.childCount - 1))
        ad.performClick()
        adLabel("跳过").performClick()
        idle()
        // Only these five codes are kept, and the five actions in turn must yield them in the
        // order 15, 12, 0, 2, 14.
        assertEquals(listOf(15, 12, 0, 2, 14), codes().filter { it in listOf(0, 2, 12, 14, 15) })
        assertNull(adView())
        assertTrue(video().isPlaying)
    }

    @Test
    fun adCountsDownWhilePlayingAndCompletesAtZero() {
        load(""","vad":{"isShow":true,"url":"ad.png","type":"image","duration":3,"isShowSkip":false}""")
        // With isShowSkip false the skip label exists but is GONE.
        assertEquals(View.GONE, adLabel("跳过").visibility)
        val looper = shadowOf(Looper.getMainLooper())
        // With duration 3, one second of clock brings the label to 2. Five paused seconds leave it
        // at 2, and two more seconds after start end the ad and start the video, without logging
        // code 14.
        looper.idleFor(Duration.ofSeconds(1))
        assertNotNull(adLabel("2秒"))
        pauseByJs()
        looper.idleFor(Duration.ofSeconds(5))
        assertNotNull(adLabel("2秒"))
        startByJs()
        repeat(2) { looper.idleFor(Duration.ofSeconds(1)) }
        assertNull(adView())
        assertTrue(video().isPlaying)
        assertFalse(14 in codes())
    }

    @Test
    fun adSkipEndsTheAdOnceWithoutAnEvent() {
        load(""","vad":{"isShow":true,"url":"ad.png","type":"image","duration":9}""")
        val ad = adView()!!
        // Skipping through the component removes the ad from its parent and starts the video.
        YJVideoComponent.shared().adSkip()
        idle()
        assertNull(ad.parent)
        assertTrue(video().isPlaying)
        // Code-20 events are counted, then skip, start and 10 s of clock on the detached ad must
        // add no code 20 and no code 14.
        val starts = codes().count { it == 20 }
        ad.skip()
        ad.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(starts, codes().count { it == 20 })
        assertFalse(14 in codes())
    }

    @Test
    fun danmakuInputBoxSendsCode10() {
        load()
        view<View>(R.id.bt_input).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.window!!.decorView.findViewOfType(EditText::class.java)!!
        input.setText("hello")
        // The send button is found by its text, as it has no id here.
        dialog.window!!.decorView.withText("发送")!!.performClick()
        assertEquals(10, events.last().getInt("code"))
        assertEquals("hello", events.last().getString("content"))
        assertFalse(dialog.isShowing)
    }

    /**
     * Views the shadow window manager holds as attached windows.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(activity.application.getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun floatViewPutsTheVideoInAWindowAndHideBringsItBack() {
        load()
        val video = video()
        ShadowSettings.setCanDrawOverlays(true)
        showFloatViewByJs()
        idle()
        val windows = windows()
        // Exactly one window must hold this very video view, checked by identity.
        val window = windows.single { it.findViewOfType(ExoVideoView::class.java) === video }
        tap(video.findViewById(R.id.btn_close))
        tap(video.findViewById(R.id.btn_skip))
        // The close and skip buttons inside the floating video log 24 and 25, in that order.
        assertEquals(listOf(24, 25), codes().takeLast(2))
        hideFloatViewByJs()
        idle()
        // Hiding the float returns the same video view to player and removes its window.
        assertTrue(video.parent === player)
        assertFalse(window in windows())
    }

    @Test
    fun floatViewWithoutPermissionOpensThePermissionScreen() {
        load()
        // Permission is denied in both Settings and AppOps; showing the float must then open the
        // overlay-permission screen and leave the video in player.
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(activity.getSystemService(android.app.AppOpsManager::class.java))
            .setMode("android:system_alert_window", android.os.Process.myUid(), activity.packageName, android.app.AppOpsManager.MODE_ERRORED)
        showFloatViewByJs()
        idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertTrue(video().parent === player)
    }
}
