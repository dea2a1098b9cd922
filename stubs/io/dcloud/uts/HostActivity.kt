// Stand-in for the app runtime's own activity: it makes itself the runtime's current activity and
// hands every activity result on to the plug-ins' listeners.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.setUniActivity(this)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (UTSAndroid.getUniActivity() === this) UTSAndroid.setUniActivity(null)
        super.onDestroy()
    }
}
