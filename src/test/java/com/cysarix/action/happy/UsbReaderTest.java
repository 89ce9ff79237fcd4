/*
 * Runs the USB reader with vendor 1228 and product 26636 through Robolectric's USB shadows. With
 * permission granted, the activity opens the device, reports the device as open and sends the MAC
 * and IP to Unity. Reply frames written into the connection then either reach Unity as a hex card
 * id or are logged as errors. CloseCardDevice_jar closes the connection. Without permission,
 * nothing is opened.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The USB card reader 1228/26636, mode 0. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class UsbReaderTest {
    /**
     * Header 55 55, command 0x20 at [3], length 0x0005 at [4..5], status 0 at [6], then card bytes
     * A1 B2 C3 04 giving the id A1B2C304, then a trailing byte.
     */
    private static final byte[] CARD = {0x55, 0x55, 0x00, 0x20, 0x00, 0x05, 0x00, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0x04, 0x00};
    /**
     * Status 0x01 at [6] marks a failed read, so this frame is logged and not sent.
     */
    private static final byte[] NO_CARD = {0x55, 0x55, 0x00, 0x20, 0x00, 0x01, 0x01, 0x00};

    private UsbManager usbManager;

    @Before
    public void setUp() {
        Host.setUp("", "", "");
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void cardFramesReachUnityAndErrorFramesAreLogged() {
        // The second argument grants permission for the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(Host.usbDevice(1228, 26636), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Host.waitForUnity("ReadCardJAR.GetUsbDeviceIsOpen_jar(true)");
        assertEquals("0", Host.probedMode());
        assertTrue(Host.unity().contains("ReadCardJAR.SetDeviceMac_jar(" + MainActivity.devicemac + "," + MainActivity.LocalIpAddress + ")"));
        // The test reaches the opened connection through Host.opened.
        ShadowUsbDeviceConnection connection = shadowOf(Host.opened.get(0));

        connection.writeIncomingData(NO_CARD);
        Host.waitFor(() -> Host.logged("SerialportControl", "#↑读卡器未感应到卡，或数据出错"));
        connection.writeIncomingData(CARD);
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(A1B2C304)");
        assertEquals(1, Host.cardsSent());

        activity.CloseCardDevice_jar();
        Host.waitFor(() -> ShadowToast.showedToast(" 关闭 closeReader"));
        // Writing after the close throws, which shows the connection was closed and not just left
        // idle.
        assertThrows(IllegalStateException.class, () -> connection.writeIncomingData(CARD));
    }

    @Test
    public void withoutPermissionNothingIsOpenedOrRead() {
        // The device is attached without permission: mode 0 is still probed, but no connection is
        // opened.
        shadowOf(usbManager).addOrUpdateUsbDevice(Host.usbDevice(1228, 26636), false);
        Robolectric.buildActivity(MainActivity.class).create();

        assertEquals("0", Host.probedMode());
        assertTrue(Host.opened.isEmpty());
        assertFalse(Host.unity().stream().anyMatch(m -> m.startsWith("ReadCardJAR.GetUsbDeviceIsOpen_jar")));
    }
}
