/*
 * Working replacement for the CH34x chip maker's USB-serial driver library, which the registries
 * here do not serve. Written from this program's calls alone, over Android's USB host API through
 * the project's own USB-serial layer (com.lanritor.driver). A thread reads the chip's bulk-in
 * endpoint, and ReadData hands out what it has read once the line has been quiet for QUIET_MS, so
 * the bytes of one card come in one chunk.
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import com.lanritor.driver.UsbSerialDriver;
import com.lanritor.driver.UsbSerialPort;
import com.lanritor.driver.UsbSerialProber;

import java.io.ByteArrayOutputStream;

public class CH34xUARTDriver {
    private static final long QUIET_MS = 50;

    private final UsbManager usbManager;
    private final Context context;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private long lastReceived;
    private UsbSerialPort port;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
    }

    public boolean UsbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Opens the first attached device of vendor 6790: 0, or -1 when there is none or it can't be
     * opened.
     */
    public int ResumeUsbList() {
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            if (driver.getDevice().getVendorId() == 6790) {
                UsbSerialPort usbPort = driver.getPorts().get(0);
                if (!usbPort.open(usbManager)) {
                    return -1;
                }
                port = usbPort;
                return 0;
            }
        }
        return -1;
    }

    /**
     * Claims the chip's interface and starts reading it.
     */
    public boolean UartInit() {
        if (port == null || !port.claim()) {
            return false;
        }
        final UsbSerialPort readPort = port;
        new Thread(() -> {
            byte[] one = new byte[1];
            while (readPort.read(one) == 1) {
                synchronized (received) {
                    received.write(one[0]);
                    lastReceived = System.nanoTime();
                }
            }
        }).start();
        return true;
    }

    /**
     * Stop bits 1 or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space; flow control 0 none, 1 on.
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        if (port == null || baudRate < 1 || dataBit < 5 || dataBit > 8 || stopBit < 1 || stopBit > 2
                || parity < 0 || parity > 4 || flowControl < 0 || flowControl > 1) {
            return false;
        }
        return port.setParameters(baudRate, dataBit, stopBit, parity);
    }

    /**
     * The bytes read into data, at most length of them; 0 when none are waiting.
     */
    public int ReadData(byte[] data, int length) {
        synchronized (received) {
            if (received.size() == 0 || System.nanoTime() - lastReceived < QUIET_MS * 1000000) {
                return 0;
            }
            byte[] bytes = received.toByteArray();
            int count = Math.min(length, bytes.length);
            System.arraycopy(bytes, 0, data, 0, count);
            received.reset();
            received.write(bytes, count, bytes.length - count);
            return count;
        }
    }

    public void CloseDevice() {
        if (port != null) {
            port.close();
        }
    }
}
