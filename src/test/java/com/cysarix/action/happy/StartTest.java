/*
 * Checks start-up along two paths. The first is the launcher in com.zy.run, which requests
 * permissions and starts the Unity-hosting MainActivity in a new task unless no activity carries
 * the marking meta-data. The second is MainActivity itself, which puts a splash image inside the
 * UnityPlayer and shows reader-failure and resource-check toasts. Once OnUnityLoad is called, it
 * removes the splash and stops showing hints.
 */
package com.cysarix.action.happy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherAsksThePermissionsAndStartsTheUnityActivity() {
        com.zy.run.MainActivity launcher = Robolectric.buildActivity(com.zy.run.MainActivity.class).create().get();

        // assertArrayEquals compares element by element, so the request must list these three
        // permissions in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.NFC,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags, so other flags may be set alongside FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launcherWithNoMarkedActivityStartsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the meta-data of every activity in the package, so the launcher can find no
        // activity marked as the Unity one.
        for (ActivityInfo info : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).activities) {
            info.metaData = null;
        }
        com.zy.run.MainActivity launcher = Robolectric.buildActivity(com.zy.run.MainActivity.class).create().get();

        assertTrue(Host.logged("Unity", "Unity Type Not Found"));
        Intent started;
        // Drains every started intent; any intent started must name no component, so no activity
        // class was targeted.
        while ((started = shadowOf(launcher).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void appStartShowsTheSplashAndHintsUntilUnityLoads() throws Exception {
        Host.setUp("", "", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ImageView splash = activity.tempSplashView;
        assertTrue(splash.getParent() instanceof UnityPlayer);
        assertTrue(splash.getBackground() != null);

        // With all three Host.setUp arguments empty, no reader connects: the failure toast appears
        // and musbDrivertype stays -1.
        Host.waitFor(() -> ShadowToast.showedToast("读卡器连接失败，请检查读卡设备！"));
        assertEquals(-1, activity.musbDrivertype);
        Host.waitFor(() -> ShadowToast.showedToast("正在校验资源"));

        activity.OnUnityLoad();
        // Once the splash is detached, the toast count is taken, and 2.5 seconds later it must be
        // unchanged.
        Host.waitFor(() -> splash.getParent() == null);
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowToast.shownToastCount();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
