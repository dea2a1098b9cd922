// Placeholder: issue 8 makes this real.
package com.gardavex.oxeplayer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.List;

public class DlnaAdapter extends BaseAdapter {
    public interface onDlnaListener {
        void onClick(Device device);
    }

    public DlnaAdapter(Context context) {
    }

    public void setOnDlnaListener(onDlnaListener listener) {
    }

    public void setDevices(List<Device> devices) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
