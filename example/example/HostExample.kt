// The host's part, run under Robolectric: it creates the runtime's activity, makes it the current
// activity of the runtime's stand-in, and calls the plug-ins' script-facing functions as the script
// side would, printing what comes back. Run: mvn -q test -Dtest=HostExample [-Dexample.document=FILE]
package example

import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.kingFilePicker.kingDecodeGbkByJs
import uts.sdk.modules.kingFilePicker.kingFilePickerVersionByJs
import uts.sdk.modules.kingFilePicker.kingPickFileByJs
import uts.sdk.modules.oxoPlayer.addCacheDatasByJs
import uts.sdk.modules.oxoPlayer.attachPlayerViewByJs
import uts.sdk.modules.oxoPlayer.clearCacheByJs
import uts.sdk.modules.oxoPlayer.durationByJs
import uts.sdk.modules.oxoPlayer.onCallbackByJs
import uts.sdk.modules.oxoPlayer.setVideoDataByJs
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

        val cache = File(activity.cacheDir, "video-cache")
        val url = MediaServer().use { media ->
            addCacheDatasByJs("""{"data":[{"url":"${media.url("a")}"},{"url":"${media.url("b")}"}]}""")
            MediaServer.idleUntil(60000) { cache.list()?.count { !it.endsWith(".part") } == 2 }
            media.url("b")
        }
        println("addCacheDatas -> ${cache.list()!!.size} files; the server is stopped")
        var playing = false
        onCallbackByJs(UTSCallback { playing = playing || (it[0] as String).contains("\"code\":6") })
        attachPlayerViewByJs(0, 0, 320, 180)
        setVideoDataByJs("""{"coreType":1,"openCache":true,"data":[{"url":"$url"}],"showDunmaku":{"full":false}}""")
        MediaServer.idleUntil { playing }
        println("setVideoData(openCache) -> playing $playing, duration ${durationByJs()} ms")
        clearCacheByJs()
        println("clearCache -> ${cache.list()!!.size} files")
    }
}
