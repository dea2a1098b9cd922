// Placeholder: issue 8 makes this real.
package com.gardavex.oxeplayer.upnp.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.ox.player.exo.player.VideoInfoModel;

import java.util.ArrayList;
import java.util.List;

public class OxDlnaManager {
    private static final OxDlnaManager sInstance = new OxDlnaManager();

    public interface DeviceChangeListener {
        void onStarted();

        void onFinished();
    }

    public static OxDlnaManager getInstance() {
        return sInstance;
    }

    public void setCurBean(VideoInfoModel bean) {
    }

    public void setDeviceChangeListener(DeviceChangeListener listener) {
    }

    public List<Device> getmMultiData() {
        return new ArrayList<>();
    }

    public void startSearch(Object filter) {
    }
}
