// Stand-in for the serial link of the Blue2Serial library, which no registry here serves: an RFCOMM
// link on the Serial Port Profile over the default BluetoothAdapter, as a client or a server, with
// its own thread for connecting and reading. Listener callbacks run on the main looper.
package com.macroyau.blue2serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothSerial {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_LISTENING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final String TAG = BluetoothSerial.class.getSimpleName();
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSerialListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private volatile int mState = STATE_DISCONNECTED;
    private Thread mThread;
    private Closeable mSocket;
    private volatile OutputStream mOutput;

    public BluetoothSerial(Context context, BluetoothSerialListener listener) {
        mListener = listener;
    }

    public void setup() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!checkBluetooth()) {
            mHandler.post(mListener::onBluetoothNotSupported);
        } else if (!isBluetoothEnabled()) {
            mHandler.post(mListener::onBluetoothDisabled);
        }
    }

    public boolean checkBluetooth() {
        return mAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mAdapter.isEnabled();
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return mAdapter.getBondedDevices();
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    /** Back to idle, dropping any link. */
    public void start() {
        stop();
    }

    public synchronized void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        closeQuietly(mSocket);
        mSocket = null;
        mOutput = null;
        mState = STATE_DISCONNECTED;
    }

    public synchronized void connect(BluetoothDevice device) {
        stop();
        mState = STATE_CONNECTING;
        mHandler.post(mListener::onConnectingBluetoothDevice);
        startThread(() -> {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            if (!setSocket(socket)) {
                return;
            }
            socket.connect();
            serve(socket, device);
        });
    }

    /** Listens for one client, then serves it like a client link. */
    public synchronized void connectServer() {
        stop();
        mState = STATE_LISTENING;
        startThread(() -> {
            BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
            if (!setSocket(server)) {
                return;
            }
            BluetoothSocket socket = server.accept();
            server.close();
            if (setSocket(socket)) {
                serve(socket, socket.getRemoteDevice());
            }
        });
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int offset, int length) {
        OutputStream out = mOutput;
        if (out == null) {
            return;
        }
        try {
            out.write(data, offset, length);
            String message = new String(data, offset, length);
            mHandler.post(() -> mListener.onBluetoothSerialWrite(message));
        } catch (IOException e) {
            stop();
            mHandler.post(mListener::onBluetoothDeviceDisconnected);
        }
    }

    private interface Link {
        void run() throws IOException;
    }

    private void startThread(Link link) {
        mThread = new Thread(() -> {
            try {
                link.run();
            } catch (IOException e) {
                // A link that stop() has not replaced is lost.
                synchronized (this) {
                    if (mThread != Thread.currentThread()) {
                        return;
                    }
                    stop();
                }
                mHandler.post(mListener::onBluetoothDeviceDisconnected);
            }
        }, TAG);
        mThread.start();
    }

    /** Keeps the socket for stop() unless this thread was stopped; then it is closed. */
    private synchronized boolean setSocket(Closeable socket) {
        if (mThread != Thread.currentThread()) {
            closeQuietly(socket);
            return false;
        }
        mSocket = socket;
        return true;
    }

    private void serve(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        synchronized (this) {
            if (mThread != Thread.currentThread()) {
                return;
            }
            mOutput = socket.getOutputStream();
            mState = STATE_CONNECTED;
        }
        mHandler.post(() -> mListener.onBluetoothDeviceConnected(device.getName(), device.getAddress()));
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int len = in.read(buffer);
            if (len < 0) {
                throw new IOException("Link closed");
            }
            byte[] message = Arrays.copyOf(buffer, len);
            mHandler.post(() -> mListener.onBluetoothSerialRead(message));
        }
    }

    private static void closeQuietly(Closeable socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
