// Stand-in for the app runtime's UTSAndroid (the host's SDK is not served): the host sets its
// activity and context here, and activity results reach the listeners that plug-ins register.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File

object UTSAndroid {
    private var activity: Activity? = null
    private var context: Context? = null
    private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    /** The app id whose bundled files getResourcePath resolves under. */
    @JvmStatic
    var appId: String = "app"

    @JvmStatic
    fun setUniActivity(current: Activity?) {
        activity = current
        if (current != null) context = current.applicationContext
    }

    @JvmStatic
    fun setAppContext(appContext: Context?) {
        context = appContext
    }

    @JvmStatic
    fun getUniActivity(): Activity? = activity

    @JvmStatic
    fun getAppContext(): Context? = context ?: activity?.applicationContext

    @JvmStatic
    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    /** Called by the host's activity for each activity result. */
    @JvmStatic
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in resultListeners.toList()) listener(requestCode, resultCode, data)
    }

    /** The app's bundled files: files/apps/<appId>/www under the app's data folder. */
    @JvmStatic
    fun getResourcePath(path: String): String {
        if (path.startsWith("/") || path.contains("://")) return path
        val root = File(getAppContext()!!.filesDir, "apps/$appId/www")
        return File(root, path.removePrefix("./")).absolutePath
    }
}
