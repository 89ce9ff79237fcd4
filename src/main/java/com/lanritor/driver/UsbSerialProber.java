package com.lanritor.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB-serial devices that this program knows: the card reader 1228/26636 and
 * the CH34x chips of vendor 6790.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if ((device.getVendorId() == 1228 && device.getProductId() == 26636) || device.getVendorId() == 6790) {
                drivers.add(new UsbSerialDriver(device));
            }
        }
        return drivers;
    }
}
