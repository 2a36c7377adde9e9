// Stand-in for the prober of the usb-serial-for-android library, which no registry here serves:
// written from libspap's calls, it offers every attached USB device as a one-port driver.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Every attached device is taken; the library's prober keeps only devices that a known
            // driver's ID table matches.
            drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }
}
