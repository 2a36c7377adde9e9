// Stand-in for the port finder of the Android-SerialPort-API library, which no registry here
// serves: lists the device files of every serial driver that /proc/tty/drivers names.
package android.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device root, major, minor range, type
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
                    continue;
                }
                File root = new File(fields[1]);
                File[] files = root.getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getPath().startsWith(root.getPath())) {
                        paths.add(file.getPath());
                    }
                }
            }
        } catch (IOException e) {
        }
        return paths.toArray(new String[0]);
    }
}
