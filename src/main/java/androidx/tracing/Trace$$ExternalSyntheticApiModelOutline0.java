package androidx.tracing;

import android.app.Notification;
import android.media.AudioFocusRequest;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

/**
 * Each helper touches a platform class or field that is missing on older Android versions, so
 * callers must check the device's API level first.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the array reference itself, not a copy, so later changes to strArr show through.
        editorInfo.contentMimeTypes = strArr;
    }

    public static void noOp() {
    }
}
