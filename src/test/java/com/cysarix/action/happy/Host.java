package com.cysarix.action.happy;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's side of the tests: what reached the game, the serial ports and USB devices the app
 * finds, and waiting on the app's own threads while the main looper runs.
 */
@Implements(UsbManager.class)
public class Host extends ShadowUsbManager {
    static final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();
    static final List<UsbDevice> permissionAsked = new CopyOnWriteArrayList<>();

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        opened.add(connection);
        return connection;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionAsked.add(device);
    }

    /** The messages that reached the game, as gameObject.method(message). */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** How many card ids reached the game. */
    static long cardsSent() {
        return unity().stream().filter(m -> m.startsWith("ReadCardJAR.SetCurCardData_jar")).count();
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the game got " + unity());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForUnity(String message) {
        waitFor(() -> unity().contains(message));
    }

    /** Waits until the probe has reported the device info, and returns its reader mode. */
    static String probedMode() {
        waitFor(() -> unity().stream().anyMatch(m -> m.startsWith("ReadCardJAR.SetDeviceInfo_jar(")));
        String info = unity().stream().filter(m -> m.startsWith("ReadCardJAR.SetDeviceInfo_jar(")).findFirst().get();
        return info.substring(info.lastIndexOf(',') + 1, info.length() - 1);
    }

    /** Starts a test with no USB device opened, and the three serial ports the probe tries at the given files, "" for none. */
    static void setUp(String ttyUSB10, String ttyS2, String ttyUSB2) {
        opened.clear();
        permissionAsked.clear();
        System.setProperty("serialport./dev/ttyUSB10", ttyUSB10.isEmpty() ? "/nonexistent/ttyUSB10" : ttyUSB10);
        System.setProperty("serialport./dev/ttyS2", ttyS2.isEmpty() ? "/nonexistent/ttyS2" : ttyS2);
        System.setProperty("serialport./dev/ttyUSB2", ttyUSB2.isEmpty() ? "/nonexistent/ttyUSB2" : ttyUSB2);
    }

    /** A USB device with one interface of a bulk-in and a bulk-out endpoint. */
    static UsbDevice usbDevice(int vendorId, int productId) {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }
}
