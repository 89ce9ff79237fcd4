/*
 * Tests the log-file reader mode. The activity is pointed at a temporary log through its cardpath
 * field. It should then report mode 2, leave only "waitread:" in the log and show a start prompt.
 * After that it should forward each card line's id to the game, and stop forwarding after
 * CloseCardDevice_jar.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Bingo robot's card log, mode 2. */
@RunWith(RobolectricTestRunner.class)
public class BingoReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens in append mode, so each call adds to what the activity left in the file instead of
     * replacing it.
     */
    private static void append(File log, String lines) throws Exception {
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void idsAppendedToTheLogReachUnityUntilClosed() throws Exception {
        File log = folder.newFile("serialCard.log");
        append(log, "old\n");
        Host.setUp("", "", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before create() runs, so startup already uses the temporary log.
        ReflectionHelpers.setField(controller.get(), "cardpath", log.getPath());
        MainActivity activity = controller.create().get();
        assertEquals("2", Host.probedMode());
        assertEquals("waitread:", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("读卡程序启动", shadowOf(prompt).getTitle().toString());

        // Only the line with the timestamp and card data is expected to reach the game. The blank
        // and "short" lines must be skipped, which the final count of one confirms.
        append(log, "\nshort\n2024-05-06 07:08:09 打卡数据:0012345678\n");
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(0012345678)");

        activity.CloseCardDevice_jar();
        // The pause lets reading stop before the next line is appended. The later sleep gives a
        // late delivery time to show up, so the count check means something.
        Thread.sleep(100);
        append(log, "2024-05-06 07:08:10 打卡数据:0087654321\n");
        Thread.sleep(300);
        assertEquals(1, Host.cardsSent());
    }
}
