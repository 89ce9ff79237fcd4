package com.lanritor.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * The serial port of a USB-serial device, over Android's USB host API: it opens the device,
 * claims the interface that holds the bulk-in endpoint, sets the line with a CDC SET_LINE_CODING
 * control transfer and reads through a UsbRequest on that endpoint.
 */
public class UsbSerialPort {
    private static final int TIMEOUT = 1000;

    private final UsbSerialDriver driver;
    private volatile UsbDeviceConnection connection;
    private volatile UsbRequest request;
    private volatile Thread reader;
    private UsbInterface dataInterface;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    /**
     * Opens the device; false without permission or when it can't be opened.
     */
    public boolean open(UsbManager usbManager) {
        UsbDevice device = driver.getDevice();
        if (!usbManager.hasPermission(device)) {
            return false;
        }
        connection = usbManager.openDevice(device);
        return connection != null;
    }

    /**
     * Claims the interface that has a bulk-in endpoint and sets up the read request on it; false
     * when there is none or it can't be claimed.
     */
    public boolean claim() {
        UsbDevice device = driver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN
                        && connection.claimInterface(usbInterface, true)) {
                    dataInterface = usbInterface;
                    UsbRequest usbRequest = new UsbRequest();
                    if (!usbRequest.initialize(connection, endpoint)) {
                        return false;
                    }
                    request = usbRequest;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stop bits 1 or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        return connection.controlTransfer(0x21, 0x20, 0, dataInterface.getId(), lineCoding, lineCoding.length, TIMEOUT) >= 0;
    }

    /**
     * Waits until dest is filled from the bulk-in endpoint and returns the count read, or -1 once
     * the port is closed.
     */
    public int read(byte[] dest) {
        UsbDeviceConnection usbConnection = connection;
        UsbRequest usbRequest = request;
        if (usbConnection == null || usbRequest == null) {
            return -1;
        }
        reader = Thread.currentThread();
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!usbRequest.queue(buffer) || usbConnection.requestWait() != usbRequest) {
            return -1;
        }
        return buffer.position();
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Ends a waiting read and closes the device.
     */
    public void close() {
        UsbDeviceConnection usbConnection = connection;
        if (usbConnection == null) {
            return;
        }
        connection = null;
        if (reader != null) {
            reader.interrupt();
        }
        if (request != null) {
            request.close();
            request = null;
        }
        if (dataInterface != null) {
            usbConnection.releaseInterface(dataInterface);
        }
        usbConnection.close();
    }
}
