/*
 * Tests the CH34x USB reader path, with Host shadowing UsbManager. With permission, the activity
 * should report mode 1 and open the device. It should then forward each chunk read as lowercase
 * hex, with a space after every byte, until it is closed. Without permission, it should ask
 * through a dialog. On the granted broadcast it should kill the process and relaunch
 * com.zy.run.MainActivity.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The CH34x USB reader, vendor 6790, mode 1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class Ch34xReaderTest {
    private UsbManager usbManager;
    /**
     * Vendor 6790 passes the CH34x vendor check in UsbSerialProber, which does not look at the
     * product id.
     */
    private final UsbDevice device = Host.usbDevice(6790, 29987);

    @Before
    public void setUp() {
        Host.setUp("", "", "");
        // Marks the device as a USB host before the activity probes for readers.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void bytesReadReachUnityAsHexUntilClosed() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("1", Host.probedMode());

        // The last connection Host recorded is the one the activity opened most recently. Its
        // shadow feeds bytes to the bulk-in reads.
        ShadowUsbDeviceConnection connection = shadowOf(Host.opened.get(Host.opened.size() - 1));
        // Bytes 0x0A and 0xFF are expected to arrive as "0a ff ": two lowercase digits and a space
        // for each byte.
        connection.writeIncomingData(new byte[]{0x0A, (byte) 0xFF});
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(0a ff )");

        activity.CloseCardDevice_jar();
        Thread.sleep(100);
        // Data written after close must not reach the game. The long sleep and the looper idle
        // give any stray delivery time to land before the count is checked.
        connection.writeIncomingData(new byte[]{0x01});
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.cardsSent());
    }

    @Test
    public void withoutPermissionTheDialogAsksAndAGrantRestartsTheApp() {
        // False means the device is present but permission is not granted, so nothing may be
        // opened.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("1", Host.probedMode());
        assertTrue(Host.opened.isEmpty());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("获得读卡器操作权限！\r\n", shadowOf(dialog).getTitle().toString());
        // The negative button is the one expected to request permission. Host records the request
        // instead of showing a system prompt.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> Host.permissionAsked.contains(device));

        // This is the broadcast the activity is expected to receive after its request, carrying
        // the grant flag set to true.
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(com.zy.run.MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
