/*
 * Drives the serial card readers by appending card bytes to temporary files given as port paths,
 * then waiting for what the activity sends to Unity or logs. Passing the file in the first
 * argument of Host.setUp is expected to probe mode 6, and passing it in the second argument mode
 * 4. The test screen is given its file directly through InitReadSerialPort. Each test writes only
 * after creation, so the reading thread is already watching the file.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The serial port readers, modes 6, 4 and 5, and the serial test screen. */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    /**
     * Four bytes read as 0A1B2C3D in order, or 3D2C1B0A when reversed.
     */
    private static final byte[] CARD = {0x0A, 0x1B, 0x2C, 0x3D};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens in append mode, so each write lands after the bytes already read; the reading side
     * sleeps at end of file and picks up the new bytes on its next read.
     */
    private static void write(File port, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(port, true)) {
            out.write(bytes);
        }
    }

    @Test
    public void ttyUSB10SendsTheIdAsReceivedUntilDestroyed() throws Exception {
        File port = folder.newFile("ttyUSB10");
        Host.setUp(port.getPath(), "", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("6", Host.probedMode());

        write(port, CARD);
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(0A1B2C3D)");

        // After destroy, a second card is written, and the test waits half a second and runs
        // pending main-thread tasks; a count still at one shows reading stopped with the activity.
        controller.destroy();
        write(port, CARD);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.cardsSent());
    }

    @Test
    public void ttyS2AfterTheUsbScanReversesTheByteOrder() throws Exception {
        File port = folder.newFile("ttyS2");
        Host.setUp("", port.getPath(), "");
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("4", Host.probedMode());

        write(port, CARD);
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(3D2C1B0A)");

        // A three-byte chunk is logged as six hex characters (two per byte, no spaces), so the
        // wait proves it arrived.
        write(port, new byte[]{0x0A, 0x1B, 0x2C});
        Host.waitFor(() -> Host.logged("wg", "===1111===0A1B2C==len=6"));
        // The test checks only that the sent count reaches two, not what was sent.
        write(port, new byte[]{0x0A, 0x1B, 0x2C});
        Host.waitFor(() -> Host.cardsSent() == 2);
        // A full four-byte chunk after the short ones still gives the reversed id as the last
        // message to Unity.
        write(port, CARD);
        Host.waitFor(() -> Host.cardsSent() == 3);
        assertEquals("ReadCardJAR.SetCurCardData_jar(3D2C1B0A)", Host.unity().get(Host.unity().size() - 1));
    }

    @Test
    public void testScreenLogsEachChunkAsHex() throws Exception {
        File port = folder.newFile("ttyS9");
        ActivityController<TestReadSerialPort> controller = Robolectric.buildActivity(TestReadSerialPort.class).create();
        TestReadSerialPort screen = controller.get();
        screen.InitReadSerialPort(port.getPath());

        write(port, CARD);
        // The screen logs "0A 1B 2C 3D ", which is 12 characters: three per byte, counting the
        // trailing space.
        Host.waitFor(() -> Host.logged("wg", "===1111===0A 1B 2C 3D ==len=12"));

        controller.destroy();
        // After destroy, the screen's DispQueue thread must end.
        Host.waitFor(() -> !((Thread) screen.DispQueue).isAlive());
    }
}
