// Stand-in for the serial port of the usb-serial-for-android library, which no registry here
// serves: written from libspap's calls, it speaks to an FTDI-style adapter. Bytes go out by bulk
// transfer; bytes come in a packet at a time, each packet led by two modem status bytes; line
// settings, modem lines, break and purge are vendor control requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {

    private static final int REQTYPE_VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int REQ_RESET = 0;
    private static final int REQ_MODEM_CTRL = 1;
    private static final int REQ_SET_BAUD_RATE = 3;
    private static final int REQ_SET_DATA = 4;
    private static final int PURGE_RX = 1;
    private static final int PURGE_TX = 2;
    private static final int STATUS_CTS = 0x10;
    private static final int STATUS_DSR = 0x20;
    private static final int BREAK_ON = 0x4000;
    private static final int TIMEOUT_MILLIS = 5000;

    private final UsbSerialDriver mDriver;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;
    private UsbRequest mReadRequest;
    private int mDataValue;
    private volatile int mStatus;
    private boolean mDtr;
    private boolean mRts;

    public UsbSerialPort(UsbSerialDriver driver) {
        mDriver = driver;
    }

    public UsbSerialDriver getDriver() {
        return mDriver;
    }

    /** Claims the first interface and finds its bulk IN and OUT endpoints. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("Already open");
        }
        mInterface = mDriver.getDevice().getInterface(0);
        if (!connection.claimInterface(mInterface, true)) {
            throw new IOException("Could not claim interface");
        }
        mConnection = connection;
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = ep;
                } else {
                    mWriteEndpoint = ep;
                }
            }
        }
        mReadRequest = new UsbRequest();
        if (mReadEndpoint == null || mWriteEndpoint == null || !mReadRequest.initialize(connection, mReadEndpoint)) {
            close();
            throw new IOException("No bulk endpoints");
        }
        control(REQ_RESET, 0);
    }

    public void close() throws IOException {
        if (mConnection == null) {
            throw new IOException("Already closed");
        }
        // Closing the request ends a read that is waiting for the device.
        mReadRequest.close();
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
    }

    /** Waits for one packet and copies its data into dest; returns the count of data bytes. */
    public int read(byte[] dest) throws IOException {
        // Waits with no timeout until a packet arrives or close() ends the request. The library's
        // read takes a timeout and splits a multi-packet read, dropping the two status bytes of
        // each packet.
        UsbRequest request = mReadRequest;
        ByteBuffer packet = ByteBuffer.allocate(mReadEndpoint.getMaxPacketSize());
        if (mConnection == null || !request.queue(packet) || mConnection.requestWait() != request) {
            throw new IOException("Read failed");
        }
        int len = packet.position();
        if (len < 2) {
            return 0;
        }
        mStatus = packet.get(0);
        len = Math.min(len - 2, dest.length);
        System.arraycopy(packet.array(), 2, dest, 0, len);
        return len;
    }

    public void write(byte[] src) throws IOException {
        // The whole array goes in one bulk transfer, whereas the library's write takes a timeout
        // and sends in chunks.
        if (mConnection == null || mConnection.bulkTransfer(mWriteEndpoint, src, src.length, TIMEOUT_MILLIS) < 0) {
            throw new IOException("Write failed");
        }
    }

    /** stopBits 1, 2 or 3 (= 1.5); parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (baudRate <= 0 || dataBits < 7 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4) {
            throw new IOException("Unsupported parameters");
        }
        // Only a whole divisor of 3 MHz is used, so 115200 baud sends 26, giving 3000000 / 26 =
        // 115384 baud. The library's FTDI port also uses fractional divisors and rejects rates
        // that land too far off.
        control(REQ_SET_BAUD_RATE, 3000000 / baudRate);
        int stopValue = (stopBits == 1) ? 0 : (stopBits == 3) ? 1 : 2;
        mDataValue = dataBits | (parity << 8) | (stopValue << 11);
        control(REQ_SET_DATA, mDataValue);
    }

    public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
        if (purgeReadBuffers) {
            control(REQ_RESET, PURGE_RX);
        }
        if (purgeWriteBuffers) {
            control(REQ_RESET, PURGE_TX);
        }
    }

    public void setDTR(boolean value) throws IOException {
        control(REQ_MODEM_CTRL, value ? 0x0101 : 0x0100);
        mDtr = value;
    }

    public void setRTS(boolean value) throws IOException {
        control(REQ_MODEM_CTRL, value ? 0x0202 : 0x0200);
        mRts = value;
    }

    public boolean getDTR() throws IOException {
        return mDtr;
    }

    public boolean getRTS() throws IOException {
        return mRts;
    }

    /** The lines the device reported in the status bytes of its last packet. */
    public boolean getCTS() throws IOException {
        return (mStatus & STATUS_CTS) != 0;
    }

    public boolean getDSR() throws IOException {
        return (mStatus & STATUS_DSR) != 0;
    }

    public void setBreak(boolean value) throws IOException {
        control(REQ_SET_DATA, value ? (mDataValue | BREAK_ON) : mDataValue);
    }

    private void control(int request, int value) throws IOException {
        if (mConnection == null || mConnection.controlTransfer(REQTYPE_VENDOR_OUT, request, value, 0, null, 0, TIMEOUT_MILLIS) < 0) {
            throw new IOException("Control request " + request + " failed");
        }
    }
}
