// The host's part, run under Robolectric: it creates the runtime's activity, makes it the current
// activity of the runtime's stand-in, and calls the plug-ins' script-facing functions as the script
// side would, printing what comes back. Run: mvn -q test -Dtest=HostExample [-Dexample.document=FILE]
// The player: the host creates its component on each core in turn, and the script plays a two-item
// playlist served from this machine (MediaServer), printing the player's events.
package example

import android.widget.FrameLayout
import example.MediaServer.Companion.idleUntil
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.kingFilePicker.kingDecodeGbkByJs
import uts.sdk.modules.kingFilePicker.kingFilePickerVersionByJs
import uts.sdk.modules.kingFilePicker.kingPickFileByJs
import org.json.JSONArray
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

        println("kingFilePickerVersion -> " + kingFilePickerVersionByJs())
        val document = File(System.getProperty("example.document") ?: "README.md").absoluteFile
        kingPickFileByJs(10 * 1024 * 1024, UTSCallback { (err, name, base64) ->
            println("kingPickFile -> err='$err' name='$name' base64=$base64")
        })
        DocumentProvider.answerPicker(activity, DocumentProvider.publish(document))
        val gbk = "xOO6ww=="
        println("kingDecodeGbk($gbk) -> " + kingDecodeGbkByJs(gbk))

        MediaServer().use { media ->
            val urls = listOf(media.url("first"), media.url("second"))
            media.tellPlatformPlayer(*urls.toTypedArray())
            val codes = mutableListOf<Int>()
            onCallbackByJs(UTSCallback { (event) ->
                codes.add(JSONObject(event as String).optInt("code"))
                println("oxoPlayer event -> $event")
            })
            for (coreType in listOf(0, 1)) {
                val content = activity.findViewById<FrameLayout>(android.R.id.content)
                val player = OxoPlayerComponent(UniSDKInstance(activity), AbsVContainer(content), AbsComponentData<Any>("player", "oxo-player"))
                player.load()
                println("oxoPlayer coreType=$coreType")
                codes.clear()
                val data = urls.mapIndexed { i, url -> JSONObject().put("title", "Item $i").put("vid", "v$i").put("url", url) }
                setVideoDataByJs(JSONObject().put("coreType", coreType).put("index", 0).put("data", JSONArray(data)).toString())
                startByJs()
                idleUntil { codes.contains(6) }
                seekToByJs(500)
                idleUntil(200) { false }
                println("oxoPlayer position -> ${positionByJs()} of ${durationByJs()}")
                codes.clear()
                nextByJs()
                idleUntil { codes.contains(6) }
                println("oxoPlayer getCurrentItem -> ${getCurrentItemByJs()}")
                idleUntil { codes.contains(17) }
                player.unload()
                idleUntil(200) { false }
            }
        }

        val cache = File(activity.cacheDir, "video-cache")
        val url = MediaServer().use { media ->
            addCacheDatasByJs("""{"data":[{"url":"${media.url("a")}"},{"url":"${media.url("b")}"}]}""")
            idleUntil(60000) { cache.list()?.count { !it.endsWith(".part") } == 2 }
            media.url("b")
        }
        println("addCacheDatas -> ${cache.list()!!.size} files; the server is stopped")
        var playing = false
        onCallbackByJs(UTSCallback { playing = playing || (it[0] as String).contains("\"code\":6") })
        attachPlayerViewByJs(0, 0, 320, 180)
        setVideoDataByJs("""{"coreType":1,"openCache":true,"data":[{"url":"$url"}]}""")
        idleUntil { playing }
        println("setVideoData(openCache) -> playing $playing, duration ${durationByJs()} ms")
        clearCacheByJs()
        println("clearCache -> ${cache.list()!!.size} files")
    }
}
