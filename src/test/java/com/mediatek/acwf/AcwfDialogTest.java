/*
 * Robolectric tests for AcwfDialog, which asks about an install of the package named in its
 * package_name extra and records the answer through AcwfInstallHook. Each test starts the dialog
 * for the package that setUp registers, then either presses a button or moves the activity through
 * pause and stop. It then checks three things: the answer in the static
 * AcwfInstallHook.userInstall, whether the activity is finishing, and the notifications posted
 * through the application's NotificationManager.
 */
package com.mediatek.acwf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AcwfDialogTest {

    /**
     * The one application shared by the whole test; the notification, power and started-activity
     * shadows are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Launch.install("org.example.notes", "Field Notes", 10123);
        // userInstall is static, so it is reset to null here; otherwise an answer from an earlier
        // test could satisfy or break the null, TRUE and FALSE checks below.
        AcwfInstallHook.userInstall = null;
    }

    /**
     * setup() runs create, start, resume and visible, so the dialog is already on screen when this
     * returns.
     */
    private ActivityController<AcwfDialog> start() {
        return Robolectric.buildActivity(AcwfDialog.class,
                new Intent().putExtra("package_name", "org.example.notes")).setup();
    }

    private AcwfDialog press(int button) {
        ActivityController<AcwfDialog> controller = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every press first checks that the message names the label given to Launch.install, not
        // the package name.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Field Notes"));
        dialog.getButton(button).performClick();
        // A button click only posts its handling to the main looper, so the looper is idled before
        // the listener's answer and finish() can be read.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void continueAndCancelGiveTheAnswerWithoutNotification() {
        // Two dialogs run in one test with no reset between them, so the FALSE check shows that
        // Cancel overwrites the earlier TRUE.
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).isFinishing());
        assertEquals(Boolean.TRUE, AcwfInstallHook.userInstall);
        assertTrue(notifications().isEmpty());

        assertTrue(press(AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertEquals(Boolean.FALSE, AcwfInstallHook.userInstall);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void leavingWithScreenOnDeclinesAndNotifies() throws Exception {
        // Pausing alone, with the screen left on, is enough to decline, finish and post exactly
        // one notification.
        assertTrue(start().pause().get().isFinishing());
        assertEquals(Boolean.FALSE, AcwfInstallHook.userInstall);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text.contains("Field Notes"));

        // Sending the content intent only records a started activity, so AcwfNotification is built
        // by hand from that intent and must show the notification's text as a toast and finish.
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AcwfNotification.class.getName(), opened.getComponent().getClassName());
        AcwfNotification toast = Robolectric.buildActivity(AcwfNotification.class, opened).create().get();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertTrue(toast.isFinishing());
    }

    @Test
    public void screenOffLeavesTheInstallWaitingUntilStopped() {
        ActivityController<AcwfDialog> controller = start();
        // The screen is turned off after the dialog is up but before the pause, so the pause
        // leaves the answer null and the activity running, and only the later stop declines and
        // notifies.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        controller.pause();
        assertNull(AcwfInstallHook.userInstall);
        assertFalse(controller.get().isFinishing());
        assertTrue(notifications().isEmpty());

        controller.stop();
        assertEquals(Boolean.FALSE, AcwfInstallHook.userInstall);
        assertEquals(1, notifications().size());
    }
}
