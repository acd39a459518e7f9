/*
 * Warns that a named package is unsupported, after first killing that package's app through the
 * activity manager. onCreate reads package_name and shows the single dialog, and onCreateDialog
 * finds the package, stops it and builds the alert. Dismissing the alert ends the activity through
 * activityExit, and so does any onPause. Unlike AcwfDialog, it reports no choice and sends no
 * notification.
 */
package com.mediatek.acwf;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.app.IActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Slog;

import java.util.List;

public class AcwfUnsupportActivity extends Activity implements
        DialogInterface.OnDismissListener {

    private static final String TAG = "ACWF_UNS";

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
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Slog.i(TAG, "bundle is null");
            finish();
        } else {
            // get the package name
            pkgName = bundle.getString("package_name");
            mPkgMgr = getPackageManager();
            // Both are needed before the dialog is shown: mPkgMgr supplies the package list and
            // labels, and pkgName is compared against every entry.
            if (pkgName == null || mPkgMgr == null) {
                Slog.i(TAG, "pkgName or mPkgMgr is null");
                finish();
            } else {
                showDialog(0);
            }
        }
    }

    @Override
    protected void onPause() {
        Slog.i(TAG, "onPause");
        super.onPause();
        // Leaving the screen closes the activity, so the warning lasts only while it is visible.
        activityExit();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Slog.i(TAG, "onDismiss");
        activityExit();
    }

    /**
     * isFinishing prevents a second finish when both onPause and onDismiss arrive.
     */
    public void activityExit() {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;
        IActivityManager am = ActivityManagerNative.getDefault();
        if (am == null) {
            Slog.i(TAG, "onCreateDialog, can not get am!");
        } else {
            List<ApplicationInfo> installedAppList = mPkgMgr
                    .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            // Every matching entry, including one flagged as uninstalled, has its label loaded and
            // its app killed.
            for (ApplicationInfo appInfo : installedAppList) {
                if (pkgName.equals(appInfo.packageName)) {
                    appLabel = appInfo.loadLabel(mPkgMgr);
                    // A failed kill is only logged, and the dialog is still built afterwards.
                    try {
                        Slog.i(TAG,"kill process: " + appLabel.toString() + ", processName:" + appInfo.processName
                                + ", uid: " + appInfo.uid);
                        // The uid splits as userId × 100000 + appId, so a uid of 1010123 kills app
                        // id 10123 for user 10.
                        am.killApplication(pkgName, UserHandle.getAppId(appInfo.uid), UserHandle.getUserId(appInfo.uid), "unsupported app", ApplicationExitInfo.REASON_OTHER);
                    } catch (RemoteException e) {
                        Slog.i(TAG,"RemoteException while kill application: " + appLabel.toString());
                    } catch (NullPointerException e) {
                        Slog.i(TAG,"NullPointerException while kill application: "  + appLabel.toString());
                    }
                }
            }

            // When no entry matches, appLabel stays null and no dialog is returned.
            if (appLabel == null) {
                Slog.i(TAG, "no package found");
                return alertDialog;
            }

            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_unsupported_title)
                    .setPositiveButton(R.string.dialog_unsupported_ok,
                            new DialogInterface.OnClickListener() {
                                // OK only logs; the dialog then dismisses itself, and onDismiss
                                // finishes the activity.
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    Slog.i(TAG, "Unsupported_OK");
                                }
                            })
                    .setMessage(
                            getString(R.string.dialog_unsupported_content,
                                    appLabel.toString()))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            alertDialog.setOnDismissListener(this);

        }
        return alertDialog;
    }
}
