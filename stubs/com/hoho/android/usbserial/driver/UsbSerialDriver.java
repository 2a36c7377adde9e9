// Stand-in for a driver of the usb-serial-for-android library, which no registry here serves:
// one USB device with a single serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public UsbSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new UsbSerialPort(this);
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        // There is always one port here; the library's drivers can give several for a multi-port
        // chip.
        return Collections.singletonList(mPort);
    }

    /** Each probe makes new drivers; the device's hash lets spap tell a device already open. */
    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }
}
