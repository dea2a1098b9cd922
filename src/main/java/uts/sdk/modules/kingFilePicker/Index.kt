/*
 * Lets a script pick one document through the Android system picker and get back its display name
 * and Base64 bytes, and decodes Base64 text as GB18030. kingPickFile keeps the callback and byte
 * limit in module-level state, registers the activity-result listener once, then launches the
 * picker. onPickResult later reads the chosen stream and reports through finish, which empties the
 * pending slot before calling it. Only one pick is tracked at a time; starting another ends the
 * earlier one with 'cancel'.
 */
package uts.sdk.modules.kingFilePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

/*
 * kingFilePicker — Android 文件选择（ACTION_OPEN_DOCUMENT）。
 *
 * - 选中后读取字节并以 Base64（NO_WRAP）返回。
 * - 选择结果经 UTSAndroid.onAppActivityResult 回传；未选中 / 已取消 视为 cancel。
 * - 大文件规约：kingPickFile 的 maxBytes 为上限（<= 0 不限）；读取中超限时提前返 'too-large'。
 */

val BUF_SIZE = 65536
/**
 * Tags the picker launch so that onPickResult can ignore results meant for other activities, since
 * the listener receives all of them.
 */
val REQUEST_CODE = 20923

/**
 * Keeps kingPickFile from registering the result listener more than once.
 */
var listenerBound = false
/**
 * Callback of the pick in flight, with pendingMax as its byte limit, where 0 or less means no
 * limit.
 */
var pending: ((String, String, String) -> Unit)? = null
var pendingMax = 0

fun finish(err: String, name: String, b64: String) {
  val cb = pending
  // The slot is cleared before the call, so a callback that starts a new pick keeps its new
  // callback instead of having it wiped.
  pending = null
  cb?.invoke(err, name, b64)
}

/**
 * Returns "" when the query gives no cursor or no row, the column is absent, or the value is null.
 */
fun displayName(activity: Activity, uri: Uri): String {
  var name = ""
  val cursor = activity.contentResolver.query(uri, null, null, null, null)
  if (cursor != null) {
    if (cursor.moveToFirst()) {
      val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      if (idx >= 0) name = cursor.getString(idx) ?: ""
    }
    cursor.close()
  }
  return name
}

fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?) {
  if (requestCode != REQUEST_CODE) return
  val activity = UTSAndroid.getUniActivity()
  // A non-OK result, a missing intent or a missing activity all count as 'cancel'.
  if (resultCode != Activity.RESULT_OK || data == null || activity == null) {
    finish("cancel", "", "")
    return
  }
  val uri = data.getData()
  if (uri == null) {
    finish("cancel", "", "")
    return
  }
  var name = ""
  var stream: InputStream? = null
  try {
    name = displayName(activity, uri)
    stream = activity.contentResolver.openInputStream(uri)
    if (stream == null) {
      finish("read-failed", name, "")
      return
    }
    val out = ByteArrayOutputStream()
    val buf = ByteArray(BUF_SIZE)
    var total = 0
    var n: Int
    // read returns -1 at end of stream; a 0-byte read just loops again.
    while (stream.read(buf).also { n = it } >= 0) {
      total += n
      // The limit is checked before the bytes are kept, and a total equal to the limit passes;
      // with a limit of 100000, the second 65536-byte read brings the total to 131072 and ends the
      // pick as 'too-large'.
      if (pendingMax > 0 && total > pendingMax) {
        stream.close()
        finish("too-large", name, "")
        return
      }
      out.write(buf, 0, n)
    }
    stream.close()
    // NO_WRAP yields one line with no line breaks.
    val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    finish("", name, b64)
  } catch (e: Throwable) {
    // Any throwable ends the pick as read-failed, with the stream closed. The name is kept if it
    // was already read.
    runCatching { stream?.close() }
    finish("read-failed", name, "")
  }
}

// 版本常量
fun kingFilePickerVersion(): String {
  return "1.0.0"
}

// kingPickFile — 唤起系统选择器选文件。callback(err, name, base64)。
// err: '' | 'cancel' | 'no-activity' | 'too-large' | 'read-failed'
fun kingPickFile(maxBytes: Number, callback: (err: String, name: String, base64: String) -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback("no-activity", "", "")
    return
  }
  if (pending != null) {
    // 上一次选择尚未结束：先把旧回调以 cancel 收口，避免丢回调
    finish("cancel", "", "")
  }
  pending = callback
  // toInt drops any fraction, so 0.5 becomes 0, which means no limit.
  pendingMax = maxBytes.toInt()

  if (!listenerBound) {
    listenerBound = true
    UTSAndroid.onAppActivityResult { requestCode: Int, resultCode: Int, data: Intent? ->
      onPickResult(requestCode, resultCode, data)
    }
  }

  val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
  intent.addCategory(Intent.CATEGORY_OPENABLE)
  // Any MIME type, limited by CATEGORY_OPENABLE to documents that can be opened as streams.
  intent.setType("*/*")
  activity.startActivityForResult(intent, REQUEST_CODE)
}

// kingDecodeGbk — Base64 → GB18030 解码文本。
fun kingDecodeGbk(base64: String): String {
  val bytes = Base64.decode(base64, Base64.NO_WRAP)
  // Charset.decode replaces malformed or unmappable bytes with a replacement character instead of
  // throwing.
  return Charset.forName("GB18030").decode(ByteBuffer.wrap(bytes)).toString()
}

fun kingFilePickerVersionByJs(): String {
  return kingFilePickerVersion()
}

fun kingPickFileByJs(maxBytes: Number, callback: UTSCallback): Unit {
  if (callback.fnJS == null) {
    // The wrapper is stored in fnJS, so later calls with the same UTSCallback reuse it.
    callback.fnJS = { err: String, name: String, base64: String -> callback.invoke(err, name, base64) }
  }
  return kingPickFile(maxBytes, callback.fnJS as (err: String, name: String, base64: String) -> Unit)
}

fun kingDecodeGbkByJs(base64: String): String {
  return kingDecodeGbk(base64)
}
