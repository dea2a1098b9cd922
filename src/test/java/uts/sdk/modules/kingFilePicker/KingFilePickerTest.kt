/*
 * Drives kingPickFileByJs under Robolectric. Each test starts a pick, then answers the system
 * picker through DocumentProvider with either a published cache file or null, and checks the one
 * list the callback received. That list holds three strings: an error word (empty on success), the
 * file name, and the file content as Base64 without line wraps. Other cases cover a byte cap, a
 * missing host activity, a second pick replacing the first, and GB18030 text decoded by
 * kingDecodeGbkByJs.
 */
package uts.sdk.modules.kingFilePicker

import android.app.Activity
import android.util.Base64
import example.DocumentProvider
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class KingFilePickerTest {
    private lateinit var activity: Activity
    /**
     * Collects every argument list the shared callback receives, so single() in each test asserts
     * exactly one call.
     */
    private val results = mutableListOf<List<Any?>>()
    private val callback = UTSCallback { results.add(it) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /**
     * Writes the bytes into the activity's cache directory and publishes that file, and
     * answerPicker takes the result as the picked document.
     */
    private fun document(name: String, bytes: ByteArray) =
        DocumentProvider.publish(File(activity.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun pickedDocumentComesBackAsNameAndBase64() {
        // 70,000 bytes cycling through 0..250, so the expected Base64 is long and does not repeat
        // one value.
        val bytes = ByteArray(70_000) { (it % 251).toByte() }
        kingPickFileByJs(0, callback)
        DocumentProvider.answerPicker(activity, document("report.bin", bytes))
        assertEquals(listOf("", "report.bin", Base64.encodeToString(bytes, Base64.NO_WRAP)), results.single())
    }

    @Test
    fun cancelGivesCancel() {
        kingPickFileByJs(0, callback)
        DocumentProvider.answerPicker(activity, null)
        assertEquals(listOf("cancel", "", ""), results.single())
    }

    @Test
    fun fileOverMaxBytesGivesTooLarge() {
        // The cap is 100,000 bytes and the file is one byte over it; the name still comes back,
        // but the content is empty.
        kingPickFileByJs(100_000, callback)
        DocumentProvider.answerPicker(activity, document("big.bin", ByteArray(100_001)))
        assertEquals(listOf("too-large", "big.bin", ""), results.single())
    }

    @Test
    fun noActivityGivesNoActivity() {
        UTSAndroid.setUniActivity(null)
        kingPickFileByJs(0, callback)
        assertEquals(listOf("no-activity", "", ""), results.single())
    }

    @Test
    fun secondPickEndsTheFirstWithCancel() {
        // The first pick has its own callback list, so its cancel can be told apart from the
        // second pick's result.
        val first = mutableListOf<List<Any?>>()
        kingPickFileByJs(0, UTSCallback { first.add(it) })
        kingPickFileByJs(0, callback)
        assertEquals(listOf("cancel", "", ""), first.single())
        DocumentProvider.answerPicker(activity, document("a.txt", "abc".toByteArray()))
        assertEquals(listOf("", "a.txt", "YWJj"), results.single())
    }

    @Test
    fun decodeGbkDecodesGb18030Text() {
        val text = "文件选择器：你好，世界"
        val base64 = Base64.encodeToString(text.toByteArray(Charset.forName("GB18030")), Base64.NO_WRAP)
        assertEquals(text, kingDecodeGbkByJs(base64))
    }
}
