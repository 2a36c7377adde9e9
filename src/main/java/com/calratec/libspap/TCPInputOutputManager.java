/*
 * Moves bytes between a TCP socket and two 2 MiB buffers, acting either as a client that dials an
 * address or as a server that accepts one client at a time. run() is meant for its own thread: it
 * connects or accepts, then repeats step(), which appends socket input to the read buffer and
 * sends queued output. Other threads call writeAsync and readData, and each buffer has its own
 * lock. stop() only marks the state STOPPING; the loop sees this, closes the sockets and sets
 * STOPPED. In server mode a lost client is instead replaced by the next one accepted.
 */
package com.calratec.libspap;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TCPInputOutputManager implements Runnable {

    private static final boolean DEBUG = false;
    private static final String TAG = TCPInputOutputManager.class.getSimpleName();
    /**
     * Each buffer holds 2 MiB. A put past this throws BufferOverflowException, which ends the
     * session when raised in step and reaches the caller when raised in writeAsync.
     */
    private static final int BUFSIZ = 2097152;
    private static final int READ_WAIT_MILLIS = 10;

    public SocketChannel mSocket = null;
    public ServerSocketChannel mSocketServer = null;
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private final ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFSIZ);
    /**
     * True only while run() is servicing a connected socket, so callers can poll it for a live
     * link.
     */
    public boolean tcp_connect = false;

    public InetSocketAddress mISA;

    public enum State {
        STOPPED,
        RUNNING,
        STOPPING
    }

    /**
     * Declared volatile so the loops in run() see a stop() made on another thread.
     */
    public volatile State mState = State.STOPPED;

    // constructor client
    public TCPInputOutputManager(String ipv4, int port) {
        try {
            mSocketServer = null;
            mSocket = SocketChannel.open();
            mISA = new InetSocketAddress(ipv4, port);
            // Blocking mode makes connect in run() wait until the link is up. run() then switches
            // the socket to non-blocking.
            mSocket.configureBlocking(true);
            tcp_connect = false;
        }
        catch (IOException e) {
            Log.i(TAG, "TCP Client create Error!");
        }
    }

    // constructor server
    public TCPInputOutputManager(int port) {
        try {
            mSocketServer = ServerSocketChannel.open();
            mISA = new InetSocketAddress(port);
            mSocketServer.socket().bind(mISA);
            // Non-blocking mode makes accept return null when no client waits. run() polls it and
            // checks the state between tries, so stop() can end the wait.
            mSocketServer.configureBlocking(false);
            mSocket = null;
            tcp_connect = false;
        } catch (IOException e) {
            Log.i(TAG, "TCP Server create Error!");
            // A closed channel makes run() stop at once instead of failing on an unbound accept.
            if (mSocketServer != null) {
                try {
                    mSocketServer.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Only queues the bytes; step() sends them on the run() thread.
     */
    public void writeAsync(byte[] buffer) {
        final ByteBuffer outbuf = this.mWriteBuffer;
        synchronized (outbuf) {
            outbuf.put(buffer);
        }
    }

    public void writeAsync(byte[] buffer, int length) {
        final ByteBuffer outbuf = this.mWriteBuffer;
        synchronized (outbuf) {
            outbuf.put(buffer, 0, length);
        }
    }

    /**
     * Consumes up to length bytes from the front of the read buffer and returns how many went into
     * dest. Zero bytes are consumed but skipped when discard_null is set, and compact moves the
     * unread rest back to the front.
     */
    public int readData(byte[] dest, int length, boolean discard_null) {
        int get_size = 0;
        final ByteBuffer buffer = this.mReadBuffer;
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
        return mReadBuffer.position();
    }

    /**
     * Has no effect unless the state is RUNNING. The loops in run() see STOPPING and close the
     * sockets.
     */
    public void stop() {
        if (getState() == State.RUNNING) {
            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        }
    }

    private State getState() {
        return mState;
    }

    /**
     * Continuously services the read and write buffers until {@link #stop()} is
     * called, or until an exception is raised. In server mode a lost client
     * is replaced by waiting for the next connection.
     *
     */
    @Override
    public void run() {

        synchronized (this) {

            tcp_connect = false;
            // Rejects a second run while the state is anything other than STOPPED.
            if (getState() != State.STOPPED) {
                throw new IllegalStateException("Already running.");
            }

            mState = State.RUNNING;

            try {
                if (mSocketServer == null) {
                    mSocket.connect(mISA);
                    mSocket.configureBlocking(false);
                }
                else {

                    while (true) {
                        if (getState() != State.RUNNING) {
                            // Thrown when stop() was called during the wait, so the catch below
                            // closes both channels and returns with state STOPPED.
                            throw new IOException();
                        }
                        mSocket = mSocketServer.accept();
                        try {
                            // Sleeps 100 ms after every accept, successful or not, so polling for
                            // a client does not spin.
                            Thread.sleep( 100 );
                        } catch ( InterruptedException e ) {
                        }
                        if (mSocket != null) {
                            mSocket.configureBlocking(false);
                            break;
                        }
                    }
                }
            }
            catch (IOException e) {

                if (mSocketServer != null) {
                    try {
                        mSocketServer.close();
                        mSocketServer = null;
                    }
                    catch (IOException e2) {
                    }
                }
                if (mSocket != null) {
                    try {
                        mSocket.close();
                        mSocket = null;
                    }
                    catch (IOException e2) {
                    }
                }
                mState = State.STOPPED;
                return;
            }
        }

        ((Buffer) mWriteBuffer).clear();

        // Output queued before the connection existed was dropped by the clear above. tcp_connect
        // now reports a live link.
        tcp_connect = true;
        while (true) {
            try {
                // With a non-blocking socket, step() returns at once when nothing is pending, so
                // this loop polls continuously until stop() or an exception.
                while (getState() == State.RUNNING) {
                    step();
                }
                Log.i(TAG, "Stopping mState=" + getState());
            } catch (Exception e) {
                Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
            } finally {

                synchronized (this) {

                    tcp_connect = false;
                    try {
                        mSocket.close();
                        mSocket = null;

                        if (mSocketServer != null) {

                            // Unless stop() was requested, a server waits for its next client. The
                            // continue inside finally skips the return below and re-enters the
                            // outer loop, so step() resumes on the new socket.
                            if (mState != State.STOPPING) {

                                mState = State.RUNNING;

                                while (true) {
                                    if (getState() != State.RUNNING) {
                                        throw new IOException();
                                    }
                                    mSocket = mSocketServer.accept();
                                    try {
                                        Thread.sleep( 100 );
                                    } catch ( InterruptedException e ) {
                                    }
                                    if (mSocket != null) {
                                        mSocket.configureBlocking(false);
                                        break;
                                    }
                                }
                                tcp_connect = true;
                                continue;
                            }
                            // When stopping, the listening socket is closed as well.
                            mSocketServer.close();
                            mSocketServer = null;
                        }
                    } catch (IOException e) {
                        if (mSocketServer != null) {
                            try {
                                mSocketServer.close();
                                mSocketServer = null;
                            } catch (IOException e2) {
                            }
                        }
                        if (mSocket != null) {
                            try {
                                mSocket.close();
                                mSocket = null;
                            } catch (IOException e2) {
                            }
                        }
                    }
                    // Reached whenever a session ends without a replacement client, including a
                    // failed accept after stop().
                    mState = State.STOPPED;
                    Log.i(TAG, "Stopped.");
                }
                return;
            }
        }
    }

    private void step() throws IOException {

        // A fresh 4096-byte buffer is used on each call, so one step moves at most 4096 input
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4096);

        int len = mSocket.read(buffer);

        if (len > 0) {
            final ByteBuffer reqbuf = this.mReadBuffer;
            synchronized (reqbuf) {
                reqbuf.put(buffer.array(), 0, len);
            }
        }
        // -1 means the peer closed its side. The exception ends the step loop in run().
        if (len == -1) {
            throw new IOException("socket close");
        }

        synchronized (mWriteBuffer) {

            // position is the count of queued bytes, because writeAsync leaves the buffer in
            // append mode.
            len = mWriteBuffer.position();
            if (len > 0) {
                byte[] outBuff = new byte[len];
                ((Buffer) mWriteBuffer).rewind();
                mWriteBuffer.get(outBuff, 0, len);
                ByteBuffer outByteBuffer = ByteBuffer.wrap(outBuff);
                // The lock is held across the socket write, so writeAsync callers wait until it
                // returns. What the socket did not take stays queued for the next step.
                int written = mSocket.write(outByteBuffer);
                ((Buffer) mWriteBuffer).limit(len).position(written);
                // Example: 10 bytes queued and the socket takes 6, giving limit 10 and position 6.
                // compact moves the 4 unsent bytes to the front and sets position 4.
                mWriteBuffer.compact();
            }
        }
    }

}
