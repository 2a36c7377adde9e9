package com.calratec.libspap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Unity game's part: opens a TCP link (a server when spap.ip is empty) or the UART device
 * file spap.device, waits for the peer, writes spap.text and prints what comes back within three
 * seconds. Run under Robolectric for its Context, and only by name:
 * mvn test -Dtest=SpapExample -Dspap.ip=127.0.0.1 -Dspap.port=5000 -Dspap.text=hello
 */
@RunWith(RobolectricTestRunner.class)
public class SpapExample {

    @Test
    public void run() throws InterruptedException {
        String device = System.getProperty("spap.device", "");
        spap s = new spap();
        s.SetSPAPContext(RuntimeEnvironment.getApplication());
        int h = device.isEmpty()
                ? s.OpenSerialEmulatorTCP(System.getProperty("spap.ip", ""), System.getProperty("spap.port", "5000"))
                : s.OpenPCI(device, new SpapConfig());
        System.out.println("handle: " + h);
        if (h < 0) {
            return;
        }
        long end = System.currentTimeMillis() + 60000;
        while (!s.GetDSR(h) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        s.Write(h, System.getProperty("spap.text", "hello"));
        end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            int available = s.ReadDataAvailable(h);
            if (available > 0) {
                long n = s.ReadData(h, available);
                System.out.println("received: " + new String(s.m_byteData, 0, (int) n));
            }
            Thread.sleep(50);
        }
        s.Close(h);
    }
}
