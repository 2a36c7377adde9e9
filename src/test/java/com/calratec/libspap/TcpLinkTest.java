package com.calratec.libspap;

import static com.calratec.libspap.SpapTestSupport.read;
import static com.calratec.libspap.SpapTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TcpLinkTest {

    private final spap s = new spap();

    @After
    public void shutDown() {
        s.ShutDown();
    }

    private static String receive(InputStream in, int count) throws Exception {
        byte[] data = in.readNBytes(count);
        return new String(data);
    }

    @Test
    public void clientExchangesDataAndFollowsThePeer() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // A small window keeps the peer from taking what the link queues.
            server.setReceiveBufferSize(4096);
            server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
            int h = s.OpenSerialEmulatorTCP("127.0.0.1", String.valueOf(server.getLocalPort()));
            Socket peer = server.accept();
            waitUntil(() -> s.GetDSR(h) && s.GetCTS(h));

            s.WriteBuffer(h, "abcdef".getBytes(), 3);
            s.Write(h, "hello");
            assertEquals("abchello", receive(peer.getInputStream(), 8));

            peer.getOutputStream().write("pong".getBytes());
            assertEquals("pong", read(s, h, 4));
            s.GetConfig(h).DiscardNull = 1;
            peer.getOutputStream().write(new byte[] {'a', 0, 'b'});
            assertEquals("ab", read(s, h, 3));

            // More than the socket takes at once, queued while the peer reads nothing, all arrives.
            byte[] chunk = new byte[512 * 1024];
            for (int i = 0; i < 6; i++) {
                s.WriteBuffer(h, chunk, chunk.length);
                Thread.sleep(100);
            }
            peer.setSoTimeout(5000);
            assertEquals(6 * chunk.length, peer.getInputStream().readNBytes(6 * chunk.length).length);

            peer.close();
            waitUntil(() -> !s.GetDSR(h));
            s.Close(h);
            assertEquals(-1, s.ReadDataAvailable(h));
        }
    }

    @Test
    public void serverServesOneClientAfterAnother() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        int h = s.OpenSerialEmulatorTCP("", String.valueOf(port));
        assertFalse(s.GetDSR(h));
        for (String text : new String[] {"first", "second"}) {
            try (Socket client = connect(port)) {
                waitUntil(() -> s.GetDSR(h));
                client.getOutputStream().write(text.getBytes());
                assertEquals(text, read(s, h, text.length()));
                s.Write(h, text.toUpperCase());
                assertEquals(text.toUpperCase(), receive(client.getInputStream(), text.length()));
            }
            waitUntil(() -> !s.GetDSR(h));
        }
        s.Close(h);
        waitUntil(() -> s.ReadDataAvailable(h) == -1);

        // A server whose port is taken stops at once.
        try (ServerSocket taken = new ServerSocket(port)) {
            int busy = s.OpenSerialEmulatorTCP("", String.valueOf(port));
            Thread.sleep(300);
            assertEquals(-1, s.ReadDataAvailable(busy));
        }
    }

    private static Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void openRulesAndInvalidHandles() throws Exception {
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenSerialEmulatorTCP("127.0.0.1", ""));

        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String port = String.valueOf(server.getLocalPort());
            int first = s.OpenSerialEmulatorTCP("127.0.0.1", port);
            assertEquals(spap.SPAPHANDLE_ERROR, s.OpenSerialEmulatorTCP("127.0.0.1", port));
            int second = s.OpenSerialEmulatorTCP("localhost", port);
            assertEquals(1, second);

            // A closed slot is taken by the next open, and a closed id may be opened again.
            s.Close(first);
            assertEquals(first, s.OpenSerialEmulatorTCP("127.0.0.1", port));
        }

        s.Write(-1, "x");
        assertEquals(-1, s.ReadDataAvailable(-1));
        assertEquals(0, s.ReadData(-1, 4));
        assertFalse(s.GetDSR(-1));
        assertEquals(0, s.SetConfig(-1, new SpapConfig()));
        assertEquals(9600, s.GetConfig(-1).BaudRate);
    }
}
