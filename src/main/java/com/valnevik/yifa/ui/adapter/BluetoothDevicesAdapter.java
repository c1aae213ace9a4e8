/*
 * Feeds BluetoothDevice entries to a ListView and shows each device's display name and hardware
 * address. A single flag, fixed at construction, decides for every row whether a connect label is
 * shown. The same adapter class therefore serves both a paired-device list and a list without that
 * label.
 */
package com.valnevik.yifa.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnevik.yifa.R;

import java.util.List;

/**
 * 蓝牙设备列表：显示设备名称和地址。已配对的列表在右侧显示“连接”，点击由 BluetoothPrintingActivity 处理。
 */
public class BluetoothDevicesAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<BluetoothDevice> mDevices;
    private final boolean mPaired;

    public BluetoothDevicesAdapter(Context context, List<BluetoothDevice> devices, boolean paired) {
        this.mContext = context;
        this.mDevices = devices;
        this.mPaired = paired;
    }

    @Override
    public int getCount() {
        // A null device list counts as empty, so no rows are requested.
        return mDevices == null ? 0 : mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the BluetoothDevice itself. The position must be below getCount, and the list
        // must not be null here.
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BluetoothDevice device = mDevices.get(position);
        ViewHolder viewHolder;
        // Inflates and caches the three text views only for a fresh row. A recycled row gets them
        // back from its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_bluetooth_device, viewGroup, false);
            viewHolder.tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
            viewHolder.tvDeviceAddress = (TextView) view.findViewById(R.id.tvDeviceAddress);
            viewHolder.tvDeviceState = (TextView) view.findViewById(R.id.tvDeviceState);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // 没有名称的设备显示地址
        String name = device.getName();
        viewHolder.tvDeviceName.setText(name == null ? device.getAddress() : name);
        viewHolder.tvDeviceAddress.setText(device.getAddress());
        // Both branches set visibility explicitly, so the outcome never depends on the default
        // visibility of tvDeviceState in the layout.
        if (mPaired) {
            viewHolder.tvDeviceState.setVisibility(View.VISIBLE);
            viewHolder.tvDeviceState.setText(R.string.connect);
        } else {
            viewHolder.tvDeviceState.setVisibility(View.GONE);
        }
        return view;
    }

    static class ViewHolder {
        TextView tvDeviceName;
        TextView tvDeviceAddress;
        TextView tvDeviceState;
    }
}
