/*
 * Tests for AcwfUnsupportActivity, which shows a dialog naming an installed app and asks the
 * activity manager to kill it. ShadowKillRecorder replaces ActivityManagerNative.getDefault, so
 * each killApplication call lands in a static list instead of reaching a system service. setUp
 * installs the package under uid 1010123, and the kill is expected with 10123 and user 10, which
 * fits Android's per-user uid range of 100000: 1010123 / 100000 = 10 and 1010123 % 100000 = 10123.
 */
package com.mediatek.acwf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.IActivityManager;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AcwfUnsupportActivityTest.ShadowKillRecorder.class)
public class AcwfUnsupportActivityTest {

    /** An activity manager that records the kills it is asked for. */
    @Implements(ActivityManagerNative.class)
    public static class ShadowKillRecorder {
        /**
         * Static, so it collects kills from every proxy handed out and must be cleared before each
         * test.
         */
        static final List<Object[]> kills = new ArrayList<>();

        @Implementation
        protected static IActivityManager getDefault() {
            // A fresh proxy is built on every call; its handler returns null for every method,
            // including the recorded one.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                        // The match is by method name alone, so any overload of killApplication is
                        // recorded with its full argument array.
                        if (method.getName().equals("killApplication")) {
                            kills.add(args);
                        }
                        return null;
                    });
        }
    }

    @Before
    public void setUp() {
        // user 10's copy of app 10123
        Launch.install("org.example.notes", "Field Notes", 1010123);
        // Clears kills left over from earlier tests, so the size checks count only this test's
        // calls.
        ShadowKillRecorder.kills.clear();
    }

    private ActivityController<AcwfUnsupportActivity> start(String pkgName) {
        return Robolectric.buildActivity(AcwfUnsupportActivity.class,
                new Intent().putExtra("package_name", pkgName)).setup();
    }

    @Test
    public void killsTheAppAndSaysSoUntilOk() {
        ActivityController<AcwfUnsupportActivity> controller = start("org.example.notes");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Field Notes"));
        assertEquals(1, ShadowKillRecorder.kills.size());
        // Only the first three arguments (package, app uid, user) are compared, so any further
        // arguments do not affect the test.
        assertArrayEquals(new Object[] {"org.example.notes", 10123, 10},
                Arrays.copyOf(ShadowKillRecorder.kills.get(0), 3));
        // The kill happens while the dialog is still shown; the activity stays open until OK is
        // pressed.
        assertFalse(controller.get().isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unknownPackageGetsNoDialogAndNoKill() {
        start("org.example.unknown");
        // A package the package manager does not know gives neither a dialog nor a kill request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowKillRecorder.kills.isEmpty());
    }

    @Test
    public void noExtrasFinishesBothAtOnce() {
        // With no extras at all, create alone already finishes both activities; destroy then runs
        // on a finishing activity.
        assertTrue(Robolectric.buildActivity(AcwfDialog.class).create().destroy().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AcwfUnsupportActivity.class).create().destroy().get().isFinishing());
    }
}
