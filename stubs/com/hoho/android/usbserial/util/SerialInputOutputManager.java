// Stand-in for the I/O manager of the usb-serial-for-android library, which no registry here
// serves, on the pattern of libspap's TCPInputOutputManager: run() moves the port's input into a
// locked read buffer, while a second thread sends what writeAsync queued, since a read waits for
// the device.
package com.hoho.android.usbserial.util;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialInputOutputManager implements Runnable {

    private static final String TAG = SerialInputOutputManager.class.getSimpleName();
    private static final int BUFSIZ = 2097152;

    private final UsbSerialPort mPort;
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private final ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFSIZ);

    public enum State {
        STOPPED,
        RUNNING,
        STOPPING
    }

    private volatile State mState = State.STOPPED;

    /** The listener is not used: callers poll readData. */
    public SerialInputOutputManager(UsbSerialPort port, Object listener) {
        mPort = port;
    }

    public UsbSerialPort getDriver() {
        return mPort;
    }

    public State getState() {
        return mState;
    }

    public void writeAsync(byte[] buffer) {
        writeAsync(buffer, buffer.length);
    }

    public void writeAsync(byte[] buffer, int length) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.put(buffer, 0, length);
            mWriteBuffer.notifyAll();
        }
    }

    /** As in TCPInputOutputManager: length caps the bytes consumed, dropped zero bytes included. */
    public int readData(byte[] dest, int length, boolean discardNull) {
        int got = 0;
        synchronized (mReadBuffer) {
            ((Buffer) mReadBuffer).flip();
            for (int i = 0; i < length && mReadBuffer.hasRemaining(); i++) {
                byte b = mReadBuffer.get();
                if (!discardNull || b != 0) {
                    dest[got++] = b;
                }
            }
            mReadBuffer.compact();
        }
        return got;
    }

    /**
     * The library has no such polling method; it hands each read to the listener's onNewData
     * instead.
     */
    public int readDataAvailable() {
        synchronized (mReadBuffer) {
            return mReadBuffer.position();
        }
    }

    /** The loops end once the port is closed, which ends a waiting read. */
    public void stop() {
        if (mState == State.RUNNING) {
            mState = State.STOPPING;
            synchronized (mWriteBuffer) {
                mWriteBuffer.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            if (mState != State.STOPPED) {
                throw new IllegalStateException("Already running.");
            }
            mState = State.RUNNING;
        }
        Thread writer = new Thread(this::writeLoop, TAG);
        writer.start();
        byte[] data = new byte[4096];
        try {
            while (mState == State.RUNNING) {
                int len = mPort.read(data);
                synchronized (mReadBuffer) {
                    mReadBuffer.put(data, 0, len);
                }
            }
        } catch (Exception e) {
            // The exception is only logged here; the library also passes it to the listener's
            // onRunError.
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
        } finally {
            stop();
            try {
                writer.join();
            } catch (InterruptedException e) {
            }
            mState = State.STOPPED;
        }
    }

    private void writeLoop() {
        try {
            while (true) {
                byte[] out;
                synchronized (mWriteBuffer) {
                    while (mState == State.RUNNING && mWriteBuffer.position() == 0) {
                        mWriteBuffer.wait();
                    }
                    if (mState != State.RUNNING) {
                        return;
                    }
                    out = new byte[mWriteBuffer.position()];
                    ((Buffer) mWriteBuffer).flip();
                    mWriteBuffer.get(out);
                    ((Buffer) mWriteBuffer).clear();
                }
                mPort.write(out);
            }
        } catch (Exception e) {
            Log.w(TAG, "Write ending due to exception: " + e.getMessage(), e);
            stop();
        }
    }
}
