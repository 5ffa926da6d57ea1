/*
 * Wraps a WebviewOauthResponse binder interface so it can be put in a Parcel and called from
 * another process. Writing stores the binder. Reading turns it back into an interface through
 * Stub.asInterface, which gives a proxy in a different process.
 */
package com.evmerel.account.oauth;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmerel.account.aidl.WebviewOauthResponse;

import common.log.util.Logger;

public class VivoOauthResponse implements Parcelable {
    private WebviewOauthResponse response;

    public VivoOauthResponse(WebviewOauthResponse response) {
        this.response = response;
    }


    public VivoOauthResponse(Parcel in) {
        response = WebviewOauthResponse.Stub.asInterface(in.readStrongBinder());
    }

    public static final Creator<VivoOauthResponse> CREATOR = new Creator<VivoOauthResponse>() {
        @Override
        public VivoOauthResponse createFromParcel(final Parcel in) {
            return new VivoOauthResponse(in);
        }

        @Override
        public VivoOauthResponse[] newArray(final int size) {
            return new VivoOauthResponse[size];
        }
    };

    /**
     * Does nothing when no response is held. Exceptions from the call, including a RemoteException
     * from the binder, are logged and not rethrown.
     */
    public void notifyEndLoading() {
        if (response != null) {
            try {
                response.onEndLoading();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("VivoOauthResponse", "", e);
            }
        }
    }

    /**
     * Passes the result as a Parcelable over the same binder, with the same null and exception
     * handling as notifyEndLoading.
     */
    public void notifyResult(OauthResult result) {
        if (response != null) {
            try {
                response.onResult(result);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("VivoOauthResponse", "", e);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStrongBinder(response.asBinder());
    }

}
