// The host's part, run under Robolectric: it creates the runtime's activity, makes it the current
// activity of the runtime's stand-in, and calls the plug-ins' script-facing functions as the script
// side would, printing what comes back. Run: mvn -q test -Dtest=HostExample [-Dexample.document=FILE]
package example

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import dlna.DlnaRenderer
import example.MediaServer.Companion.idleUntil
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.kingFilePicker.kingDecodeGbkByJs
import uts.sdk.modules.kingFilePicker.kingFilePickerVersionByJs
import uts.sdk.modules.kingFilePicker.kingPickFileByJs
import uts.sdk.modules.lizhaoCastScreen.*
import uts.sdk.modules.oxoPlayer.OxoPlayerComponent
import uts.sdk.modules.oxoPlayer.addCacheDatasByJs
import uts.sdk.modules.oxoPlayer.attachPlayerViewByJs
import uts.sdk.modules.oxoPlayer.clearCacheByJs
import uts.sdk.modules.oxoPlayer.durationByJs
import uts.sdk.modules.oxoPlayer.getCurrentItemByJs
import uts.sdk.modules.oxoPlayer.nextByJs
import uts.sdk.modules.oxoPlayer.onCallbackByJs
import uts.sdk.modules.oxoPlayer.positionByJs
import uts.sdk.modules.oxoPlayer.seekToByJs
import uts.sdk.modules.oxoPlayer.setVideoDataByJs
import uts.sdk.modules.oxoPlayer.startByJs
import java.io.File
import java.time.Duration

/**
 * Each test builds its own HostActivity and reports by printing. Nothing is asserted, so a failed
 * step shows only in the output or as an exception.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /** The file picker: the script picks a document, which the host's provider serves, and decodes GB18030 text. */
    @Test
    fun filePicker() {
        // answerPicker reads the picker request from this activity's shadow, so the activity has
        // to exist before kingPickFileByJs is called.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

        println("kingFilePickerVersion -> " + kingFilePickerVersionByJs())
        // Without -Dexample.document the file is README.md in the working directory, made absolute
        // for the provider's ParcelFileDescriptor.open.
        val document = File(System.getProperty("example.document") ?: "README.md").absoluteFile
        // 10 * 1024 * 1024 is 10,485,760. The callback's three arguments are destructured as
        // error, name and base64 text and printed as they come.
        kingPickFileByJs(10 * 1024 * 1024, UTSCallback { (err, name, base64) ->
            println("kingPickFile -> err='$err' name='$name' base64=$base64")
        })
        DocumentProvider.answerPicker(activity, DocumentProvider.publish(document))
        val gbk = "xOO6ww=="
        println("kingDecodeGbk($gbk) -> " + kingDecodeGbkByJs(gbk))

    }

    /** The player: the host creates its component on each core in turn; the script plays a playlist. */
    @Test
    fun player() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        MediaServer().use { media ->
            val urls = listOf(media.url("first"), media.url("second"))
            // Registers each URL's 2000 ms length with ShadowMediaPlayer, the duration the shadow
            // then reports for it.
            media.tellPlatformPlayer(*urls.toTypedArray())
            val codes = mutableListOf<Int>()
            onCallbackByJs(UTSCallback { (event) ->
                codes.add(JSONObject(event as String).optInt("code"))
                println("oxoPlayer event -> $event")
            })
            // Core 0, then core 1, each on a fresh component that is loaded, played through both
            // items and unloaded.
            for (coreType in listOf(0, 1)) {
                val content = activity.findViewById<FrameLayout>(android.R.id.content)
                val player = OxoPlayerComponent(UniSDKInstance(activity), AbsVContainer(content), AbsComponentData<Any>("player", "oxo-player"))
                player.load()
                println("oxoPlayer coreType=$coreType")
                // Cleared for each core, so the waits below see only this core's events.
                codes.clear()
                val data = urls.mapIndexed { i, url -> JSONObject().put("title", "Item $i").put("vid", "v$i").put("url", url) }
                // For core 0 the JSON is {"coreType":0,"index":0,"data":[{"title":"Item
                // 0","vid":"v0","url":...},...]}.
                setVideoDataByJs(JSONObject().put("coreType", coreType).put("index", 0).put("data", JSONArray(data)).toString())
                startByJs()
                // The test takes code 6 as playback having started, as the cache check further
                // down does too.
                idleUntil { codes.contains(6) }
                seekToByJs(500)
                // done() never holds, so this runs the full 200 ms: ten 20 ms looper steps with a
                // 3 ms real sleep after each.
                idleUntil(200) { false }
                println("oxoPlayer position -> ${positionByJs()} of ${durationByJs()}")
                // Cleared again so that only a code 6 arriving after nextByJs counts.
                codes.clear()
                nextByJs()
                idleUntil { codes.contains(6) }
                println("oxoPlayer getCurrentItem -> ${getCurrentItemByJs()}")
                // Without code 17, idleUntil gives up after 30000 ms of looper time and returns
                // false. The result isn't checked, so the test goes on to unload regardless.
                idleUntil { codes.contains(17) }
                player.unload()
                idleUntil(200) { false }
            }
        }

        val cache = File(activity.cacheDir, "video-cache")
        // A new server for the cache. Its URL for b is returned, and the server is closed before
        // playback.
        val url = MediaServer().use { media ->
            addCacheDatasByJs("""{"data":[{"url":"${media.url("a")}"},{"url":"${media.url("b")}"}]}""")
            // Waits up to 60000 ms for two finished files, not counting .part ones. A missing
            // directory lists null, which isn't 2, so the wait goes on.
            idleUntil(60000) { cache.list()?.count { !it.endsWith(".part") } == 2 }
            media.url("b")
        }
        println("addCacheDatas -> ${cache.list()!!.size} files; the server is stopped")
        var playing = false
        // Latches true at the first event whose text holds "code":6 and stays true after that.
        onCallbackByJs(UTSCallback { playing = playing || (it[0] as String).contains("\"code\":6") })
        attachPlayerViewByJs(0, 0, 320, 180)
        // The URL for b no longer answers, so with openCache set, reaching code 6 depends on the
        // copy in video-cache.
        setVideoDataByJs("""{"coreType":1,"openCache":true,"data":[{"url":"$url"}]}""")
        idleUntil { playing }
        println("setVideoData(openCache) -> playing $playing, duration ${durationByJs()} ms")
        clearCacheByJs()
        println("clearCache -> ${cache.list()!!.size} files")
    }

    /** The casting panel: opens it, casts to the stand-in TV on this machine from it, and closes it, as a user would. */
    @Test
    fun castFromThePanel() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        val tv = DlnaRenderer("Stand-in TV").start()
        System.setProperty("lizhao.cast.ssdp.address", "127.0.0.1")
        System.setProperty("lizhao.cast.ssdp.port", tv.ssdpPort.toString())
        val seen = mutableListOf<String>()
        val listener = UTSCallback { (event) ->
            val name = (event as CastEvent).name
            if (name in listOf("panelShow", "connected", "castStart", "panelHide")) println("cast event -> $name").also { seen += name }
        }
        onCastEventByJs("*", listener)
        showCastPanelByJs(CastPanelOptionsJSONObject().apply {
            title = "投屏"
            media = CastMediaSource(url = "http://127.0.0.1/movie.mp4", title = "Movie", duration = 600)
        })
        // Polls for at most 30,000 ms of wall-clock time, advancing the looper 20 ms per step. On
        // timeout it returns silently and the caller carries on.
        fun until(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }
        fun tap(tag: String) {
            // Waits for a view with the tag in the latest dialog, then clicks it. ?. skips the
            // click if the view never appeared, while a missing dialog or window throws.
            until { ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag) != null }
            ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>(tag)?.performClick()
        }
        // The taps follow a user's order: refresh, then the renderer's cell (tagged "device:" plus
        // its UDN), then playback.
        tap("refresh")
        tap("device:" + tv.udn)
        until { "connected" in seen }
        tap("togglePlayback")
        // Both the plug-in's castStart event and the renderer's own PLAYING state are required.
        until { "castStart" in seen && tv.transportState() == "PLAYING" }
        println("TV -> ${tv.transportState()} ${tv.uri}")
        tap("close")
        until { "panelHide" in seen }
        offCastEventByJs("*", listener)
        disconnectDeviceByJs(null)
        tv.stop()
    }

    /** Casting: a stand-in TV on this machine, found by SSDP, driven as the script side would. */
    @Test
    fun cast() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        val tv = DlnaRenderer(name = "Stand-in TV").start()
        System.setProperty("lizhao.cast.ssdp.port", tv.ssdpPort.toString())
        fun tvState() = "tv: ${tv.transportState()} at %.1fs, volume ${tv.volume}, uri '${tv.uri}'".format(tv.position())
        var done = false
        // Each step prints its first argument as JSON, cut to 150 characters, and sets done.
        fun step(name: String) = UTSCallback { println("$name -> " + JSON.stringify(it.getOrNull(0)).take(150)); done = true }
        // waitFor clears done, makes the call, then idles the main looper every 10 ms until a
        // callback sets done. With no timeout, a call that never answers hangs the test.
        fun waitFor(what: () -> Unit) {
            done = false
            what()
            while (!done) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
        // startDiscoveryByJs is given no success callback, so this discoveryStop event is what
        // ends its wait.
        onCastEventByJs("discoveryStop", UTSCallback { done = true })
        waitFor { initCastByJs(InitCastOptionsJSONObject().apply { success = step("initCast") }) }
        waitFor { startDiscoveryByJs(StartDiscoveryOptionsJSONObject().apply { timeoutMs = 1500 }) }
        // The first discovered device; if none was found, [0] throws.
        val device = getDiscoveredDevicesByJs(null)!![0]
        println("discovery -> ${device.name} ${device.id} at ${device.location}")
        // Success and fail both set done, so the wait ends either way; the printed name tells
        // which one ran.
        waitFor { connectDeviceByJs(ConnectDeviceOptionsJSONObject().apply { deviceId = device.id; success = step("connectDevice"); fail = step("connectDevice failed") }) }
        val media = CastMediaSource(url = "http://127.0.0.1:8080/movie.mp4", title = "Movie", duration = 600)
        waitFor { startCastByJs(StartCastOptionsJSONObject().apply { this.media = media; success = step("startCast"); fail = step("startCast failed") }) }
        println(tvState())
        waitFor { pauseCastByJs(CastActionOptionsJSONObject().apply { success = step("pauseCast"); fail = step("pauseCast failed") }) }
        println(tvState())
        waitFor { seekCastByJs(SeekCastOptionsJSONObject().apply { position = 95; success = step("seekCast"); fail = step("seekCast failed") }) }
        println(tvState())
        waitFor { setCastVolumeByJs(SetCastVolumeOptionsJSONObject().apply { volume = 0.4; success = step("setCastVolume"); fail = step("setCastVolume failed") }) }
        println(tvState())
        // Only success is given here, so a failure would leave waitFor looping.
        waitFor { getCastSessionStateByJs(GetCastSessionStateOptionsJSONObject().apply { success = step("getCastSessionState") }) }
        waitFor { stopCastByJs(CastActionOptionsJSONObject().apply { success = step("stopCast"); fail = step("stopCast failed") }) }
        println(tvState())
        tv.stop()
    }
}
