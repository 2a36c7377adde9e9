package com.calratec.libspap;

import static com.calratec.libspap.SpapTestSupport.read;
import static com.calratec.libspap.SpapTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.serialport.SerialPortFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** A socat pseudo-terminal pair stands in for the UART: spap opens one end, the test the other. */
@RunWith(RobolectricTestRunner.class)
public class PciUartTest {

    private final spap s = new spap();
    private Process socat;
    private File uart;
    private File peer;

    @Before
    public void startPair() throws Exception {
        File dir = Files.createTempDirectory("spap").toFile();
        uart = new File(dir, "uart");
        peer = new File(dir, "peer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + uart, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        waitUntil(() -> uart.exists() && peer.exists());
    }

    @After
    public void stopPair() {
        s.ShutDown();
        socat.destroy();
    }

    private static String stty(File tty) throws Exception {
        Process p = new ProcessBuilder("stty", "-F", tty.getPath(), "-a").start();
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void uartExchangesDataWithItsSettings() throws Exception {
        SpapConfig config = new SpapConfig();
        config.BaudRate = 19200;
        config.StopBit = 2;
        // A pseudo-terminal keeps 8 data bits and no parity, so only these settings can show.
        int h = s.OpenPCI(uart.getPath(), config);
        assertEquals(0, h);
        String settings = stty(uart);
        assertTrue(settings, settings.contains("speed 19200 baud") && settings.contains("-parenb")
                && settings.contains(" cs8 ") && settings.contains(" cstopb ") && settings.contains(" -echo "));

        try (FileInputStream in = new FileInputStream(peer); FileOutputStream out = new FileOutputStream(peer)) {
            s.WriteBuffer(h, "abc".getBytes(), 2);
            s.Write(h, "hello");
            byte[] sent = new byte[7];
            new DataInputStream(in).readFully(sent);
            assertEquals("abhello", new String(sent));
            out.write("pong".getBytes());
            assertEquals("pong", read(s, h, 4));
        }
        s.Close(h);
        waitUntil(() -> s.ReadDataAvailable(h) == -1);
    }

    @Test
    public void openPciRefusesMissingAndDuplicatePaths() {
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenPCI(new File(uart.getParent(), "none").getPath(), new SpapConfig()));
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenPCI("/dev/null", new SpapConfig()));
        assertEquals(0, s.OpenPCI(uart.getPath(), new SpapConfig()));
        assertEquals(spap.SPAPHANDLE_ERROR, s.OpenPCI(uart.getPath(), new SpapConfig()));
    }

    @Test
    public void pciConnectionListsTheFinderPaths() {
        StringBuilder expected = new StringBuilder();
        for (String path : new SerialPortFinder().getAllDevicesPath()) {
            expected.append(path).append(",,;");
        }
        assertEquals(expected.toString(), spap.GetPCIConnection(RuntimeEnvironment.getApplication()));
    }
}
