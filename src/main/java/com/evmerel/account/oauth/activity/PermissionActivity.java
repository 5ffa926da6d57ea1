/*
 * Activity with no layout that asks for the contacts and accounts permissions as soon as it is
 * created and reports the combined outcome through the static pendingCallback. Callers store a
 * callback before starting it. The result handler invokes the callback at most once, clears it and
 * finishes the activity.
 */
package com.evmerel.account.oauth.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import common.log.util.Logger;

public class PermissionActivity extends Activity {
    /**
     * Shared by all instances and set to null after each result carrying request code 1.
     */
    public static PermissionCallback pendingCallback;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setFinishOnTouchOutside(false);
        String[] permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS
        };
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array invokes no callback, but the callback is still cleared and the
            // activity finished.
            if(grantResults != null && grantResults.length > 0){
                // Stays true only if every entry was granted; contacts granted but accounts denied
                // reports false.
                boolean granted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    Logger.log("PermissionActivity", "i: " + i + grantResults[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {
                    if (pendingCallback != null) {
                        pendingCallback.onResult(true);
                    }
                } else if (pendingCallback != null) {
                    pendingCallback.onResult(false);
                }
            }
            pendingCallback = null;
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
