/*
 * A list adapter over the renderers the DLNA search reports. setDevices fills its own list, and
 * getView builds or reuses a centred white TextView for each entry. A tap first stores the device
 * as OxDlnaManager's current device and only then calls the listener. So a listener that calls
 * getCurDevice or cast already sees the tapped renderer.
 */
package com.gardavex.oxeplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/** The renderers found, one cell each with its name; a tap makes it the cast device and tells the listener. */
public class DlnaAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Device> mDevices = new ArrayList<>();
    /**
     * Null until set; then a tap only updates the current device.
     */
    private onDlnaListener mListener;

    public interface onDlnaListener {
        void onClick(Device device);
    }

    public DlnaAdapter(Context context) {
        mContext = context;
    }

    public void setOnDlnaListener(onDlnaListener listener) {
        mListener = listener;
    }

    /** Copies the list, so that a new search doesn't change the cells shown. */
    public void setDevices(List<Device> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when setDevices replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, and every property below is set again because it still
        // holds another row's settings.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // 12 dp in pixels, truncated: at density 2.75 that is 33, and at 1.5 it is 18.
        int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setPadding(padding, padding, padding, padding);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        final Device device = mDevices.get(position);
        cell.setText(device.getName());
        // A fresh listener on each bind replaces the recycled cell's old one, which captured
        // another row's device.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OxDlnaManager.getInstance().setCurDevice(device);
                if (mListener != null) {
                    mListener.onClick(device);
                }
            }
        });
        return cell;
    }
}
