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
    }
}
