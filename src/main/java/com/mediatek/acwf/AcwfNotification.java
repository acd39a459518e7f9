/*
 * Opened by tapping the install-failed notification, it reads the showText extra, shows it as a
 * short toast and finishes at once, so no screen stays visible.
 */
package com.mediatek.acwf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Slog;
import android.widget.Toast;

public class AcwfNotification extends Activity {
    private static final String TAG = "ACWF";

    @Override
    protected void onCreate(Bundle icicle) {
        Slog.i(TAG, "AcwfNotification");
        Intent intent = getIntent();
        String showText = intent.getExtras().getString("showText");
        Toast.makeText(this, showText, Toast.LENGTH_SHORT).show();
        super.onCreate(icicle);
        finish();
    }
}
