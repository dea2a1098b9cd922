package com.gardavex.oxeplayer.upnp.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.ox.player.exo.player.VideoInfoModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.uts.UTSAndroid;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import uts.sdk.modules.lizhaoCastScreen.CastScreenNative;

/**
 * Finds DLNA renderers and casts the player's current item to the chosen one, through the casting
 * plug-in's device layer (CastScreenNative). While casting, a new current item is cast in turn.
 * Results reach the cast listener on the main thread.
 */
public class OxDlnaManager {
    private static final OxDlnaManager sInstance = new OxDlnaManager();
    private static final long SEARCH_TIMEOUT_MS = 5000;
    private static final CastScreenNative NATIVE = CastScreenNative.INSTANCE;

    private final List<Device> mMultiData = new ArrayList<>();
    private DeviceChangeListener mDeviceChangeListener;
    private CastListener mCastListener;
    private VideoInfoModel mCurBean;
    private Device mCurDevice;
    private boolean mCasting;

    public interface DeviceChangeListener {
        void onStarted();

        void onFinished();
    }

    /** The outcome of a cast or a command: action as given to control, or "cast"; result is CastScreenNative's reply (JSON) or the failure's message. */
    public interface CastListener {
        void onResult(String action, boolean ok, String result);
    }

    public static OxDlnaManager getInstance() {
        return sInstance;
    }

    public void setCurBean(VideoInfoModel bean) {
        // The bottom bar's next and the controller both hand on the same new item: it is cast once
        boolean changed = bean != mCurBean;
        mCurBean = bean;
        if (mCasting && changed) cast();
    }

    /** The renderer that cast sends to. */
    public void setCurDevice(Device device) {
        mCurDevice = device;
    }

    public Device getCurDevice() {
        return mCurDevice;
    }

    public void setDeviceChangeListener(DeviceChangeListener listener) {
        mDeviceChangeListener = listener;
    }

    public void setCastListener(CastListener listener) {
        mCastListener = listener;
    }

    /** The renderers the last search found. */
    public List<Device> getmMultiData() {
        return mMultiData;
    }

    /** A fresh search; the listener hears onStarted now and onFinished when it ends or fails. */
    public void startSearch(Object filter) {
        mMultiData.clear();
        if (mDeviceChangeListener != null) mDeviceChangeListener.onStarted();
        NATIVE.startDiscovery(UTSAndroid.getAppContext(), SEARCH_TIMEOUT_MS, true, 0, json -> Unit.INSTANCE, state -> {
            if (state.contains("discoveryStop")) searchFinished();
            return Unit.INSTANCE;
        }, (code, message) -> {
            searchFinished();
            return Unit.INSTANCE;
        });
    }

    private void searchFinished() {
        mMultiData.clear();
        try {
            JSONArray devices = new JSONArray(NATIVE.getDiscoveredDevicesJson());
            for (int i = 0; i < devices.length(); i++) mMultiData.add(new Device(devices.getJSONObject(i)));
        } catch (JSONException e) {
        }
        if (mDeviceChangeListener != null) mDeviceChangeListener.onFinished();
    }

    /** Casts the current item to the current device, which is connected first; casting goes on until exit. */
    public void cast() {
        final VideoInfoModel bean = mCurBean;
        if (mCurDevice == null || bean == null) {
            report("cast", false, "no device or item");
            return;
        }
        mCasting = true;
        NATIVE.connectDevice(mCurDevice.getId(), device -> {
            JSONObject media = new JSONObject();
            try {
                media.put("url", bean.getUrl()).put("mediaKind", "video").put("title", bean.getTitle()).put("poster", bean.getThumb());
            } catch (JSONException e) {
            }
            NATIVE.startCast(media.toString(), ok("cast"), fail("cast"));
            return Unit.INSTANCE;
        }, fail("cast"));
    }

    /**
     * Sends a command to the renderer: "pause", "play", "seek" (to position, in seconds), "stop",
     * "progress" (asks for the position) or "exit" (stops the renderer and ends casting).
     */
    public void control(String action, double position) {
        Function1<String, Unit> ok = ok(action);
        Function2<Number, String, Unit> fail = fail(action);
        switch (action) {
            case "pause": NATIVE.pauseCast(ok, fail); break;
            case "play": NATIVE.resumeCast(ok, fail); break;
            case "seek": NATIVE.seekCast(position, ok, fail); break;
            case "stop": NATIVE.stopCast(ok, fail); break;
            case "progress": NATIVE.getSessionSnapshotAsync(ok, fail); break;
            case "exit":
                mCasting = false;
                NATIVE.disconnectDevice(true, ok, fail);
                break;
        }
    }

    private Function1<String, Unit> ok(String action) {
        return result -> {
            report(action, true, result);
            return Unit.INSTANCE;
        };
    }

    private Function2<Number, String, Unit> fail(String action) {
        return (code, message) -> {
            report(action, false, message);
            return Unit.INSTANCE;
        };
    }

    private void report(String action, boolean ok, String result) {
        if (mCastListener != null) mCastListener.onResult(action, ok, result);
    }
}
