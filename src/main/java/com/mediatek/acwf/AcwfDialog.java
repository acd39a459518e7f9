/*
 * Shows a confirmation dialog naming an installed package and passes the user's Continue or Cancel
 * choice to AcwfInstallHook.setAcwfUserInstall. Every way out (either button, cancel, dismiss,
 * pause or stop) goes through acwfExit, and the static handled flag lets that run only once per
 * showing, so whichever path fires first decides the value passed on. The static userSelected and
 * sendNotify flags carry state between lifecycle callbacks. When the activity leaves without an
 * explicit choice, acwfExit posts a notification, and tapping it opens AcwfNotification with the
 * install-failed text.
 */
package com.mediatek.acwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Slog;
import android.view.View;

import java.util.List;

public class AcwfDialog extends Activity implements
        DialogInterface.OnCancelListener, View.OnClickListener,
        DialogInterface.OnDismissListener {

    private static final String TAG = "ACWF";
    private static final int DLG_ACWF = 0;

    private PowerManager mPwrMgr;
    private PackageManager mPkgMgr;
    private String pkgName;
    private static boolean userSelected; // user confirm yes/no
    private static boolean sendNotify; // need some to send notification for
                                       // install failed
    private static boolean handled; // if true, a user action (Dismiss Related)
                                    // has been performed on alertDialog
    private CharSequence appLabel = null;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        userSelected = false;
        sendNotify = false;
        handled = false;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Slog.i(TAG, "bundle is null");
            finish();
        } else {
            // get the package name
            pkgName = bundle.getString("package_name");
            mPkgMgr = getPackageManager();
            if (mPkgMgr == null) {
                Slog.i(TAG, "mPkgMgr is null");
                acwfExit(false);
            }

            mPwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (mPwrMgr == null) {
                Slog.i(TAG, "mPwrMgr is null");
                acwfExit(false);
            }

            showDialog(DLG_ACWF, null);

        }
    }

    @Override
    public void onStart() {
        Slog.i(TAG, "onStart");
        // The flags are static, so they are shared across instances; they are reset on every start
        // so a new showing can reach acwfExit again, because a handled flag left true by an
        // earlier instance would turn every exit path into a no-op.
        userSelected = false;
        sendNotify = false;
        handled = false;
        super.onStart();
    }

    @Override
    public void onResume() {
        Slog.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Slog.i(TAG, "onPause");

        // With the screen on, the user has navigated away, and if no button was pressed this
        // counts as a failed install. Example: Home pressed with the screen on gives userSelected
        // false, then sendNotify true, then acwfExit(false) and a notification. With the screen
        // off, sendNotify is only marked and the dialog stays up, leaving the exit to a later
        // callback.
        if (mPwrMgr.isScreenOn()) {
            Slog.i(TAG, "onPause, screen on exit");

            if (!userSelected) {
                sendNotify = true;
            }

            acwfExit(false);
        } else {
            sendNotify = true;
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Slog.i(TAG, "onStop");
        // Ends the dialog once the activity is no longer visible; a sendNotify set by onPause
        // while the screen was off produces the notification here, and after any earlier exit this
        // call does nothing.
        acwfExit(false);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        Slog.i(TAG, "onClick");
        acwfExit(false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Slog.i(TAG, "onCancel");
        acwfExit(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Slog.i(TAG, "onDismiss, screenOn:" + mPwrMgr.isScreenOn());
        if (mPwrMgr.isScreenOn()) {
            sendNotify = true;
            acwfExit(false);
        }
    }

    /**
     * Example: Continue sets userSelected and calls acwfExit(true), so the hook receives true and
     * no notification is sent; the onPause that follows sees userSelected true, and its
     * acwfExit(false) returns at once because handled is already set.
     */
    private void acwfExit(boolean userInstall) {
        if (!handled) {
            handled = true;
            AcwfInstallHook.setAcwfUserInstall(userInstall);
            Slog.i(TAG, "acwfExit: " + userInstall + ", " + sendNotify);

            // need send notification
            if (!userInstall && sendNotify) {
                sendNotification();
            }

            sendNotify = false;

            finish();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Scans every package, including those flagged as uninstalled, and keeps the label of the
        // last entry whose name equals pkgName.
        List<ApplicationInfo> installedAppList = mPkgMgr
                .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo appInfo : installedAppList) {
            if (pkgName.equals(appInfo.packageName)) {
                appLabel = appInfo.loadLabel(mPkgMgr);
            }
        }

        // setCancelable(false) stops the back key from closing the dialog; both buttons set
        // userSelected, so the onPause that follows adds no notification, and only Continue passes
        // true.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setPositiveButton(R.string.dialog_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Slog.i(TAG, "Continue");
                                userSelected = true;
                                acwfExit(true);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Slog.i(TAG, "Cancel");
                                userSelected = true;
                                acwfExit(false);
                            }
                        })
                .setMessage(getString(R.string.dialog_content, appLabel.toString()))
                .setOnCancelListener(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .create();

        alertDialog.setOnDismissListener(this);

        return alertDialog;
    }

    private void sendNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = android.R.drawable.stat_sys_warning;
        CharSequence tickerText = getText(R.string.dialog_title);
        long when = System.currentTimeMillis();

        Notification n = new Notification(icon, tickerText, when);
        Intent intent = new Intent(this, AcwfNotification.class);
        intent.putExtra("showText", getString(R.string.install_failed_msg,
                appLabel.toString()));

        // NEW_TASK lets the PendingIntent start the activity from outside any task, while
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the toast-only AcwfNotification out of the back
        // stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // showText extra with the newest message.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.setLatestEventInfo(this, getText(R.string.dialog_title),
                getString(R.string.install_failed_msg, appLabel.toString()), pintent);

        // The fixed id 1000 makes each new notification replace the previous one instead of
        // stacking, and FLAG_AUTO_CANCEL removes it once it is tapped.
        nm.notify(1000, n);
    }
}
