/*
 * Tests the NFC path. With NFC hardware and the feature present but no other reader, the activity
 * should settle on mode 3. When the adapter is on, a tech-discovered intent carrying a tag sends
 * the tag id to the game as upper-case hex. When it is off, a dialog offers the NFC settings
 * screen. NfcUtils.readNFCFromTag is checked on its own for NDEF payloads.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The NFC reader, mode 3 when no other reader answers, and NDEF text. */
@RunWith(RobolectricTestRunner.class)
public class NfcReaderTest {

    @Before
    public void setUp() {
        Host.setUp("", "", "");
        // Sets both the adapter's hardware flag and the system feature, so NFC appears present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void tagIdReachesUnityInUpperCaseHex() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // Both the mode and the toast confirming NFC is on must appear before the activity is
        // resumed.
        Host.waitFor(() -> activity.musbDrivertype == 3 && ShadowToast.showedToast("NFC功能已打开!"));
        controller.start().resume();
        // Resuming is expected to enable foreground dispatch for this activity, which the adapter
        // shadow records.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());

        // The tag id bytes 04 A2 3B 1C are expected at the game as 04A23B1C: two upper-case digits
        // per byte, with no separators.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x3B, 0x1C}, new int[]{1}, new Bundle[]{new Bundle()}, 0);
        // Delivered as a new intent to the running activity, not as a fresh launch.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Host.waitForUnity("ReadCardJAR.SetCurCardData_jar(04A23B1C)");
    }

    @Test
    public void nfcOffOffersItsSettingsAndNoReaderIsFound() {
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // With NFC off and no other reader, the connection-failed toast is expected before the
        // dialog is checked.
        Host.waitFor(() -> ShadowToast.showedToast("读卡器连接失败，请检查读卡设备！"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否跳转到设置页面打开NFC功能", shadowOf(dialog).getMessage().toString());
        // The positive button should open the system NFC settings. The start is polled because it
        // may not be recorded at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && Settings.ACTION_NFC_SETTINGS.equals(started.getAction());
        });
    }

    @Test
    public void readNfcFromTagGivesTheFirstRecordsPayload() throws Exception {
        // The message holds two records, and only the first payload is expected back. It is
        // decoded as UTF-8, so the Chinese character survives.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", "卡1".getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createMime("text/plain", "second".getBytes(StandardCharsets.UTF_8)));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        assertEquals("卡1", NfcUtils.readNFCFromTag(intent));
        // An NDEF intent without the messages extra is expected to give an empty string, not null.
        assertEquals("", NfcUtils.readNFCFromTag(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
    }
}
