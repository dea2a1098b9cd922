// The host's part: a documents provider that stands in for the one the system picker lists.
// It serves files of this machine under content://example.documents/<n>.
package example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class DocumentProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = files[uri.lastPathSegment!!.toInt()]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        cursor.addRow(arrayOf<Any>(file(uri).name, file(uri).length()))
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val files = mutableListOf<File>()

        /** Makes a file pickable and returns its content URI. */
        fun publish(file: File): Uri {
            Robolectric.setupContentProvider(DocumentProvider::class.java, "example.documents")
            files.add(file)
            return Uri.parse("content://example.documents/${files.size - 1}")
        }

        /** Answers the system picker that the activity opened: the user picks uri, or cancels when null. */
        fun answerPicker(activity: Activity, uri: Uri?) {
            var request = shadowOf(activity).nextStartedActivityForResult
            while (true) request = shadowOf(activity).nextStartedActivityForResult ?: break
            val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(request.intent, result, uri?.let { Intent().setData(it) })
        }
    }
}
