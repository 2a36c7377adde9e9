// Stand-in for the listener of the Blue2Serial library, which no registry here serves: the
// callbacks that libspap's BluetoothSPAP implements. BluetoothSerial calls them on the main looper.
package com.macroyau.blue2serial;

public interface BluetoothSerialListener {

    void onBluetoothNotSupported();

    void onBluetoothDisabled();

    void onBluetoothDeviceDisconnected();

    void onConnectingBluetoothDevice();

    void onBluetoothDeviceConnected(String name, String address);

    void onBluetoothSerialRead(byte[] message);

    void onBluetoothSerialWrite(String message);
}
