// Stand-in for the serial port of the Android-SerialPort-API library, which no registry here
// serves: opens a device file for reading and writing and makes it a raw serial terminal with
// stty, the work that the library's native code does on Android.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SerialPort {

    private final FileInputStream mInput;
    private final FileOutputStream mOutput;

    /** parity 0 none, 1 odd, 2 even, 3 mark, 4 space; stopBits 1, or 2 and 3 (= 1.5) as two. */
    public SerialPort(File device, int baudRate, int dataBits, int parity, int stopBits) throws IOException {
        mInput = new FileInputStream(device);
        mOutput = new FileOutputStream(device);
        try {
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo",
                    Integer.toString(baudRate), "cs" + dataBits,
                    (parity == 0) ? "-parenb" : "parenb",
                    (parity == 1 || parity == 3) ? "parodd" : "-parodd",
                    (parity >= 3) ? "cmspar" : "-cmspar",
                    (stopBits == 1) ? "-cstopb" : "cstopb").redirectErrorStream(true).start();
            String output = new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (stty.waitFor() != 0) {
                throw new IOException("stty: " + output.trim());
            }
        } catch (IOException | InterruptedException e) {
            close();
            throw new IOException(e.getMessage(), e);
        }
    }

    public InputStream getInputStream() {
        return mInput;
    }

    public OutputStream getOutputStream() {
        return mOutput;
    }

    public void close() throws IOException {
        mInput.close();
        mOutput.close();
    }
}
