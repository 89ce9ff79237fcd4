/*
 * Tests MainActivity's static helpers and its image-pick result. A small ContentProvider
 * registered under the MediaStore authority answers path queries. This lets onActivityResult turn
 * a content URI into a file path, which should go to the game only for request code 1 with
 * RESULT_OK. Other tests cover reading a whole file into bytes, null for a missing file, lowercase
 * hex of bytes, and the local IPv4 and MAC lookups.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

/** The picked image path and the file and network helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The host's media provider, with one image. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Builds one row per query, using whatever projection the caller asked for. Its single
            // value fills the first column, so the caller must request exactly one column, because
            // addRow throws when the lengths differ. Example: a URI ending in 42 gives
            // /sdcard/DCIM/42.jpg.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void pickedImagePathReachesUnity() {
        // Registered before the activity is built, so its queries reach this provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Host.setUp("", "", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");

        // Request code 2 and a cancelled code 1 must both be ignored. Only the third call may
        // produce a message, and the count of one checks this.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(image));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(image));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, Host.unity().stream().filter(m -> m.startsWith("NetMessageJAR.")).count());
        Host.waitForUnity("NetMessageJAR.GetSystemImagePath_jar(/sdcard/DCIM/42.jpg)");
    }

    @Test
    public void getBytesReadsAFileOrGivesNull() throws Exception {
        File file = folder.newFile("card.bin");
        // The file is 2500 bytes with a nonzero last byte, so equality proves reading reaches the
        // very end.
        byte[] bytes = new byte[2500];
        bytes[2499] = 7;
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, MainActivity.getBytes(file.getPath()));
        assertNull(MainActivity.getBytes(file.getPath() + ".missing"));
    }

    @Test
    public void addressesAreTheFirstIPv4AndItsHardwareAddress() throws Exception {
        // Each byte becomes two lowercase hex digits, keeping the leading zero: 0x00 to 00, 0x1A
        // to 1a, 0xFF to ff.
        assertEquals("001aff", MainActivity.byte2hex(new byte[]{0x00, 0x1A, (byte) 0xFF}));
        String ip = MainActivity.getLocalIpAddress();
        String mac = MainActivity.GetLocalMacAddressFromIp();
        // getLocalIpAddress is expected to also store its result in the static LocalIpAddress.
        assertEquals(ip, MainActivity.LocalIpAddress);
        // A host without a usable IPv4 address gives null, so the address checks run only when one
        // is found.
        if (ip != null) {
            InetAddress address = InetAddress.getByName(ip);
            assertFalse(address.isLoopbackAddress());
            assertEquals(4, address.getAddress().length);
            // The MAC is expected as lowercase hex pairs. The pattern also accepts an empty
            // string.
            assertTrue(mac.matches("([0-9a-f]{2})*"));
        }
    }
}
