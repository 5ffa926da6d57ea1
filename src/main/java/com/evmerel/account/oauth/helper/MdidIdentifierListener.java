/*
 * Receives device identifiers from MdidSdkHelper. init registers this object as the callback.
 * OnSupport copies the identifiers and a support flag into fields that the getters return; until
 * that callback runs, they read null and false.
 */
package com.evmerel.account.oauth.helper;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidIdentifierListener implements IIdentifierListener {

    private boolean supported;
    private String oaid, vaid, aaid, udid;

    public MdidIdentifierListener(Context context) {
        init(context);
    }

    private int initMdidSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // Support also requires API level 29 or above, whatever the supplier reports.
        supported = (Build.VERSION.SDK_INT >= 29)
                && idSupplier.isSupported();
        // These fields are written only here, so a repeated callback replaces the earlier values.
        oaid = idSupplier.getOAID();
        vaid = idSupplier.getVAID();
        aaid = idSupplier.getAAID();
        udid = idSupplier.getUDID();
    }

    public String getAaid() {
        return aaid;
    }

    public void init(Context context) {
        long t1 = System.currentTimeMillis();
        int ret = initMdidSdk(context);
        long t2 = System.currentTimeMillis();
    }

    public String getOaid() {
        return oaid;
    }

    public String getVaid() {
        return vaid;
    }

    public boolean isSupported() {
        return supported;
    }
}
