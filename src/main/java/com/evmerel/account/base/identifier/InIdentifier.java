/*
 * Caches identifiers read through InIdentifierHelper. init must run before the getters are used:
 * until then they return null and isSupported returns false.
 */
package com.evmerel.account.base.identifier;

import android.content.Context;

import common.log.util.Logger;

public class InIdentifier implements Identifier {
    private static final String TAG = "InIdentifier";

    private String mUdid;
    private String mOaid;
    private String mVaid;
    private String mAaid;
    private boolean mIsSupported;

    @Override
    public String getAAID() {
        return mAaid;
    }

    @Override
    public String getOAID() {
        return mOaid;
    }

    @Override
    public String getVAID() {
        return mVaid;
    }

    @Override
    public void init(Context context) {
        try {
            // The identifier reads below run even when isSupported is false. Each helper call
            // returns an empty string instead of null when it fails, so after init these fields
            // hold "" rather than null.
            mIsSupported = InIdentifierHelper.isSupported(context);

            mOaid = InIdentifierHelper.getOAID(context);
            mVaid = InIdentifierHelper.getVAID(context);
            mAaid = InIdentifierHelper.getAAID(context);
        } catch (Throwable e) {
            Logger.info(TAG, "InIdentifier init call exception");
        }
        Logger.info(TAG, "InIdentifier init run complete");
    }

    @Override
    public boolean isSupported() {
        return mIsSupported;
    }
}
