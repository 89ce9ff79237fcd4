package com.lanritor.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lanritor.MyApp;
import com.lanritor.driver.UsbSerialDriver;
import com.lanritor.driver.UsbSerialPort;
import com.lanritor.driver.UsbSerialProber;
import com.lanritor.inter.ControlLinksilliconCardIntface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The USB card reader 1228/26636. Its reply frames start 0x55 0x55, carry the command at [3], a
 * big-endian data length at [4..5] and that many data bytes from [6], the status first, then one
 * check byte. The data after the status of an accepted frame is the card id, which goes into
 * MyApp.testdata as upper-case hex.
 */
public class SerialportControl implements ControlLinksilliconCardIntface {
    private static final String TAG = "SerialportControl";

    private UsbSerialPort port;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Override
    public boolean initSerialPort01(UsbManager usbManager) {
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            UsbDevice device = driver.getDevice();
            if (device.getVendorId() == 1228 && device.getProductId() == 26636) {
                port = driver.getPorts().get(0);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean openReader(Context context, UsbManager usbManager, int baudRate, int dataBits, int parity, int stopBits) {
        if (port == null || !port.open(usbManager)) {
            return false;
        }
        if (!port.claim() || !port.setParameters(baudRate, dataBits, stopBits, parity)) {
            port.close();
            return false;
        }
        final UsbSerialPort readPort = port;
        new Thread(() -> {
            byte[] one = new byte[1];
            while (readPort.read(one) == 1) {
                onBytes(one);
            }
        }).start();
        return true;
    }

    @Override
    public boolean isReaderOpen() {
        return port != null && port.isOpen();
    }

    @Override
    public void closeReader(UsbManager usbManager) {
        if (port != null) {
            port.close();
        }
    }

    /**
     * Adds the bytes read to those waiting, and hands on each whole frame among them.
     */
    private void onBytes(byte[] data) {
        pending.write(data, 0, data.length);
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (bytes.length - start >= 6) {
            if (bytes[start] != (byte) 0x55 || bytes[start + 1] != (byte) 0x55) {
                start++;
                continue;
            }
            int total = 7 + ((bytes[start + 4] & 0xFF) << 8 | (bytes[start + 5] & 0xFF));
            if (bytes.length - start < total) {
                break;
            }
            onFrame(Arrays.copyOfRange(bytes, start, start + total));
            start += total;
        }
        pending.reset();
        pending.write(bytes, start, bytes.length - start);
    }

    private void onFrame(byte[] frame) {
        if (CheckResponeData.isOk(frame)) {
            StringBuilder id = new StringBuilder();
            for (int i = 7; i < frame.length - 1; i++) {
                id.append(String.format("%02X", frame[i] & 0xFF));
            }
            MyApp.testdata = id.toString();
        } else {
            Log.e(TAG, CheckResponeData.getErrorInfo(frame, frame[3] & 0xFF, "中文"));
        }
    }
}
