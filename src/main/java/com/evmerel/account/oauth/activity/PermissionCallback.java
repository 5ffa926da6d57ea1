/*
 * Receives whether every permission requested by PermissionActivity was granted.
 */
package com.evmerel.account.oauth.activity;

public interface PermissionCallback {
    void onResult(boolean granted);
}
