package com.calratec.libspap;

import android.serialport.SerialPort;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Runs a UART device file on its own thread, as TCPInputOutputManager runs a socket: run() loops
 * step(), moving the device's input into mReadBuffer and writing data queued by writeAsync. Other
 * threads exchange data only through the two locked buffers.
 */
public class PCIUART implements Runnable {

    private static final String TAG = PCIUART.class.getSimpleName();
    private static final int BUFSIZ = 2097152;
    private static final int READ_WAIT_MILLIS = 10;

    private SerialPort mSerialPort = null;
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private final ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFSIZ);

    public enum State {
        NONE,
        STOPPED,
        RUNNING,
        STOPPING
    }

    private volatile State mState = State.NONE;

    /**
     * Parity and stop bits are numbered as in SpapConfig. The state stays NONE when the device
     * file cannot be opened or set up.
     */
    public PCIUART(String path, int baudRate, int parity, int stopBit, int dataBit) {
        try {
            mSerialPort = new SerialPort(new File(path), baudRate, dataBit, parity, stopBit);
            mState = State.STOPPED;
        } catch (IOException e) {
            Log.i(TAG, "UART open Error! " + e.getMessage());
        }
    }

    public void writeAsync(byte[] buffer) {
        writeAsync(buffer, buffer.length);
    }

    public void writeAsync(byte[] buffer, int length) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.put(buffer, 0, length);
        }
    }

    /**
     * As in TCPInputOutputManager, length caps bytes consumed, so dropped zero bytes still count
     * against it.
     */
    public int readData(byte[] dest, int length, boolean discard_null) {
        int get_size = 0;
        synchronized (mReadBuffer) {
            ((Buffer) mReadBuffer).flip();
            for (int i = 0; i < length && mReadBuffer.hasRemaining(); i++) {
                byte b = mReadBuffer.get();
                if (!discard_null || b != 0) {
                    dest[get_size++] = b;
                }
            }
            mReadBuffer.compact();
        }
        return get_size;
    }

    public int readDataAvailable() {
        synchronized (mReadBuffer) {
            return mReadBuffer.position();
        }
    }

    public void stop() {
        if (mState == State.RUNNING) {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        } else if (mState == State.STOPPED) {
            // A port that is not running has no loop to close it.
            try {
                mSerialPort.close();
            } catch (IOException e) {
            }
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * Services the device until {@link #stop()} or an error, then closes it.
     */
    @Override
    public void run() {
        synchronized (this) {
            if (mState != State.STOPPED) {
                throw new IllegalStateException("Already running.");
            }
            mState = State.RUNNING;
        }
        try {
            while (mState == State.RUNNING) {
                step();
            }
        } catch (Exception e) {
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
        } finally {
            try {
                mSerialPort.close();
            } catch (IOException e) {
            }
            mState = State.STOPPED;
            Log.i(TAG, "Stopped.");
        }
    }

    private void step() throws IOException, InterruptedException {
        // Only what has arrived is read, so a quiet line never blocks the writes or stop().
        InputStream in = mSerialPort.getInputStream();
        int len = Math.min(in.available(), 4096);
        if (len > 0) {
            byte[] inBuff = new byte[len];
            len = in.read(inBuff);
            synchronized (mReadBuffer) {
                mReadBuffer.put(inBuff, 0, len);
            }
        }

        byte[] outBuff = null;
        synchronized (mWriteBuffer) {
            if (mWriteBuffer.position() > 0) {
                outBuff = new byte[mWriteBuffer.position()];
                ((Buffer) mWriteBuffer).flip();
                mWriteBuffer.get(outBuff);
                ((Buffer) mWriteBuffer).clear();
            }
        }
        if (outBuff != null) {
            mSerialPort.getOutputStream().write(outBuff);
        } else if (len <= 0) {
            Thread.sleep(READ_WAIT_MILLIS);
        }
    }
}
