/*
 * Tests the reader reached through a robot hard-keyboard system service. RobotServices shadows
 * ServiceManager so that the name ROBOT_HARD_KEYBOARD_SERVICE returns one local
 * RobotHardKeyboardService. The product is set to octopus_szy before each test. With vendor 1534
 * attached, the activity should switch to mode 3 and turn key presses into card ids sent to the
 * game. Once closed, or under an unsupported product, delivered keys are expected to return 0.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.KeyEvent;

import com.melvovel.base.service.keyboard.RobotHardKeyboardService;
import com.melvovel.open.card.Callback;
import com.melvovel.open.card.RobotCardReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** The reader behind the robot's hard-keyboard service, vendor 1534, mode 3. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardReaderTest.RobotServices.class)
public class KeyboardReaderTest {
    /**
     * Keys 1, 2, 3, 4 then Enter. Both tests expect this sequence to reach the game as 3412, not
     * 1234.
     */
    private static final int[] CARD_KEYS = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER};

    /** The robot's system services: the keyboard service stand-in beside Robolectric's own. */
    @Implements(ServiceManager.class)
    public static class RobotServices extends ShadowServiceManager {
        /**
         * One static instance answers every lookup, so the test delivers keys to the same object
         * the reader obtained.
         */
        static final RobotHardKeyboardService keyboard = new RobotHardKeyboardService();

        @Implementation
        protected static IBinder getService(String name) {
            // Any other name falls through to Robolectric's own service table.
            return "ROBOT_HARD_KEYBOARD_SERVICE".equals(name) ? keyboard : ShadowServiceManager.getService(name);
        }
    }

    @Before
    public void setUp() {
        Host.setUp("", "", "");
        // The last steps of the first test swap this for "generic" to show the unsupported case.
        ShadowBuild.setProduct("octopus_szy");
    }

    @Test
    public void keysFromTheServiceReachUnityUntilClosed() throws Exception {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(Host.usbDevice(1534, 1), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Polls, while idling the looper, until the probe has picked mode 3 for vendor 1534.
        Host.waitFor(() -> activity.musbDrivertype == 3);

        for (int keyCode : CARD_KEYS) {
            // deliver is expected to return 1 while the reader listens and 0 once it does not, as
            // the checks after closing show. Key-up results are not checked.
            assertEquals(1, RobotServices.keyboard.deliver(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
            RobotServices.keyboard.deliver(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(3412)");

        // This extra callback removes itself on its first read. The test then checks that
        // unregistering inside onInfoRead still lets the next id reach the game.
        RobotCardReader.getInstance().registerCallback(new Callback() {
            @Override
            public void onInfoRead(String info) {
                RobotCardReader.getInstance().unregisterCallback(this);
            }
        });
        // Only key-downs are sent: two ids, 1 and then 5, are read, and the wait is for the
        // second.
        for (int keyCode : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER}) {
            RobotServices.keyboard.deliver(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(5)");

        activity.CloseCardDevice_jar();
        assertEquals(0, RobotServices.keyboard.deliver(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));

        ShadowBuild.setProduct("generic");
        // Re-running init under the generic product is expected to log that reading is unsupported
        // and to leave keys undelivered.
        RobotCardReader.getInstance().init();
        assertTrue(Host.logged("RobotCardReader", "not support read card info, ignore init."));
        assertEquals(0, RobotServices.keyboard.deliver(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
    }

    @Test
    public void keysPressedOnTheActivityReachUnityInMode3() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // With no reader device attached, the probe is expected to fail first. The mode is then
        // forced to 3, so keys dispatched to the activity itself are decoded.
        Host.waitFor(() -> ShadowToast.showedToast("读卡器连接失败，请检查读卡设备！"));
        activity.musbDrivertype = 3;
        for (int keyCode : CARD_KEYS) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(3412)");
    }
}
