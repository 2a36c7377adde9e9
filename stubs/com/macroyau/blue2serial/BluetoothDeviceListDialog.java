// Stand-in for the device picker of the Blue2Serial library, which no registry here serves: a plain
// list dialog of Bluetooth devices that reports the one picked.
package com.macroyau.blue2serial;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Collection;

public class BluetoothDeviceListDialog {

    public interface OnDeviceSelectedListener {
        void onBluetoothDeviceSelected(BluetoothDevice device);
    }

    private final Context mContext;
    private OnDeviceSelectedListener mListener;
    private String mTitle;
    private BluetoothDevice[] mDevices = new BluetoothDevice[0];
    private boolean mShowAddress;

    public BluetoothDeviceListDialog(Context context) {
        mContext = context;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDevices(Collection<BluetoothDevice> devices) {
        mDevices = devices.toArray(new BluetoothDevice[0]);
    }

    public void showAddress(boolean showAddress) {
        mShowAddress = showAddress;
    }

    public void show() {
        String[] items = new String[mDevices.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = mDevices[i].getName() + (mShowAddress ? "\n" + mDevices[i].getAddress() : "");
        }
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setItems(items, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onBluetoothDeviceSelected(mDevices[which]);
                    }
                })
                .show();
    }
}
