/*
 * Keeps a table of open serial-style links (USB serial ports, device-file UARTs, Bluetooth SPP
 * client or server, and TCP) and gives callers an int handle that is the entry's index in
 * mEntries. Each Open method builds a SpapEntry with exactly one transport field set and the
 * others null. It refuses an endpoint whose deviceId is already in the table, and reuses a slot
 * blanked by Close before appending. The USB, UART and TCP runners go to the shared thread pool.
 * Every later per-handle call looks the entry up and dispatches on the first non-null field in the
 * order btPort, manager, tcp_manager, pci_uart.
 */
package com.calratec.libspap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.serialport.SerialPortFinder;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class spap {

    public final static String TAG = spap.class.getSimpleName();

    /**
     * Fetched lazily from unity_context by OpenUSB and Open; OpenSerialPort uses it without a null
     * check and is only reached through those two.
     */
    private UsbManager mUsbManager;

    /**
     * Every per-handle method tests handle < 0 first and returns a neutral value, so both error
     * codes can be passed back in without reaching mEntries.
     */
    public static final int SPAPHANDLE_ERROR = -1;
    /**
     * Comes only from OpenSerialPort, and so from OpenUSB and Open, when the device lacks USB
     * permission; a permission request has already been sent, so the caller can retry the same
     * Open once it is granted.
     */
    public static final int SPAPHANDLE_PERMISSION_ERROR = -2;
    /**
     * Runs the reader objects submitted by OpenPCI, OpenSerialPort and OpenSerialEmulatorTCP;
     * Bluetooth entries are never submitted here.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * One per handle; an empty deviceId marks a closed slot that the next Open may overwrite, and
     * a non-empty one is the key for duplicate checks.
     */
    public class SpapEntry {
        public String deviceId;
        public BluetoothSPAP btPort;
        public SpapConfig config;
        public SerialInputOutputManager manager;
        public TCPInputOutputManager tcp_manager;
        public PCIUART pci_uart;
    }

    /**
     * The list index is the handle; the shown code never removes entries, it only blanks them, so
     * an open handle's index never shifts.
     */
    private List<SpapEntry> mEntries = new ArrayList<SpapEntry>();

    /**
     * Must be set through SetSPAPContext before OpenUSB, Open, OpenBtSPP or OpenBtSPP_Server,
     * which all dereference it.
     */
    private Context unity_context;

    public void SetSPAPContext(Context unity_ct) {
        unity_context = unity_ct;
    }
        //Vendor/Product を指定して COM ポートに接続します。
    //@param vid       VendorID
    //@param pid       ProductID
    //@param serial    シリアル番号
    //@param config    ポート情報
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    public int OpenUSB(String vid, String pid, String serial, SpapConfig config) {
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) unity_context.getSystemService(Context.USB_SERVICE);
        }
        // Each attached USB device that the default prober recognises yields one driver, and a
        // driver may expose several ports.
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        List<UsbSerialPort> portsEntry = new ArrayList<UsbSerialPort>();
        UsbSerialPort selPort = null;
        for (UsbSerialDriver driver : drivers) {
            boolean goPort = true;
            // vid and pid are hex text and an empty string means any: "10" parses to 16 and
            // matches only vendor id 16. Text that is not hex throws NumberFormatException out of
            // OpenUSB.
            if( !vid.isEmpty() && driver.getDevice().getVendorId() != Integer.parseInt(vid, 16) ) {
                goPort = false;
            }
            if( !pid.isEmpty() && driver.getDevice().getProductId() != Integer.parseInt(pid, 16) ) {
                goPort = false;
            }
            // The serial match is exact; when a serial filter is given, a device that reports no
            // serial number is excluded.
            if( !serial.isEmpty() ) {
                if( driver.getDevice().getSerialNumber() != null ) {
                    if( driver.getDevice().getSerialNumber().compareTo(serial) != 0) {
                        goPort = false;
                    }
                }
                else {
                    goPort = false;
                }
            }

            if( goPort )
            {
                // All ports of a matching driver are pooled in prober order, so Skip counts across
                // drivers and across ports of one multi-port device.
                portsEntry.addAll(driver.getPorts());
            }
        }

        // Skip is a zero-based index into the pooled ports: with ports [A, B, C], Skip 2
        // decrements past A and B and picks C. A negative Skip picks A. Skip 3 or more leaves
        // selPort null, which OpenSerialPort turns into SPAPHANDLE_ERROR.
        int pos = config.Skip;
        for(int i = 0; i < portsEntry.size() ; i++)
        {
            if( pos <= 0 )
            {
                selPort = portsEntry.get(i);
                break;
            }

            pos--;
        }

        return OpenSerialPort(selPort, config);
    }

    //PCIのデバイスIDを指定します。
    //例：/dev/ttyUSB0
    //@param filename  テキスト接続先（例をご覧下さい。）
    //@param config    ポート情報
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    public int OpenPCI(String filename, SpapConfig config) {
        int handle = SPAPHANDLE_ERROR;

        // The filename is the device path given to PCIUART; a resulting state of NONE is handled
        // as a failed open and the method returns SPAPHANDLE_ERROR.
        PCIUART pciPort = new PCIUART(filename, config.BaudRate, config.Parity, config.StopBit, config.DataBit);

        if( pciPort.getState() != PCIUART.State.NONE ) {
            boolean duplication = false;
            int emptyEntryNo = -1;
            // Scans the whole table: any live entry with the same deviceId marks a duplicate, and
            // emptyEntryNo ends up holding the last blank slot, or -1 when none exists.
            for (int i = 0; i < mEntries.size(); i++) {
                SpapEntry es = mEntries.get(i);
                if (es.deviceId.equals(filename)) {
                    duplication = true;
                }
                if (es.deviceId.isEmpty()) {
                    emptyEntryNo = i;
                }
            }

            if (!duplication) {
                SpapEntry entryPort = new SpapEntry();
                entryPort.deviceId = filename;
                entryPort.btPort = null;
                entryPort.config = config;
                entryPort.manager = null;
                entryPort.tcp_manager = null;
                entryPort.pci_uart = pciPort;

                if (emptyEntryNo == -1) {
                    mEntries.add(entryPort);
                } else {
                    mEntries.set(emptyEntryNo, entryPort);
                }
                // SpapEntry does not override equals, so indexOf finds this exact object and
                // returns the slot or appended index it was stored at.
                handle = mEntries.indexOf(entryPort);

                // The UART runner is started only after the entry is in the table, so reads on the
                // returned handle find it.
                mExecutor.submit(entryPort.pci_uart);
            }
            else {
                // The refused port never runs, so stop() closes its device file here.
                pciPort.stop();
            }
        }

        return handle;
    }

    //Bluetooth SPP プロファイルを指定して接続します。
    //同じドメイン名のデバイスに接続する場合は Skip を加算します。
    //@param name      デバイス名
    //@param config    ポート情報
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    public int OpenBtSPP(String name, SpapConfig config)
    {
        int handle = SPAPHANDLE_ERROR;

        BluetoothSPAP btPort = new BluetoothSPAP(unity_context);
        // Skip chooses among devices whose name matches, as the method comment says; Open passes
        // an empty name here.
        btPort.FindSPP(name, config.Skip);

        if( btPort.isFindDevice() ) {
            boolean duplication = false;
            int emptyEntryNo = -1;
            for (int i = 0; i < mEntries.size(); i++) {
                SpapEntry es = mEntries.get(i);
                // The Bluetooth device name is the key, so a second device with the same name
                // cannot be open at the same time.
                if (es.deviceId.equals(btPort.getDeviceName())) {
                    duplication = true;
                }
                if (es.deviceId.isEmpty()) {
                    emptyEntryNo = i;
                }
            }

            if (!duplication) {
                SpapEntry entryPort = new SpapEntry();
                entryPort.deviceId = btPort.getDeviceName();
                entryPort.btPort = btPort;
                entryPort.config = config;
                entryPort.manager = null;
                entryPort.tcp_manager = null;
                entryPort.pci_uart = null;

                // The connection is attempted before the entry is stored; if isOpened is false the
                // entry is dropped and the handle stays SPAPHANDLE_ERROR.
                btPort.OpenSPPConnect();

                if( btPort.isOpened() )
                {
                    if (emptyEntryNo == -1) {
                        mEntries.add(entryPort);
                    } else {
                        mEntries.set(emptyEntryNo, entryPort);
                    }
                    handle = mEntries.indexOf(entryPort);
                }
            }
        }

        return handle;
    }

    //Bluetooth SPP プロファイルをサーバー接続します。
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    public int OpenBtSPP_Server()
    {
        int handle = SPAPHANDLE_ERROR;

        BluetoothSPAP btPort = new BluetoothSPAP(unity_context);

        boolean duplication = false;
        int emptyEntryNo = -1;
        for(int i = 0 ; i < mEntries.size() ; i++)
        {
            SpapEntry es = mEntries.get(i);
            // The fixed id allows at most one server entry at a time; a second call returns
            // SPAPHANDLE_ERROR until that entry is closed.
            if( es.deviceId.equals("BLUETOOTH_SPP_SERVER") )
            {
                duplication = true;
            }
            if( es.deviceId.isEmpty() )
            {
                emptyEntryNo = i;
            }
        }

        if( !duplication ) {
            // The server gets a default SpapConfig, and GetConfig on its handle returns this
            // object.
            SpapConfig config = new SpapConfig();
            SpapEntry entryPort = new SpapEntry();
            entryPort.deviceId = "BLUETOOTH_SPP_SERVER";
            entryPort.btPort = btPort;
            entryPort.config = config;
            entryPort.manager = null;
            entryPort.tcp_manager = null;
            entryPort.pci_uart = null;

            btPort.OpenSPPServer();

            if( btPort.isOpened() )
            {
                if( emptyEntryNo == -1 ) {
                    mEntries.add(entryPort);
                }
                else {
                    mEntries.set(emptyEntryNo, entryPort);
                }
                handle = mEntries.indexOf(entryPort);
            }
        }

        return handle;
    }


    //自動モードで接続を行います。
    //USBのシリアル、シリアルを検出した後に Bluetooth のネットワークを検出します。
    //@param config    ポート情報
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    public int Open( SpapConfig config) {
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) unity_context.getSystemService(Context.USB_SERVICE);
        }
        // Same enumeration as OpenUSB but with no vid, pid or serial filter, so Skip indexes every
        // attached serial port.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        List<UsbSerialPort> portsEntry = new ArrayList<UsbSerialPort>();
        UsbSerialPort selPort = null;
        for (UsbSerialDriver driver : drivers) {
            portsEntry.addAll(driver.getPorts());
        }

        int pos = config.Skip;
        for(int i = 0; i < portsEntry.size() ; i++)
        {
            if( pos <= 0 )
            {
                selPort = portsEntry.get(i);
                break;
            }
            pos--;
        }

        int handle_ret = OpenSerialPort(selPort,config);
        // Bluetooth is tried only on SPAPHANDLE_ERROR; SPAPHANDLE_PERMISSION_ERROR is returned as
        // it stands, so a pending USB permission request does not fall through to Bluetooth.
        if( handle_ret == SPAPHANDLE_ERROR )
        {
            return OpenBtSPP("", config);
        }

        return handle_ret;
    }

    //シリアルポートを手動で開く場合に使用します。
    //@param selPort   USBデバイスのシリアルポートです
    //@param config    ポート情報
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    private int OpenSerialPort( UsbSerialPort selPort, SpapConfig config )
    {
        int handle = SPAPHANDLE_ERROR;

        if( selPort != null ) {

            UsbDevice devicePort = selPort.getDriver().getDevice();
            // Without permission, openDevice cannot be used, so the else branch requests it
            // instead of trying to open.
            if(mUsbManager.hasPermission(devicePort)) {

                boolean duplication = false;
                int emptyEntryNo = -1;

                try {
                    for (int i = 0; i < mEntries.size(); i++) {
                        SpapEntry es = mEntries.get(i);
                        // The key is the driver's hashCode in decimal text, so a port counts as a
                        // duplicate only when its driver object has the same hashCode as a stored
                        // one.
                        if (es.deviceId.equals(String.valueOf(selPort.getDriver().hashCode()))) {
                            duplication = true;
                        }
                        if (es.deviceId.isEmpty()) {
                            emptyEntryNo = i;
                        }
                    }

                    if (!duplication) {
                        // A null connection skips registration and leaves the handle at
                        // SPAPHANDLE_ERROR without throwing.
                        UsbDeviceConnection connection = mUsbManager.openDevice(devicePort);
                        if (connection != null) {
                            selPort.open(connection);
                            // A stop-bit value of 0 is mapped to 1, one stop bit in the library's
                            // constants; this writes into the caller's config object, which is
                            // then stored and returned by GetConfig.
                            if( config.StopBit == 0 )
                            {
                                config.StopBit = 1;
                            }
                            selPort.setParameters(config.BaudRate, config.DataBit, config.StopBit, config.Parity);

                            SpapEntry entryPort = new SpapEntry();
                            entryPort.deviceId = String.valueOf(selPort.getDriver().hashCode());
                            entryPort.btPort = null;
                            entryPort.config = config;
                            // Built with a null listener; received data is pulled later through
                            // its readDataAvailable and readData rather than pushed by callback.
                            entryPort.manager = new SerialInputOutputManager(selPort, null);
                            entryPort.tcp_manager = null;
                            entryPort.pci_uart = null;

                            // Both hardware buffers are purged before the reader starts, so bytes
                            // queued before this open are not returned by ReadData.
                            selPort.purgeHwBuffers(true, true);

                            if (emptyEntryNo == -1) {
                                mEntries.add(entryPort);
                            } else {
                                mEntries.set(emptyEntryNo, entryPort);
                            }
                            handle = mEntries.indexOf(entryPort);

                            mExecutor.submit(entryPort.manager);
                        }
                    }
                } catch (IOException e2) {
                    try {
                        selPort.close();
                    } catch (IOException e) {
                    }
                }
            }
            else
            {
                // The broadcast action is the app's package name plus ".USB_PERMISSION", with
                // request code 0 and flags 0.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(unity_context, 0, new Intent( unity_context.getPackageName() + ".USB_PERMISSION" ), 0);
                mUsbManager.requestPermission(devicePort, permissionIntent);
                handle = SPAPHANDLE_PERMISSION_ERROR;
            }
        }

        return handle;
    }

    private boolean grantAutomaticPermission(UsbDevice usbDevice) {
        return false;
    }

    //シリアルポートをTCPで開く場合に使用します。
    //@param ip   IPアドレス(例:127.0.0.1)を指定します。サーバーとして起動する場合は空文字になります。
    //@param port TCPのポートを指定します。
    //@return  その接続先を示すハンドルです。エラーの場合は SPAPHANDLE_ERROR が返ります。
    public int OpenSerialEmulatorTCP(String ip, String port )
    {
        int handle = SPAPHANDLE_ERROR;

        // An empty port returns at once; a port that is not a number throws NumberFormatException
        // from Integer.valueOf before anything is stored.
        if( port.isEmpty() )
        {
            return handle;
        }

        boolean duplication = false;
        int emptyEntryNo = -1;

        for (int i = 0; i < mEntries.size(); i++) {
            SpapEntry es = mEntries.get(i);
            // A server is stored under "localhost", so an empty ip is compared as that.
            if (es.deviceId.equals((ip.isEmpty() ? "localhost" : ip) + ":" + port)) {
                duplication = true;
            }

            if (es.deviceId.isEmpty()) {
                emptyEntryNo = i;
            }
        }

        if (!duplication) {
            if( ip.isEmpty() )
            {
                SpapConfig config = new SpapConfig();
                SpapEntry entryPort = new SpapEntry();
                entryPort.deviceId = "localhost" + ":" + port;
                entryPort.btPort = null;
                entryPort.config = config;
                entryPort.manager = null;
                // The single-argument constructor is the server form; the branch below passes the
                // ip as well for a client.
                entryPort.tcp_manager = new TCPInputOutputManager(Integer.valueOf(port));
                entryPort.pci_uart = null;

                if (emptyEntryNo == -1) {
                    mEntries.add(entryPort);
                } else {
                    mEntries.set(emptyEntryNo, entryPort);
                }
                handle = mEntries.indexOf(entryPort);

                mExecutor.submit(entryPort.tcp_manager);
            }
            else {
                SpapConfig config = new SpapConfig();
                SpapEntry entryPort = new SpapEntry();
                entryPort.deviceId = ip + ":" + port;
                entryPort.btPort = null;
                entryPort.config = config;
                entryPort.manager = null;
                entryPort.tcp_manager = new TCPInputOutputManager(ip, Integer.valueOf(port));
                entryPort.pci_uart = null;

                if (emptyEntryNo == -1) {
                    mEntries.add(entryPort);
                } else {
                    mEntries.set(emptyEntryNo, entryPort);
                }
                handle = mEntries.indexOf(entryPort);

                mExecutor.submit(entryPort.tcp_manager);
            }
        }

        return handle;
    }

    //接続を終了します。
    //@param handle   接続しているデバイスのハンドルです。
    public void Close( int handle )
    {
        if( handle < 0 )
            return;

        // Handles past the end of mEntries throw IndexOutOfBoundsException; only negative values
        // are filtered.
        SpapEntry entryPort = mEntries.get(handle);

        if( !entryPort.deviceId.isEmpty() ) {
            try {
                // Blanking deviceId first frees the slot for reuse and makes a second Close on the
                // same handle do nothing. The transport fields stay set until an Open overwrites
                // the slot.
                entryPort.deviceId = "";

                if( entryPort.manager != null ) {
                    // The reader is stopped before the driver's port is closed, so it does not
                    // keep reading a closed port.
                    entryPort.manager.stop();
                    entryPort.manager.getDriver().close();
                }
                if( entryPort.btPort != null ) {
                    entryPort.btPort.close();
                }
                if( entryPort.tcp_manager != null ) {
                    entryPort.tcp_manager.stop();
                }
                if( entryPort.pci_uart != null ) {
                    entryPort.pci_uart.stop();
                }
            } catch (IOException e) {
            }
        }
    }

    //全ての接続を終了します。
    public void ShutDown()
    {
        // Close skips slots that are already blank; the list keeps its size, so later Opens refill
        // these slots before appending.
        for( int i = 0 ; i < mEntries.size() ; i++ )
        {
            Close(i);
        }
    }

    //COMポート設定を実行します。
    //@param handle   接続しているデバイスのハンドルです。
    //@param config     設定情報
    //@return  ハンドルが無効な場合は 0、それ以外は 1 が返ります。
    public int SetConfig( int handle, SpapConfig config )
    {
        if( handle < 0 )
            return 0;

        SpapEntry entryPort = mEntries.get(handle);

        // Only USB serial entries accept new settings; other transports return 1 and keep their
        // stored config unchanged.
        if( entryPort.manager == null )
            return 1;

        try {
            // The stored config is replaced only when setParameters succeeds; on IOException the
            // old config stays and 1 is still returned. Unlike OpenSerialPort, a StopBit of 0 is
            // not mapped to 1 here.
            entryPort.manager.getDriver().setParameters(config.BaudRate,config.DataBit,config.StopBit,config.Parity);
            entryPort.config = config;
        } catch (IOException e) {
        }

        return 1;
    }

    //現在の設定情報を取得します。
    //@param handle   接続しているデバイスのハンドルです。
    //@return  設定情報を返します。
    public SpapConfig GetConfig( int handle )
    {
        // The fresh default is returned only for a negative handle; any other handle returns the
        // stored object itself, so changes the caller makes to it change the entry's config.
        SpapConfig sc = new SpapConfig();

        if( handle < 0 )
            return sc;

        SpapEntry entryPort = mEntries.get(handle);

        return entryPort.config;
    }


    //テキストの送信を行います。
    //@param handle   接続しているデバイスのハンドルです。
    //@param value     送信するテキストです。
    public void Write( int handle, String value )
    {
        if( handle < 0 )
            return;

        SpapEntry entryPort = mEntries.get(handle);

        if( entryPort.btPort != null )
        {
            // String.getBytes uses the platform default charset, so the bytes sent for non-ASCII
            // text depend on it.
            entryPort.btPort.writeAsync(value.getBytes());
        }
        else if( entryPort.manager != null ) {
            entryPort.manager.writeAsync(value.getBytes());
        }
        else if( entryPort.tcp_manager != null )
        {
            entryPort.tcp_manager.writeAsync(value.getBytes());
        }
        else if( entryPort.pci_uart != null )
        {
            entryPort.pci_uart.writeAsync(value.getBytes());
        }
    }

    //バッファを指定してバイナリの送信を行います。
    //@param handle   接続しているデバイスのハンドルです。
    //@param buffer    送信するバイナリ配列です。
    //@param bufferLength バイナリ配列のサイズを指定します。
    public void WriteBuffer( int handle, byte[] buffer, int bufferLength )
    {
        if( handle < 0 )
            return;

        SpapEntry entryPort = mEntries.get(handle);

        if( entryPort.btPort != null )
        {
            // bufferLength is passed through to the transport, so the caller can send only the
            // first part of a larger array.
            entryPort.btPort.writeAsync(buffer,bufferLength);
        }
        else if( entryPort.manager != null ) {
            entryPort.manager.writeAsync(buffer,bufferLength);
        }
        else if( entryPort.tcp_manager != null )
        {
            entryPort.tcp_manager.writeAsync(buffer,bufferLength);
        }
        else if( entryPort.pci_uart != null )
        {
            entryPort.pci_uart.writeAsync(buffer,bufferLength);
        }
    }

    //指定したハンドルにて受信したサイズの総量を返します。
    //値が0以上の場合は、ReadData() による読み取りを行った方が良いでしょう。
    //@param handle   接続しているデバイスのハンドルです。
    public int ReadDataAvailable(int handle)
    {
        // -1 means an invalid handle or a stopped or missing transport, while 0 means an open link
        // with nothing buffered yet.
        if( handle < 0 )
            return -1;

        int ret = 0;
        SpapEntry entryPort = mEntries.get(handle);
        if( entryPort.btPort != null )
        {
            if( !entryPort.btPort.isOpened() )
            {
                return -1;
            }

            ret = entryPort.btPort.readDataAvailable();
        }
        else if( entryPort.manager != null ) {
            // A stopped USB reader, for example after Close, reports -1 instead of a stale count.
            if (entryPort.manager.getState() == SerialInputOutputManager.State.STOPPED) {
                return -1;
            }

            ret = entryPort.manager.readDataAvailable();
        }
        else if( entryPort.tcp_manager != null ) {
            if (entryPort.tcp_manager.mState == TCPInputOutputManager.State.STOPPED) {
                return -1;
            }
            ret = entryPort.tcp_manager.readDataAvailable();
        }
        else if( entryPort.pci_uart != null )
        {
            // A UART in either NONE or STOPPED counts as closed and reports -1.
            if( entryPort.pci_uart.getState() == PCIUART.State.STOPPED || entryPort.pci_uart.getState() == PCIUART.State.NONE) {
                return -1;
            }
            ret = entryPort.pci_uart.readDataAvailable();
        }
        else {
            return -1;
        }

        return ret;
    }

    //str_size のサイズで m_byteData を確保して受信データを読み込みます。
    //読み込んだサイズ( 読み込めなかった場合は0になります。)を返します。
    //@param handle   接続しているデバイスのハンドルです。
    //@param str_size 読み取りたいデータのバイト数を指定します。
    public long ReadData( int handle, int str_size )
    {
        if( handle < 0 )
            return 0;

        int readsize = 0;
        // A new array of str_size bytes replaces m_byteData on every call, even when 0 is
        // returned; a negative str_size throws NegativeArraySizeException.
        m_byteData = new byte[str_size];
        SpapEntry entryPort = mEntries.get(handle);
        if( entryPort.btPort != null )
        {
            if( !entryPort.btPort.isOpened() )
            {
                return 0;
            }

            // A nonzero DiscardNull in the entry's config becomes the true flag for the
            // transport's readData.
            readsize = entryPort.btPort.readData(m_byteData, str_size, entryPort.config.DiscardNull != 0);
        }
        else if( entryPort.manager != null ) {
            if (entryPort.manager.getState() == SerialInputOutputManager.State.STOPPED) {
                return 0;
            }

            readsize = entryPort.manager.readData(m_byteData, str_size, entryPort.config.DiscardNull != 0);
        }
        else if( entryPort.tcp_manager != null )
        {
            if (entryPort.tcp_manager.mState == TCPInputOutputManager.State.STOPPED) {
                return 0;
            }
            readsize = entryPort.tcp_manager.readData(m_byteData, str_size, entryPort.config.DiscardNull != 0);
        }
        else if( entryPort.pci_uart != null )
        {
            if( entryPort.pci_uart.getState() == PCIUART.State.STOPPED || entryPort.pci_uart.getState() == PCIUART.State.NONE) {
                return 0;
            }
            readsize = entryPort.pci_uart.readData(m_byteData, str_size, entryPort.config.DiscardNull != 0);
        }
        else {
            return 0;
        }

        return readsize;
    }

    //DTR信号を設定します。
    //@param handle   接続しているデバイスのハンドルです。
    //@param enable    信号のON・OFFを切り替えます。
    public void SetDTR( int handle, boolean enable )
    {
        if( handle < 0 )
            return;

        SpapEntry entryPort = mEntries.get(handle);
        // DTR exists only on USB serial entries; for any other transport the call does nothing.
        if( entryPort.manager == null )
            return;

        try {
            entryPort.manager.getDriver().setDTR(enable);
        } catch (IOException e) {
        }
    }

    //RTS信号を設定します。
    //@param handle   接続しているデバイスのハンドルです。
    //@param enable    信号のON・OFFを切り替えます。
    public void SetRTS( int handle, boolean enable )
    {
        if( handle < 0 )
            return;

        SpapEntry entryPort = mEntries.get(handle);
        // RTS is set only on USB serial entries, so the call has no effect for Bluetooth, TCP or
        // UART handles.
        if( entryPort.manager == null )
            return;

        try {
            entryPort.manager.getDriver().setRTS(enable);
        } catch (IOException e) {
        }
    }

    //DTR信号を取得します。
    //@param handle   接続しているデバイスのハンドルです。
    //@return  信号の状態を返します。
    public boolean GetDTR(int handle)
    {
        if( handle < 0 )
            return false;

        SpapEntry entryPort = mEntries.get(handle);
        // A non-USB entry reports the line as on, while a driver IOException reports it as off.
        if( entryPort.manager == null )
            return true;

        try {
            return entryPort.manager.getDriver().getDTR();
        } catch (IOException e) {
        }

        return false;
    }

    //RTS信号を取得します。
    //@param handle   接続しているデバイスのハンドルです。
    //@return  信号の状態を返します。
    public boolean GetRTS( int handle )
    {
        if( handle < 0 )
            return false;

        SpapEntry entryPort = mEntries.get(handle);
        // Same rule as GetDTR: true without a USB driver, false when the driver throws
        // IOException.
        if( entryPort.manager == null )
            return true;

        try {
            return entryPort.manager.getDriver().getRTS();
        } catch (IOException e) {
        }

        return false;
    }

    //DSR信号を取得します。
    //@param handle   接続しているデバイスのハンドルです。
    //@return  信号の状態を返します。
    public boolean GetDSR(int handle)
    {
        if( handle < 0 )
            return false;

        SpapEntry entryPort = mEntries.get(handle);
        if( entryPort.tcp_manager != null )
        {
            // For TCP entries, DSR reports the tcp_connect flag, so the caller sees the connection
            // state as the modem line.
            return entryPort.tcp_manager.tcp_connect;
        }
        // Bluetooth and UART entries report DSR as always on; only USB drivers query the real
        // line.
        if( entryPort.manager == null )
            return true;

        try {
            return entryPort.manager.getDriver().getDSR();
        } catch (IOException e) {
        }

        return false;
    }

    //CTS信号を取得します。
    //@param handle   接続しているデバイスのハンドルです。
    //@return  信号の状態を返します。
    public boolean GetCTS( int handle )
    {
        if( handle < 0 )
            return false;

        SpapEntry entryPort = mEntries.get(handle);

        if( entryPort.tcp_manager != null )
        {
            // CTS follows the same rule as GetDSR: TCP gives tcp_connect, other non-USB entries
            // give true.
            return entryPort.tcp_manager.tcp_connect;
        }

        if( entryPort.manager == null )
            return true;

        try {
            return entryPort.manager.getDriver().getCTS();
        } catch (IOException e) {
        }

        return false;
    }

    //ブレイク信号の送信を行います。
    //@param handle   接続しているデバイスのハンドルです。
    //@param enable    設定値
    public void BreakSignal( int handle, boolean enable )
    {
        if( handle < 0 )
            return;

        SpapEntry entryPort = mEntries.get(handle);
        // A break can only be sent on USB serial entries; other transports ignore the call.
        if( entryPort.manager == null )
            return;

        try {
            entryPort.manager.getDriver().setBreak(enable);
        } catch (IOException e) {
        }
    }

    /**
     * One buffer serves all handles and each ReadData replaces it, so the caller must copy the
     * bytes it read before the next ReadData on any handle.
     */
    public byte [] m_byteData = null;

    //接続されている USB の Vid Pid　デバイスシリアルをテキストで取得します。
    public static String GetUSBConnection(Context unity_ct) {

        UsbManager usbManager = (UsbManager) unity_ct.getSystemService(Context.USB_SERVICE);
        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        StringBuilder sb = new StringBuilder();
        for (UsbSerialDriver driver : drivers) {
            String snumber = "";
            if( driver.getDevice().getSerialNumber() != null )
            {
                snumber = driver.getDevice().getSerialNumber();
            }
            // One record per driver, as "VVVV,PPPP,serial;" in upper-case hex: vendor 16, product
            // 32 and serial "AB1" give "0010,0020,AB1;". A missing serial leaves the third field
            // empty, and the hex fields can be passed back to OpenUSB.
            sb.append(String.format("%04X,%04X,%s;",
                    driver.getDevice().getVendorId(), driver.getDevice().getProductId(), snumber));
        }

        return sb.toString();
    }

    //接続されている PCI のデバイス名をテキストで取得します。
    public static String GetPCIConnection(Context unity_ct) {

        SerialPortFinder serialPortFinder = new SerialPortFinder();

        String[] devices = serialPortFinder.getAllDevicesPath();

        StringBuilder sb = new StringBuilder();
        for (String path : devices) {
            if( !path.isEmpty() ) {
                // Each device path becomes a three-field record with empty second and third
                // fields, for example "/dev/ttyS1,,;", in the same shape as GetUSBConnection.
                sb.append(String.format("%s,,;",path));
            }
        }

        return sb.toString();
    }

    //接続されている Bluetooth SPP のデバイス名をテキストで取得します。
    public static String GetBluetoothConnection(Context unity_ct) {
        BluetoothSPAP btPort = new BluetoothSPAP(unity_ct);

        String [] devlist = btPort.ListSPP();

        StringBuilder sb = new StringBuilder();
        for (String name : devlist) {
            // Null or empty names are dropped, so every record carries a name usable with
            // OpenBtSPP.
            if( name != null && !name.isEmpty() ) {
                sb.append(String.format("%s,,;",name));
            }
        }

        // The temporary BluetoothSPAP is used only for listing and is closed before returning.
        btPort.close();

        return sb.toString();
    }
}
