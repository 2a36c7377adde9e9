package com.calratec.libspap;

import static com.calratec.libspap.SpapTestSupport.read;
import static com.calratec.libspap.SpapTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialTest.RecordingUsbManager.class)
public class UsbSerialTest {

    /** Keeps the connection that spap opens on each device, so the test can act as the device. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        static final Map<UsbDevice, UsbDeviceConnection> opened = new HashMap<>();

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            opened.put(device, connection);
            return connection;
        }
    }

    private static final int PACKET = 8;

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final spap s = new spap();

    @Before
    public void setUp() {
        RecordingUsbManager.opened.clear();
        s.SetSPAPContext(app);
    }

    @After
    public void shutDown() {
        s.ShutDown();
    }

    private UsbDevice addDevice(String name, int vid, int pid, String serial, boolean permission) {
        UsbInterface intf = new UsbInterface(0, 0, null, 255, 255, 255);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, PACKET, 0), new UsbEndpoint(0x02, 2, PACKET, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0, 0);
        conf.setInterfaces(new Parcelable[] {intf});
        IUsbSerialReader reader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        };
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 255, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {conf}, null, false, false, false, false, false).build(reader);
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** A packet from the device: two status bytes, then data. */
    private static byte[] packet(int status, String data) {
        byte[] p = new byte[PACKET];
        p[0] = (byte) status;
        System.arraycopy(data.getBytes(), 0, p, 2, data.length());
        return p;
    }

    private static String sent(UsbDeviceConnection connection, int count) throws Exception {
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        return new String(out.readNBytes(count));
    }

    @Test
    public void usbPortExchangesDataAndModemLines() throws Exception {
        UsbDevice device = addDevice("/dev/bus/usb/001/002", 0x0403, 0x6001, "FT1", true);
        SpapConfig config = new SpapConfig();
        int h = s.OpenUSB("0403", "6001", "FT1", config);
        assertEquals(0, h);
        UsbDeviceConnection connection = RecordingUsbManager.opened.get(device);

        s.WriteBuffer(h, "xyz".getBytes(), 2);
        s.Write(h, "hello");
        assertEquals("xyhello", sent(connection, 7));

        shadowOf(connection).writeIncomingData(packet(0x30, "abc\0de"));
        assertEquals("abc\0de", read(s, h, 6));
        assertTrue(s.GetCTS(h) && s.GetDSR(h));
        config.DiscardNull = 1;
        shadowOf(connection).writeIncomingData(packet(0x10, "a\0\0\0bc"));
        assertEquals("abc", read(s, h, 6));
        assertTrue(s.GetCTS(h));
        assertFalse(s.GetDSR(h));

        s.SetDTR(h, true);
        s.SetRTS(h, false);
        assertTrue(s.GetDTR(h));
        assertFalse(s.GetRTS(h));

        s.Close(h);
        waitUntil(() -> s.ReadDataAvailable(h) == -1);
    }

    @Test
    public void openUsbChoosesByVidPidSerialAndSkip() throws Exception {
        UsbDevice a = addDevice("/dev/bus/usb/001/002", 0x0403, 0x6001, "A1", true);
        UsbDevice b = addDevice("/dev/bus/usb/001/003", 0x0403, 0x6015, null, true);
        String list = spap.GetUSBConnection(app);
        assertTrue(list, list.equals("0403,6001,A1;0403,6015,;") || list.equals("0403,6015,;0403,6001,A1;"));

        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenUSB("FFFF", "", "", new SpapConfig()));
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenUSB("", "6015", "B2", new SpapConfig()));
        int hb = s.OpenUSB("0403", "6015", "", new SpapConfig());
        assertNotNull(RecordingUsbManager.opened.get(b));
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenUSB("", "6015", "", new SpapConfig()));
        s.Close(hb);

        // Skip counts the ports in the order that the device list gives.
        UsbDevice second = list.startsWith("0403,6001") ? b : a;
        RecordingUsbManager.opened.clear();
        SpapConfig skip = new SpapConfig();
        skip.Skip = 1;
        s.OpenUSB("", "", "", skip);
        assertEquals(1, RecordingUsbManager.opened.size());
        assertNotNull(RecordingUsbManager.opened.get(second));
        skip.Skip = 2;
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenUSB("", "", "", skip));
    }

    @Test
    public void deviceWithoutPermissionRequestsIt() {
        addDevice("/dev/bus/usb/001/002", 0x0403, 0x6001, "FT1", false);
        assertEquals(spap.SPAPHANDLE_PERMISSION_ERROR, s.OpenUSB("0403", "6001", "", new SpapConfig()));
        assertEquals(spap.SPAPHANDLE_PERMISSION_ERROR, s.Open(new SpapConfig()));
        Intent request = new Intent(app.getPackageName() + ".USB_PERMISSION");
        assertNotNull(PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE));
        assertTrue(RecordingUsbManager.opened.isEmpty());
    }

    @Test
    public void setConfigAppliesOnlyToUsbPorts() throws Exception {
        addDevice("/dev/bus/usb/001/002", 0x0403, 0x6001, "FT1", true);
        SpapConfig first = new SpapConfig();
        first.StopBit = 0;
        int h = s.Open(first);
        assertEquals(1, first.StopBit);

        SpapConfig next = new SpapConfig();
        next.BaudRate = 115200;
        next.Parity = 2;
        assertEquals(1, s.SetConfig(h, next));
        assertSame(next, s.GetConfig(h));
        SpapConfig unsupported = new SpapConfig();
        unsupported.DataBit = 5;
        assertEquals(1, s.SetConfig(h, unsupported));
        assertSame(next, s.GetConfig(h));

        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            int tcp = s.OpenSerialEmulatorTCP("127.0.0.1", String.valueOf(server.getLocalPort()));
            SpapConfig tcpConfig = s.GetConfig(tcp);
            assertEquals(1, s.SetConfig(tcp, next));
            assertSame(tcpConfig, s.GetConfig(tcp));
            assertTrue(s.GetDTR(tcp) && s.GetRTS(tcp));
        }

        s.ShutDown();
        waitUntil(() -> s.ReadDataAvailable(h) == -1);
    }
}
