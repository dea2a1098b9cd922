/*
 * Static helpers that each build one platform object (a media notification style, an audio focus
 * request builder, a remote user info, touch delegate info or a tracing config builder) from the
 * arguments as given, or set an EditorInfo's content MIME types; noOp does nothing.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.AudioFocusRequest;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

public final class TraceApiHelper {
    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * targetMap is a raw Map handed on unchanged; the platform constructor expects Region keys
     * mapped to View values.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the array reference itself, not a copy, so later changes to mimeTypes show through.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void noOp() {
    }
}
