package com.lanritor.inter;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Control of the USB card reader: find it, open it with its line parameters, and close it.
 */
public interface ControlLinksilliconCardIntface {
    boolean initSerialPort01(UsbManager usbManager) throws IOException;

    boolean openReader(Context context, UsbManager usbManager, int baudRate, int dataBits, int parity, int stopBits) throws IOException;

    boolean isReaderOpen();

    void closeReader(UsbManager usbManager) throws IOException;
}
