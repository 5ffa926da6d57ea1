/*
 * Checks whether an activity's launch intent can be fully unparcelled. It returns false when the
 * extras hold a bad Parcelable or a Serializable whose class cannot be loaded.
 */
package com.evmerel.account.oauth.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.BadParcelableException;

import common.log.util.Logger;

public class IntentSecurityChecker {

    private static final String TAG = "h";

    public boolean checkActivityIntent(Activity activity) {
        // A missing activity or intent counts as passing.
        if (activity == null || activity.getIntent() == null) {
            return true;
        }

        Intent clonedIntent = new Intent(activity.getIntent());
        try {
            checkParcelable(clonedIntent);
        } catch (BadParcelableException e) {
            Logger.error(TAG, "fail checking ParcelableAttack for Activity " + activity.getClass().getName());
            return false;
        } catch (RuntimeException e) {
            // Other runtime exceptions are swallowed and the check still passes.
            if (e.getCause() instanceof ClassNotFoundException) {
                Logger.error(TAG, "fail checking SerializableAttack for Activity " + activity.getClass().getName());
                return false;
            }
        }
        return true;
    }

    // 读取任意extra会强制反序列化Intent中的全部数据
    public void checkParcelable(Intent intent) {
        // The key and the returned value do not matter; only the read itself is needed.
        intent.getStringExtra("");
    }
}
