package com.cysarix.action.happy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start: runs the app under Robolectric, its Android host here, as Android launches it, for
 * -Dstart.seconds (30 by default), printing its log and each toast as they come. Run only by its
 * own command: mvn -q test -Dtest=AppStart -Dstart.seconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        com.zy.run.MainActivity launcher = Robolectric.buildActivity(com.zy.run.MainActivity.class).create().get();
        Intent intent;
        do {
            intent = shadowOf(launcher).getNextStartedActivity();
        } while (intent.getComponent() == null);
        System.out.println("Started " + intent.getComponent().getClassName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();

        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 30);
        int printed = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; printed < toasts.size(); printed++) {
                System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(printed)), "text"));
            }
            Thread.sleep(20);
        }
        app.pause().stop().destroy();
    }
}
