/*
 * Wraps a Bluetooth serial-port link for a caller that polls it through a Context. FindSPP,
 * ListSPP or OpenSPPServer build a BluetoothSerial when none exists, and close() drops it. FindSPP
 * picks a paired device that OpenSPPConnect then dials, while OpenSPPServer waits for a client
 * instead. Incoming bytes arrive through the listener callbacks and are appended to a shared 2 MiB
 * buffer, which readData drains under the same lock. Writes go straight to the serial link
 * whenever isOpened() is true.
 */
package com.calratec.libspap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.macroyau.blue2serial.BluetoothDeviceListDialog;
import com.macroyau.blue2serial.BluetoothSerial;
import com.macroyau.blue2serial.BluetoothSerialListener;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BluetoothSPAP implements
        BluetoothSerialListener, BluetoothDeviceListDialog.OnDeviceSelectedListener {

    // Stack submodules
    private BluetoothSerial bluetoothSerial = null;
    private ProgressDialog progressDialog = null;
    /**
     * 2097152 bytes is 2 MiB. If more than this arrives without being read, ByteBuffer.put in
     * onBluetoothSerialRead throws BufferOverflowException.
     */
    private static final int BUFSIZ = 2097152;
    /**
     * Stays in append mode between calls. Its position is the count of unread bytes:
     * onBluetoothSerialRead adds after them and readData removes from the front.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private Context unity_context;

    // find device
    private BluetoothDevice bluetoothDevice = null;

    // BT Connecting process
    private boolean connectingProcess;

    public BluetoothSPAP(Context context) {

        unity_context = context;
        bluetoothSerial = null;
        bluetoothDevice = null;
    }

    public void FindSPP(String name, int nth) {

        if (bluetoothSerial == null) {
            // Setup Bluetooth serial connection
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }
        // If Bluetooth is missing or switched off, close() discards the serial object, so the next
        // call starts again from setup.
        if (!bluetoothSerial.checkBluetooth() || !bluetoothSerial.isBluetoothEnabled()) {
            this.close();
        }
        else {
            connectingProcess = false;
            if (!bluetoothSerial.isConnected()) {
                bluetoothSerial.start();
            }
            // Paired devices are searched only while getState() reports STATE_DISCONNECTED.
            if (bluetoothSerial.getState() == BluetoothSerial.STATE_DISCONNECTED) {
                // nth is zero-based among matching devices, and an empty name matches every paired
                // device. Example: paired devices A, B, A with name "A" and nth 1: the first A
                // lowers count to 0, B is skipped, and the second A is chosen. With no match,
                // bluetoothDevice keeps its earlier value.
                int count = nth;
                for (BluetoothDevice device : bluetoothSerial.getPairedDevices()) {
                    if (name.equals(device.getName()) || name.isEmpty() ) {
                        if (count <= 0) {
                            bluetoothDevice = device;
                            break;
                        }
                        count--;
                    }
                }
            }
        }

    }
    public String[] ListSPP() {

        // generate list device
        List<String> name_list = new ArrayList<String>();
        if (bluetoothSerial == null) {
            // Setup Bluetooth serial connection
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }
        if (!bluetoothSerial.checkBluetooth() || !bluetoothSerial.isBluetoothEnabled()) {
            this.close();
        }
        else {
            for (BluetoothDevice device : bluetoothSerial.getPairedDevices()) {
                name_list.add(device.getName());
            }
        }
        // The array is empty when Bluetooth is unavailable.
        return name_list.toArray(new String[name_list.size()]);
    }

    /**
     * FindSPP must have chosen a device first; otherwise this returns without doing anything.
     */
    public void OpenSPPConnect() {

        if (bluetoothSerial == null) {
            return;
        }
        if (bluetoothDevice == null) {
            return;
        }

        // Connect to bluetooth device
        bluetoothSerial.connect(bluetoothDevice);
    }
    public void OpenSPPServer() {

        if (bluetoothSerial == null) {
            // Setup Bluetooth serial connection
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }
        if (!bluetoothSerial.checkBluetooth() || !bluetoothSerial.isBluetoothEnabled()) {
            this.close();
        }
        else {
            connectingProcess = false;
            if (!bluetoothSerial.isConnected()) {
                bluetoothSerial.start();
            }
            if (bluetoothSerial.getState() == BluetoothSerial.STATE_DISCONNECTED) {
                // Connect to bluetooth client
                bluetoothSerial.connectServer();
                // The server path has no chosen device, so getDeviceName reports "ERROR_BT" and
                // onConnectingBluetoothDevice shows no progress dialog.
                bluetoothDevice = null;
            }
        }
    }
    public boolean isOpened() {

        if (bluetoothSerial == null) {
            return false;
        }
        // Any state other than STATE_DISCONNECTED counts as open, so reads and writes are let
        // through while still connecting or listening.
        return bluetoothSerial.getState() != BluetoothSerial.STATE_DISCONNECTED;
    }

    public boolean isFindDevice() {

        return bluetoothDevice != null;
    }

    public String getDeviceName() {

        if (bluetoothSerial == null) {
            return "ERROR_BT";
        }
        if (bluetoothDevice == null) {
            return "ERROR_BT";
        }
        // Uses the hardware address, not the display name, tagged with "_BT".
        return bluetoothDevice.getAddress() + "_BT";
    }

    /**
     * Afterwards isOpened() is false, and the next FindSPP, ListSPP or OpenSPPServer builds a
     * fresh BluetoothSerial.
     */
    public void close() {

        if (bluetoothSerial != null) {
            bluetoothSerial.stop();
            bluetoothSerial = null;
        }
        bluetoothDevice = null;
    }

    public void writeAsync(byte[] buffer) {

        if (!isOpened()) {
            return;
        }
        bluetoothSerial.write(buffer);
    }

    public void writeAsync(byte[] buffer, int length) {

        if (!isOpened()) {
            return;
        }
        bluetoothSerial.write(buffer, 0, length);
    }

    /**
     * Copies up to length bytes from the front of the shared buffer into dest and returns how many
     * were stored. length counts bytes consumed, so with discard_null zero bytes are used up but
     * dropped. Example: buffer 1,0,2,3,4 with length 3 stores 1,2, returns 2 and leaves 3,4. dest
     * must hold at least length bytes.
     */
    public int readData(byte[] dest, int length, boolean discard_null) {

        if (!isOpened()) {
            return 0;
        }
        int get_size = 0;
        final ByteBuffer buffer = this.mReadBuffer;
        // flip makes the appended bytes readable from the front. compact then shifts the unread
        // rest to the start and restores append mode.
        synchronized (buffer) {
            ((Buffer) buffer).flip();
            for (int i = 0; i < length && buffer.hasRemaining(); i++) {
                try {
                    byte b = buffer.get();
                    if (discard_null) {
                        if (b != 0) {
                            dest[get_size++] = b;
                        }
                    }
                    else {
                        dest[get_size++] = b;
                    }
                } catch (BufferUnderflowException e) {
                    break;
                }
            }
            buffer.compact();
        }
        return get_size;
    }

    public int readDataAvailable() {

        // Equals the number of unread bytes, because the buffer is left in append mode after every
        // read and every callback.
        return mReadBuffer.position();
    }

    /**
     * The chosen device is passed to onBluetoothDeviceSelected, which connects to it.
     */
    private void showDeviceListDialog() {

        // Display dialog for selecting a remote Bluetooth device
        BluetoothDeviceListDialog dialog = new BluetoothDeviceListDialog(unity_context);
        dialog.setOnDeviceSelectedListener(this);
        dialog.setTitle("Selected Open Device");
        dialog.setDevices(bluetoothSerial.getPairedDevices());
        dialog.showAddress(true);
        dialog.show();
    }

    @Override
    public void onBluetoothNotSupported() {

        new AlertDialog.Builder(unity_context)
                .setMessage("This device does not support Bluetooth!")
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Returning only dismisses the dialog. The dialog is not cancelable, so
                        // this button is the only way to close it.
                        return;
                    }
                }).setCancelable(false).show();
    }

    @Override
    public void onBluetoothDisabled() {

        if( progressDialog != null) {
            Toast.makeText(unity_context, "Bluetooth is Disabled.", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBluetoothDeviceDisconnected() {

        if( progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        connectingProcess = false;
    }

    @Override
    public void onConnectingBluetoothDevice() {

        // bluetoothDevice is null on the server path, so the dialog only appears while dialing a
        // device picked by FindSPP.
        if( progressDialog == null && bluetoothDevice != null) {

            connectingProcess = true;
            progressDialog = new ProgressDialog( unity_context );
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Connecting...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onBluetoothDeviceConnected(String name, String address) {

        if( progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
            connectingProcess = false;
        }
    }

    @Override
    public void onBluetoothSerialRead(byte[] message) {

        final ByteBuffer buffer = this.mReadBuffer;
        int len = message.length;

        if (len > 0) {
            // Uses the same lock as readData, so an append and a drain never interleave.
            synchronized (buffer) {
                buffer.put(message, 0, len);
            }
        }
    }

    @Override
    public void onBluetoothSerialWrite(String message) {
    }

    // for onBluetoothDeviceSelected
    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice device) {
        // Connects without setting bluetoothDevice, so getDeviceName still reports "ERROR_BT" and
        // no progress dialog is shown.
        bluetoothSerial.connect(device);
    }
}
