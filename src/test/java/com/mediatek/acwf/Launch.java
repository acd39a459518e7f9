/*
 * Runs an app activity once under Robolectric, driven by system properties instead of assertions,
 * and prints what happens. run registers the package, builds the chosen activity with the
 * package_name extra, and either destroys it at once if create already finished it or brings it on
 * screen and acts on its dialog. It then prints the recorded install answer, the finishing flag
 * and each notification, and opens each notification's content intent to print its toast. install
 * is also what the two test classes use to register their package.
 */
package com.mediatek.acwf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the system's part for the app's activities, with Robolectric
 * as the host. It registers the app to install, starts an activity with the
 * extra the system gives it, prints the dialog, presses what -Dpress says and
 * prints what came of it.
 *
 * mvn -q test -Dtest=Launch -Dactivity=AcwfDialog -Dpackage_name=org.example.notes
 *     -Dlabel="Field Notes" -Dpress=continue
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Registers an app with the package manager, as the installing system knows it. */
    static void install(String pkgName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkgName;
        info.applicationInfo.processName = pkgName;
        // ApplicationInfo.loadLabel returns nonLocalizedLabel when it is set, so the dialog shows
        // this string without any label resource.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to stdout, so it appears among the printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String pkgName = System.getProperty("package_name");
        Intent intent = new Intent();
        // Without -Dpackage_name nothing is installed and the intent has no extra, which runs the
        // no-extras path that finishes during create.
        if (pkgName != null) {
            // The label defaults to the package name; the uid is always 10123 here.
            install(pkgName, System.getProperty("label", pkgName), 10123);
            intent.putExtra("package_name", pkgName);
        }
        // The activity is named without its package and defaults to AcwfDialog; an unknown name
        // throws ClassNotFoundException and a non-Activity class throws ClassCastException.
        Class<? extends Activity> type = Class.forName("com.mediatek.acwf."
                + System.getProperty("activity", "AcwfDialog")).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().resume().visible();
            // May be null, for instance for a package the package manager does not know.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
                System.out.println("  message: " + shadowOf(dialog).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    // Only buttons the dialog actually shows are printed.
                    if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                        System.out.println("  button: " + dialog.getButton(which).getText());
                    }
                }
            }
            // 0 means that no button is pressed; the AlertDialog button constants are negative (-1
            // and -2), so 0 cannot be taken for one.
            int button = 0;
            // A missing or unknown value leaves the activity resumed with its dialog unanswered.
            switch (System.getProperty("press", "")) {
                case "continue": case "ok":
                    button = AlertDialog.BUTTON_POSITIVE;
                    break;
                case "cancel":
                    button = AlertDialog.BUTTON_NEGATIVE;
                    break;
                case "screen-off":
                    shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
                    // fall through: the screen going off pauses and stops it
                case "home":
                    // Per the tests, the pause alone declines when the screen is on; with the
                    // screen off the decision waits for stop.
                    controller.pause().stop();
                    break;
            }
            if (dialog != null && button != 0) {
                dialog.getButton(button).performClick();
            }
            // Lets the posted click handling and finish() run before the results are printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // null means no answer was given, such as for an unknown package or an unanswered dialog.
        System.out.println("answer: " + AcwfInstallHook.userInstall);
        System.out.println("finished: " + controller.get().isFinishing());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            n.contentIntent.send();
            // Takes the activity that the content intent started from the application's queue;
            // that activity is then created and destroyed, which shows the toast printed next.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).create().destroy();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
