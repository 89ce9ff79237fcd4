/*
 * Runs the Unity host activity and finds one card reader, then forwards each card number it reads
 * to Unity through UnityPlayer.UnitySendMessage. onCreate starts InitStartReadCard on a worker
 * thread, which tries several sources in a fixed order: a log file, serial device nodes, attached
 * USB devices, then NFC. It records the chosen source in musbDrivertype, and the reader threads,
 * key handlers and close method all branch on that field. Success posts READUSBCARD to mHandler,
 * which pushes the device MAC, IP and phone details to Unity. A splash image with timed hint
 * toasts covers the view until OnUnityLoad removes it.
 */
package com.cysarix.action.happy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.bjw.ComAssistant.MyFunc;
import com.bjw.ComAssistant.SerialHelper;
import com.bjw.bean.ComBean;
import com.lanritor.MyApp;
import com.lanritor.driver.UsbSerialDriver;
import com.lanritor.driver.UsbSerialPort;
import com.lanritor.driver.UsbSerialProber;
import com.lanritor.inter.ControlLinksilliconCardIntface;
import com.lanritor.util.SerialportControl;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.melvovel.open.card.Callback;
import com.melvovel.open.card.RobotCardReader;
import com.zy.run.Utilty;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Filled as a side effect of GetLocalMacAddressFromIp, which stores the first non-loopback
     * IPv4 address here before it looks up the MAC.
     */
    public static String LocalIpAddress = "";
    /**
     * Hex MAC string with no separators, or empty when the lookup throws. SendDeviceMac sends it
     * to Unity together with LocalIpAddress, joined by a comma.
     */
    public static String devicemac = "";

    SerialHelper ComA;
    DispQueueThread DispQueue;
    PendingIntent pi;
    UsbDevice usbdevicelow;

    private UsbManager mUsbManager;
    /**
     * Broadcast action that StartLowUsbDriver passes to CH34xUARTDriver. The permission flow in
     * SetLowUsbhasPermission uses a different action string with its own receiver.
     */
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    public Context mContext = null;
    private ControlLinksilliconCardIntface controlLinksilliconCardIntface = new SerialportControl();
    /**
     * Chosen card source: -1 none, 0 the SerialportControl reader, 1 the CH34x driver, 2 the log
     * file, 3 RobotCardReader, NFC or typed key events, 4 /dev/ttyS2, 5 /dev/ttyUSB2, 6
     * /dev/ttyUSB10. It is written from the worker thread and read by the UI thread and the reader
     * threads.
     */
    public int musbDrivertype = -1;

    FileOutputStream mcardfos = null;
    FileInputStream mcardfis = null;
    BufferedReader m_cardreadbuff = null;
    /**
     * When this file exists, ReadCardBingo treats the log as the card source and tails it.
     */
    private String cardpath = "/mnt/sdcard/Bingo/logs/serialCard/serialCard.log";
    File m_cardlog = null;

    private Handler uiHandler = new Handler();
    /**
     * RobotCardReader may call back off the main thread, so each read is posted to uiHandler
     * before it is handed to Unity.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onInfoRead(String string) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("card", "新读卡器收到数据：" + string);
                    UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", string);
                }
            });
        }
    };

    /**
     * nfc消息
     */
    Handler nfcHandler = new Handler() {
        // Gets NFC card data in msg.obj and drops null or empty strings, so Unity only sees
        // non-empty card data.
        @Override
        public void handleMessage(Message msg) {
            String cardData = (String) msg.obj;
            if (cardData != null && cardData.length() > 0) {
                UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", cardData);
            }
        }
    };

    /**
     * 读卡按键事件队列
     */
    private List<KeyEvent> events = new ArrayList<>();

    int finishcheckversionstate = 1;
    boolean bchecknewapp = true;
    /**
     * Buffer of hex digits built by DispRecData across several serial chunks until at least 8
     * digits are held. It is reset to empty after each forward.
     */
    String getrecdata = "";
    public String g_deviceId = "";
    public String g_sim = "";
    public String g_brand = "";
    public String g_model = "";

    int usbstate = 0;
    ConnectivityManager connectivityManager;
    String recvdata = "";
    boolean isopendevice = false;

    /**
     * Sent by each source that opens, so the device details reach Unity once a reader is chosen.
     */
    private static final int READUSBCARD = 4;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // getSerialNumber opens the reader and starts readThread, but only for source 0. The
            // other sources have started their own reading before this message arrives.
            if (msg.what == READUSBCARD) {
                if (musbDrivertype == 0) {
                    getSerialNumber();
                }
                SendDeviceMac();
                GetDeviceInfo();
            }
        }
    };
    public boolean isOpen = false;
    public int baudRate;
    public byte stopBit;
    public byte dataBit;
    public byte parity;
    public byte flowControl;
    /**
     * Shared stop flag polled by readThread and the ReadCardLog thread. Once it is true, both
     * loops exit and are not restarted in this activity.
     */
    public Boolean isstopusbthread = false;

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set before LoadSplash and CheckNetLink run, because CheckNetLink reads
        // it to get the connectivity service.
        Utilty.RequestAllPermission(this);

        mContext = this;
        LoadSplash();
        CheckNetLink();

        // This call also fills LocalIpAddress, which SendDeviceMac reads later.
        devicemac = GetLocalMacAddressFromIp();

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Card detection runs off the main thread, so each dialog or toast it raises goes through
        // runOnUiThread. mUsbManager is assigned on the line above, before the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InitStartReadCard();
            }
        }).start();

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The device ID and SIM serial are read only after READ_PHONE_STATE is granted;
            // otherwise both stay empty. Any exception from the telephony calls is caught, so
            // onCreate goes on.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                g_deviceId = tm.getDeviceId();
                g_sim = tm.getSimSerialNumber();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        g_brand = android.os.Build.BRAND;//手机品牌
        g_model = android.os.Build.MODEL;//手机型号
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("wg", "handred=down=" + keyCode);
        // With source 3, a key-wedge reader types the card as key presses. Only ACTION_DOWN events
        // are kept, and ENTER sends the collected keys to Unity and clears the list.
        if (event.getAction() == KeyEvent.ACTION_DOWN && musbDrivertype == 3) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String cardInfo = convertKeyEventListToString(events);
                Log.i("wg", "cardInfo=" + cardInfo);
                UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", cardInfo);
                events.clear();
            } else {
                events.add(event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks the list from the end two events at a time and writes each pair in its original order.
     * [a,b,c,d] gives "cdab"; with an odd count the first event stands alone at the end, so
     * [a,b,c] gives "bca".
     */
    private String convertKeyEventListToString(List<KeyEvent> events) {
        StringBuilder builder = new StringBuilder();
        for (int i = events.size() - 1; i >= 0; i -= 2) {
            int tmpIndex = i - 1;
            if (tmpIndex >= 0) {
                builder.append((events.get(tmpIndex).getDisplayLabel()));
            }
            builder.append(events.get(i).getDisplayLabel());
        }
        return builder.toString();
    }


    @Override
    protected void onDestroy() {
        // The same teardown as CloseCardDevice_jar for the serial port and RobotCardReader, run
        // when the activity is destroyed.
        finishcheckversionstate = 10;
        bchecknewapp = false;
        CloseComPort(ComA);
        if (RobotCardReader.getInstance() != null) {
            RobotCardReader.getInstance().unregisterCallback(callback);
            RobotCardReader.getInstance().destroy();
        }
        super.onDestroy();
    }

    private void CloseComPort(SerialHelper ComPort) {
        if (ComPort != null) {
            ComPort.stopSend();
            ComPort.close();
        }
    }

    /**
     * Safe to call from the worker, timer and reader threads, because the toast is always shown on
     * the UI thread.
     */
    private void ShowMessage(String sMsg) {
        runOnUiThread(() -> Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show());
    }

    //启动读串口数据
    void InitNewCard20190409() {
        // Each call makes a new DispQueueThread, started only once the port opens, and reports
        // success through READUSBCARD.
        DispQueue = new DispQueueThread();

        // SerialControl forwards each received chunk into DispQueue, so DispQueue must exist
        // before the port opens.
        ComA = new SerialControl();
        ComA.setPort("/dev/ttyS2");
        ComA.setBaudRate(9600);
        try {
            // If open throws, the start and send steps below are skipped and the source stays -1,
            // so InitStartReadCard tries the next candidate.
            ComA.open();
            DispQueue.start();
            ComA.startSend();
            // Source 4 is set only after the port opened, so a failure leaves musbDrivertype at
            // -1.
            musbDrivertype = 4;
            mHandler.sendEmptyMessage(READUSBCARD);
        } catch (SecurityException | IOException | InvalidParameterException e) {
            musbDrivertype = -1;
        }
    }

    //启动读串口数据20190708
    void InitNewCard20190708() {
        // Same setup as InitNewCard20190409 but on /dev/ttyUSB2, reporting source 5 on success.
        DispQueue = new DispQueueThread();

        ComA = new SerialControl();
        ComA.setPort("/dev/ttyUSB2");
        ComA.setBaudRate(9600);
        try {
            ComA.open();
            DispQueue.start();
            ComA.startSend();
            musbDrivertype = 5;
            mHandler.sendEmptyMessage(READUSBCARD);
        } catch (SecurityException | IOException | InvalidParameterException e) {
            musbDrivertype = -1;
        }
    }

    //启动读串口数据 /dev/ttyUSB10
    void InitNewCard20200430() {
        // Same setup on /dev/ttyUSB10, reporting source 6, which makes DispRecData forward the
        // digits without reordering.
        DispQueue = new DispQueueThread();

        ComA = new SerialControl();
        ComA.setPort("/dev/ttyUSB10");
        ComA.setBaudRate(9600);
        try {
            ComA.open();
            DispQueue.start();
            ComA.startSend();
            musbDrivertype = 6;
            mHandler.sendEmptyMessage(READUSBCARD);
        } catch (SecurityException | IOException | InvalidParameterException e) {
            musbDrivertype = -1;
        }
    }

    /**
     * Bridges the serial helper's receive callback into DispQueue, so parsing happens on the UI
     * thread rather than the serial reader thread.
     */
    private class SerialControl extends SerialHelper {
        @Override
        protected void onDataReceived(final ComBean ComRecData) {
            DispQueue.AddQueue(ComRecData);
        }
    }

    /**
     * Moves received chunks to the UI thread one at a time. It checks the queue every 10 ms and
     * waits a further 66 ms after handing over each chunk, so a burst of chunks is spread out.
     */
    private class DispQueueThread extends Thread {
        /**
         * A concurrent queue, because AddQueue is called from the serial thread while run polls
         * from this thread.
         */
        private Queue<ComBean> QueueList = new ConcurrentLinkedQueue<ComBean>();

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                if (!QueueList.isEmpty()) {
                    final ComBean ComData = QueueList.poll();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DispRecData(ComData);
                        }
                    });
                    try {
                        Thread.sleep(66);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public synchronized void AddQueue(ComBean ComData) {
            QueueList.add(ComData);
        }
    }

    private void DispRecData(ComBean ComRecData) {
        // New data is added only while fewer than 8 digits are held. For example, "0A1B" then
        // "2C3D4E" gives 10 digits: source 6 forwards all 10, and the other sources forward the
        // first 8 and drop the rest when the buffer is cleared.
        if (getrecdata.length() < 8) {
            // Converts the raw bytes to hex text and strips the spaces, so the length counts hex
            // digits (two per byte).
            String data = MyFunc.ByteArrToHex(ComRecData.bRec);
            data = data.replaceAll(" ", "");
            getrecdata = getrecdata + data;
        }
        Log.i("wg", "===1111===" + getrecdata + "==len=" + getrecdata.length());
        // Every mode fires once 8 or more digits are held. Mode 6 forwards them all unchanged; the
        // other modes forward the first 8.
        if (getrecdata.length() >= 8) {
            String resultcarddata = "";
            if (musbDrivertype != 6) {
                // This reverses the byte order of the first 4 bytes while keeping each digit pair
                // intact. "0A1B2C3D" becomes "3D2C1B0A".
                for (int i = 3; i >= 0; --i) {
                    resultcarddata += getrecdata.charAt(i * 2);
                    resultcarddata += getrecdata.charAt(i * 2 + 1);
                }
            } else {
                resultcarddata = getrecdata;
            }
            Log.i("wg", "===444===" + resultcarddata);
            try {
                UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", resultcarddata);
            } catch (Exception e) {

            }

            // Cleared after each forward, even when the send throws, so the next card starts from
            // an empty buffer.
            getrecdata = "";
        }
    }

    /**
     * 启动读卡数据
     */
    void InitStartReadCard() {
        // Detection order is the log file, /dev/ttyUSB10, attached USB devices, /dev/ttyS2,
        // /dev/ttyUSB2, then NFC. Each step runs only while musbDrivertype is still -1, and a
        // toast is shown if every step fails.
        if (ReadCardBingo()) {
            Log.i("读卡设备", "BINGO机器人");
            // The dialog offers to launch the package that writes the card log, and is shown only
            // when that package is not in a visible process.
            if (!isAppVisible(mContext, "com.ibrobo.robotbingo")) {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
                normalDialog.setIcon(android.R.drawable.ic_dialog_alert);
                normalDialog.setTitle("读卡程序启动");
                normalDialog.setMessage("请点确定启动读卡程序后点返回！");
                normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RunApp("com.ibrobo.robotbingo");
                    }
                });
                // 显示
                runOnUiThread(() -> normalDialog.create().show());
            }
            // The log-file source is recorded even when the dialog is shown, since the tail thread
            // is already running.
            musbDrivertype = 2;
            mHandler.sendEmptyMessage(READUSBCARD);
        } else {
            musbDrivertype = -1;
            // The ttyUSB10 attempt comes first in this branch; if it opens, the USB scan and the
            // later fallbacks are skipped.
            InitNewCard20200430();
            if (musbDrivertype != -1) {
                return;
            }

            // The loop stops at the first device that matches a branch. A device that matches the
            // RobotCardReader branch while getInstance returns null does not stop it, so later
            // devices are still checked.
            Collection<UsbDevice> deviceCollection = mUsbManager.getDeviceList().values();
            for (UsbDevice device : deviceCollection) {
                Log.d("newcard", "vid,pid=  " + device.getVendorId() + "  " + device.getProductId());
                // This device takes the SerialportControl path; StartHightUsbDriver sets source 0
                // only when its port opens.
                if (device.getVendorId() == 1228 && device.getProductId() == 26636) {
                    StartHightUsbDriver();
                    break;
                } else if (device.getVendorId() == 1534) {
                    try {
                        //新读卡器
                        if (RobotCardReader.getInstance() != null) {
                            Log.i("card", "新读卡器初始化进行中！");
                            RobotCardReader.getInstance().init();
                            RobotCardReader.getInstance().registerCallback(callback);
                            // Source 3 is set only after init and registerCallback return without
                            // throwing; an exception resets it to -1 below.
                            musbDrivertype = 3;
                            break;
                        }
                    } catch (Exception e) {
                        musbDrivertype = -1;
                        e.printStackTrace();
                        Log.e("card", "新读卡器初始化错误");
                    }
                } else if (device.getVendorId() == 6790) {
                    // The source is set before the driver starts so that readThread, started from
                    // OpenUsbDevice, takes the CH34x branch.
                    musbDrivertype = 1;
                    StartLowUsbDriver();
                    SetLowUsbhasPermission();
                    mHandler.sendEmptyMessage(READUSBCARD);
                    break;
                }
            }
        }

        // Reached from both branches, though after the log-file branch musbDrivertype is already
        // 2, so these serial fallbacks run only when the USB scan found nothing usable.
        if (musbDrivertype == -1) {
            InitNewCard20190409();
            if (musbDrivertype == -1) {
                InitNewCard20190708();
            }
        }

        // NFC is tried last and counts as source 3, which also turns on key-event collection in
        // onKeyDown.
        if (musbDrivertype == -1 && NfcUtils.init(this, nfcHandler)) {
            musbDrivertype = 3;
        }

        if (musbDrivertype == -1) {
            ShowMessage("读卡器连接失败，请检查读卡设备！");
        }
    }

    //获得读卡器权限
    void SetLowUsbhasPermission() {
        // Find all available drivers from attached devices.
        UsbManager manager = mUsbManager;
        // Collects every port of every detected driver and uses only the device of the first port.
        // If no port is found, nothing happens.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        List<UsbSerialPort> listports = new ArrayList<>();
        for (UsbSerialDriver dr : availableDrivers) {
            listports.addAll(dr.getPorts());
        }
        if (listports.size() > 0) {
            usbdevicelow = listports.get(0).getDriver().getDevice();
            // Without permission, the receiver is registered and a dialog is shown. The permission
            // request is sent only when the dialog button is pressed, and its answer reaches
            // MyPermissionReceiver.
            if (!mUsbManager.hasPermission(usbdevicelow)) {
                pi = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        "com.android.example.USB_PERMISSION"), 0);
                registerReceiver(new MyPermissionReceiver(), new IntentFilter(
                        "com.android.example.USB_PERMISSION"));
                runOnUiThread(() -> new AlertDialog.Builder(mContext)
                        .setTitle("获得读卡器操作权限！\r\n")
                        .setMessage("关闭后选默认，点确定重启程序")
                        .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                mUsbManager.requestPermission(usbdevicelow, pi);
                            }
                        }).show());
            } else {
                // With permission already held, the CH34x driver is started unless a device is
                // already open.
                MyApp.devicepermissions = "no";
                if (!isOpen) {
                    StartLowUsbDriver();
                }
            }
        }
    }


    /**
     * A denied permission ends the process; a granted one marks the app state as "reopen" and
     * restarts the activity so detection runs again with access.
     */
    private class MyPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.example.USB_PERMISSION")) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (!granted) {
                    System.exit(0);
                } else {
                    MyApp.devicepermissions = "reopen";
                    restart();
                }
            }
        }
    }

    /**
     * 读取读卡器数据并判断是否为BINGO机器人
     */
    boolean ReadCardBingo() {
        // Opening the log with FileOutputStream overwrites its contents with "waitread:", so only
        // lines written after this point are read. The reader then opens the same file from its
        // start.
        try {
            m_cardlog = new File(cardpath);
            if (m_cardlog.exists()) {
                Log.i("file", "weeeeeeeeee");
                mcardfos = new FileOutputStream(m_cardlog);
                mcardfos.write("waitread:".getBytes());
                mcardfos.close();
                mcardfis = new FileInputStream(m_cardlog);
                m_cardreadbuff = new BufferedReader(new InputStreamReader(mcardfis));
                ReadCardLog();
                return true;
            }
        } catch (Exception e) {
            Log.e("file", "=====" + e.toString());
        }
        return false;
    }

    /**
     * 开线程读取数据
     */
    void ReadCardLog() {
        // Tails the card log: readLine returns null at end of file, and the loop keeps polling
        // every 10 ms to pick up lines written later. It ends only when isstopusbthread becomes
        // true, then closes the reader.
        new Thread() {
            public void run() {
                String str = null;
                while (true) {
                    try {
                        if (!MainActivity.this.isstopusbthread) {
                            str = m_cardreadbuff.readLine();
                            if (str != null && str.length() > 0) {
                                // Takes the last 16 characters and splits on ':', so
                                // "...打卡数据:12345678" yields a marker part and an ID part. A line
                                // shorter than 16 characters makes substring throw, which the
                                // catch below logs before the loop continues.
                                String[] strs = str.substring(str.length() - 16, str.length()).split(":");
                                if (strs.length >= 2) {
                                    if (strs[0].contains("打卡数据")) {
                                        Log.i("cardid", "cardid===  " + strs[1]);
                                        UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", strs[1]);
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                        sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    m_cardreadbuff.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 判断指定程序是否处于可见状态
     */
    private boolean isAppVisible(Context context, String PackageName) {
        // Returns true when the package is listed in a process with IMPORTANCE_VISIBLE. It always
        // returns false when SDK_INT is 20 or lower. The caller shows its dialog only when this is
        // false.
        boolean isVisible = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On SDK 20 or lower the process list is not queried.
        if (Build.VERSION.SDK_INT > 20) {
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : tasks) {
                // Checked at the top of the next pass, so the result returns as soon as a matching
                // package was found in the previous process.
                if (isVisible) {
                    return isVisible;
                }
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    String[] activeProcess = appProcessInfo.pkgList;
                    for (int i = 0; i < activeProcess.length; i++) {
                        if (activeProcess[i].equals(PackageName)) {
                            isVisible = true;
                            break;
                        }
                    }
                }
            }
        }

        return isVisible;
    }

    /**
     * Unity gets one comma-joined string of device ID, brand, model and the source number, e.g.
     * "id,brand,model,1".
     */
    public void GetDeviceInfo() {
        try {
            UnityPlayer.UnitySendMessage("ReadCardJAR", "SetDeviceInfo_jar", g_deviceId + "," + g_brand + "," + g_model + "," + musbDrivertype);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles an image-picker result with request code 1: it resolves the content Uri to a
        // file path through the DATA column and passes that path to Unity.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(uri, filePathColumns, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                String imagePath = c.getString(columnIndex);
                Log.e("path", "123=" + imagePath);
                c.close();
                UnityPlayer.UnitySendMessage("NetMessageJAR", "GetSystemImagePath_jar", imagePath);
            } catch (Exception e) {
                Log.e("GetPhoto", e.toString());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //重启程序
    public void restart() {
        // Relaunches this app's launch activity and then kills the current process, so the new
        // instance starts with fresh static state.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    //检测网络状态
    void CheckNetLink() {
        try {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception ex) {

        }
        // Unity is told there is no link only when the connectivity service cannot be obtained,
        // not when the network is down.
        if (connectivityManager == null) {
            UnityPlayer.UnitySendMessage("Main Camera", "ShowNetLink_jar", "nonetlink");
        }
    }

    /**
     * Positive button exits the process; negative closes the dialog and leaves the app running
     * with no reader.
     */
    void ShowNoCardDialog() {
        /*
         * 通过 AlertDialog.Builder这个类来实例化我们的一个AlertDialog的对象
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("读卡器连接提示");
        builder.setMessage("未检测到读卡器！确定退出，取消继续");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //退出程序
                System.exit(0);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        runOnUiThread(() -> builder.create().show());
    }

    //启动读卡器串口数据
    void StartHightUsbDriver() {
        // usbstate becomes 1 only when initSerialPort01 succeeds, and getSerialNumber opens the
        // reader only in that case.
        usbstate = 0;
        //初始化串口
        try {
            if (controlLinksilliconCardIntface.initSerialPort01(mUsbManager)) {
                musbDrivertype = 0;
                usbstate = 1;
            } else {
                ShowNoCardDialog();
            }
        } catch (IOException e) {
            isopendevice = false;
            ShowNoCardDialog();
        }
        // Sent whether or not init succeeded, so device details still reach Unity; the handler
        // calls getSerialNumber only when source 0 was set.
        mHandler.sendEmptyMessage(READUSBCARD);
    }

    /**
     * The result is taken from isReaderOpen, not from openReader's return value; readThread starts
     * only when the reader reports open.
     */
    public void getSerialNumber() {

        try {
            if (usbstate == 1 && !controlLinksilliconCardIntface.openReader(MainActivity.this, mUsbManager, 9600, 8, 0, 1)) {
                isopendevice = false;
            }
        } catch (IOException e) {

        }
        if (controlLinksilliconCardIntface.isReaderOpen()) {
            isopendevice = true;
            new readThread().start();
        } else {
            isopendevice = false;
        }
    }

    /**
     * Reports the open state to Unity first, then polls every 2 ms until isstopusbthread is set.
     * Source 0 forwards MyApp.testdata once it holds 6 or more characters; source 1 reads up to 64
     * bytes from the CH34x driver.
     */
    private class readThread extends Thread {
        @Override
        public void run() {
            UnityPlayer.UnitySendMessage("ReadCardJAR", "GetUsbDeviceIsOpen_jar", isopendevice + "");
            byte[] buffer = new byte[64];
            int readSize;
            while (!isstopusbthread) {
                //读卡器
                if (musbDrivertype == 0) {
                    if (MyApp.testdata.length() >= 6) {
                        UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", MyApp.testdata);
                        MyApp.testdata = "";
                        recvdata = "";
                    }
                } else if (musbDrivertype == 1) {
                    // Closing the CH34x device sets isOpen to false, which ends this loop for
                    // source 1.
                    if (!isOpen) {
                        break;
                    }
                    readSize = MyApp.driver.ReadData(buffer, 64);
                    if (readSize > 0) {
                        UnityPlayer.UnitySendMessage("ReadCardJAR", "SetCurCardData_jar", toHexString(buffer, readSize));
                    }
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A new driver object replaces MyApp.driver on every call, and OpenUsbDevice then runs with
     * isOpen reset so it opens rather than closes.
     */
    void StartLowUsbDriver() {
        MyApp.driver = new CH34xUARTDriver(
                (UsbManager) getSystemService(Context.USB_SERVICE), this,
                ACTION_USB_PERMISSION);
        if (UsbFeatureSupported()) {// 判断是否支持USB
            if (MyApp.driver == null) {
                isstopusbthread = true;
            }
            isOpen = false;
            OpenUsbDevice();
        } else {
            Log.i("wg", "=dont UsbFeatureSupported");
        }
    }

    boolean UsbFeatureSupported() {
        return MyApp.driver.UsbFeatureSupported();
    }

    /**
     * Fixed line settings: 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control.
     */
    public Boolean SetUsbConfig() {
        baudRate = 9600;
        dataBit = 8;
        stopBit = 1;
        parity = 0;
        flowControl = 0;

        if (MyApp.driver.SetConfig(baudRate, dataBit, stopBit, parity, flowControl))
            return true;
        else {
            ShowMessage("串口设置失败!");
            return false;
        }
    }

    /**
     * Toggles the device: when closed it resumes the USB list, initialises the UART, applies the
     * settings and starts readThread; when open it closes the device.
     */
    public void OpenUsbDevice() {
        if (!isOpen) {
            if (MyApp.driver.ResumeUsbList() == -1) {
                ShowMessage("打开设备失败!");
                MyApp.driver.CloseDevice();
            } else {
                boolean initOk;
                try {
                    initOk = MyApp.driver.UartInit();
                } catch (Exception e) {
                    initOk = false;
                }
                if (!initOk) {
                    ShowMessage("设备初始化失败!打开设备失败!");
                    return;
                }
                SetUsbConfig();//配置串口波特率
                isOpen = true;
                new readThread().start();//开启读线程读取串口接收的数据
            }
        } else {
            MyApp.driver.CloseDevice();
            isOpen = false;
        }
    }

    /**
     * Source 1 is stopped by clearing isOpen so its read loop exits. Source 0 closes the reader
     * and raises the stop flag, and every other source only raises the stop flag.
     */
    public void CloseCardDevice_jar() {
        finishcheckversionstate = 10;
        bchecknewapp = false;

        CloseComPort(ComA);
        if (RobotCardReader.getInstance() != null) {
            RobotCardReader.getInstance().unregisterCallback(callback);
            RobotCardReader.getInstance().destroy();
        }

        if (musbDrivertype == 1) {
            if (MyApp.driver == null) {
                isstopusbthread = true;
                return;
            }
            isOpen = false;
        } else if (musbDrivertype == 0) {
            try {
                controlLinksilliconCardIntface.closeReader(mUsbManager);
                ShowMessage(" 关闭 closeReader");
            } catch (IOException ex) {
                ShowMessage(" 失败 closeReader");
            }
            isstopusbthread = true;
        } else {
            isstopusbthread = true;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, adding 256 to negative
     * bytes. {0x0A, -1} gives "0a ff ".
     */
    private String toHexString(byte[] arg, int length) {
        String result = new String();
        if (arg != null) {
            for (int i = 0; i < length; i++) {
                result = result
                        + (Integer.toHexString(
                        arg[i] < 0 ? arg[i] + 256 : arg[i]).length() == 1 ? "0"
                        + Integer.toHexString(arg[i] < 0 ? arg[i] + 256
                        : arg[i])
                        : Integer.toHexString(arg[i] < 0 ? arg[i] + 256
                        : arg[i])) + " ";
            }
            return result;
        }
        return "";
    }

    void SendDeviceMac() {
        try {
            UnityPlayer.UnitySendMessage("ReadCardJAR", "SetDeviceMac_jar", devicemac + "," + LocalIpAddress);
        } catch (Exception ex) {

        }
    }

    /**
     * Resolves the package's activities and starts the first one in a new task. A missing package
     * is only logged.
     */
    private void RunApp(String packageName) {
        PackageInfo appInfo = null;
        try {
            appInfo = getPackageManager().getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent();
            resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resolveIntent.setPackage(appInfo.packageName);
            List<ResolveInfo> apps = getPackageManager().queryIntentActivities(resolveIntent, 0);

            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String packName = ri.activityInfo.packageName;//包名
                String className = ri.activityInfo.name;//类名

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName(packName, className);

                intent.setComponent(cn);
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // NfcUtils is resumed whenever the activity returns to the foreground.
        NfcUtils.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents delivered to this activity are passed to NfcUtils for card reading.
        NfcUtils.getCard(intent);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    /**
     * Finds the interface bound to the first non-loopback IPv4 address and returns its hardware
     * address as hex. Any failure is printed and leaves the result empty.
     */
    public static String GetLocalMacAddressFromIp() {
        String strMacAddr = "";
        try {
            // 获取IP
            LocalIpAddress = getLocalIpAddress();
            // 根据IP地址获取对应的InetAddress
            InetAddress ip = InetAddress.getByName(LocalIpAddress);
            byte[] b = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
            strMacAddr = byte2hex(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

    /**
     * Each byte becomes two lowercase hex digits with no separator: {0x00, 0x1A} gives "001a".
     */
    public static String byte2hex(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length);
        String sTemp;
        for (int i = 0; i < b.length; i++) {
            sTemp = Integer.toHexString(0xFF & b[i]);
            if (sTemp.length() == 1) {
                sb.append("0");//如果字符串长度为1，则需要在字符串前添加“0”
                sb.append(sTemp);
            } else {
                sb.append(sTemp);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first non-loopback IPv4 address over all interfaces, the exception text on
     * SocketException, or null when none is found.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            return ex.toString();
        }

        return null;
    }

    /**
     * Reads a whole file into memory, returning null when the file is missing or an IO error
     * occurs.
     */
    public static byte[] getBytes(String filePath) {
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            if (file.exists() == false) {
                return null;
            }
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }


    ImageView tempSplashView;
    Toast tempToast;
    public byte[] splashImageData;

    Timer tempSplashTimer;
    /**
     * Shown one per timer tick as toasts while Unity loads.
     */
    String[] hints = {"正在校验资源", "正在读取资源", "正在解压资源", "正在加载游戏", "正在进入游戏"};

    /**
     * The splash is read from the unity_static_splash drawable and decoded into a bitmap. If
     * decoding fails, the resource id is used directly, and an ImageView is laid over the Unity
     * view until OnUnityLoad removes it.
     */
    public void LoadSplash() {
        try {
            int imageId = this.getResources().getIdentifier("unity_static_splash", "drawable", this.getPackageName());
            BitmapDrawable bmp = null;
            try {
                InputStream ins = this.getResources().openRawResource(imageId);
                // available() is used as the full resource length, so the whole image must be
                // readable in this one read.
                splashImageData = new byte[ins.available()];
                ins.read(splashImageData);
                ins.close();
                Bitmap bitmap = BitmapFactory.decodeByteArray(splashImageData, 0, splashImageData.length);
                bmp = new BitmapDrawable(this.getResources(), bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            tempSplashView = new ImageView(this);

            if (bmp != null) {
                tempSplashView.setBackground(bmp);
            } else if (imageId > 0) {
                tempSplashView.setBackgroundResource(imageId);
            }
            mUnityPlayer.addView(tempSplashView);

            tempSplashTimer = new Timer();
            // The first hint shows after 1 s and then one every 2 s. index keeps counting past the
            // 5 hints, so toasts stop but the timer runs until OnUnityLoad cancels it.
            tempSplashTimer.schedule(new TimerTask() {
                int index;

                public void run() {
                    if (index < hints.length) {
                        String hint = hints[index];
                        ShowMessage(hint);
                    }
                    index++;
                }
            }, 1000, 2000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Undoes LoadSplash: removes the overlay on the UI thread and stops the hint timer.
     */
    public void OnUnityLoad() {
        if (tempSplashView != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mUnityPlayer.removeView(tempSplashView);
                }
            });
        }

        if (tempSplashTimer != null) {
            Log.d(this.getClass().getName(), "OnUnityLoad");
            tempSplashTimer.cancel();
        }

        if (tempToast != null) {
            tempToast.cancel();
        }
    }
}
