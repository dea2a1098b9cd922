/*
 * Groups one-call wrappers around platform constructors, field setters and a cast, with no shared
 * state and no required call order; @JvmStatic on each method exposes it as a plain static method
 * to Java callers.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogApiHelper
{
    @JvmStatic
    fun createShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Mutates the caller's Configuration in place rather than returning a copy.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun toOnBackInvokedCallback(onBackInvokedCallback: Any?): OnBackInvokedCallback? {
        // A null argument comes back as null; any other non-callback object makes this cast throw
        // ClassCastException.
        return onBackInvokedCallback as OnBackInvokedCallback?
    }

    @JvmStatic
    fun getBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    // Intentionally does nothing.
    @JvmStatic
    fun doNothing() {
    }

    @JvmStatic
    fun createJobWorkItem(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession {
        // sessionInfo is passed through unchanged and may be null.
        return MediaSession(context, tag, sessionInfo)
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Writes the field on the caller's LayoutParams object directly.
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
