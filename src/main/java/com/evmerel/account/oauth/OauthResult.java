/*
 * Carries one authorization outcome and can cross process boundaries as a Parcelable. It holds a
 * status code and message and, on success, an access token, scope, expiry and code. Instances are
 * filled through setters. AbsOauth.postError sets only the status fields, leaving the rest null or
 * zero.
 */
package com.evmerel.account.oauth;

import android.os.Parcel;
import android.os.Parcelable;

public class OauthResult implements Parcelable {


    private int mStatusCode;
    private String mStatusMsg;

    private String mAccesstoken;
    private String mScope;

    private int mExpireIn;
    private String mCode;

    public OauthResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: an int, three strings, an int,
     * a string. Adding or reordering a field needs the same change in both places, or every later
     * field is read misaligned.
     */
    public OauthResult(Parcel in) {
        mStatusCode = in.readInt();
        mStatusMsg = in.readString();
        mAccesstoken = in.readString();
        mScope = in.readString();
        mExpireIn = in.readInt();
        mCode = in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild instances, singly or as arrays, from a
     * Parcel.
     */
    public static final Creator<OauthResult> CREATOR = new Creator<OauthResult>() {
        @Override
        public OauthResult createFromParcel(Parcel in) {
            return new OauthResult(in);
        }

        @Override
        public OauthResult[] newArray(int size) {
            return new OauthResult[size];
        }
    };

    public String getAccesstoken() {
        return mAccesstoken;
    }

    public String getCode() {
        return mCode;
    }

    public int getExpireIn() {
        return mExpireIn;
    }

    public String getScope() {
        return mScope;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMsg() {
        return mStatusMsg;
    }

    public void setAccesstoken(String accesstoken) {
        this.mAccesstoken = accesstoken;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public void setExpireIn(int expireIn) {
        this.mExpireIn = expireIn;
    }

    public void setScope(String scope) {
        this.mScope = scope;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public void setStatusMsg(String statusMsg) {
        this.mStatusMsg = statusMsg;
    }

    @Override
    public String toString() {
        // Unset strings print as the text null, for example mCode='null' in an error result.
        final StringBuilder sb = new StringBuilder("OauthResult{");
        sb.append("mStatusCode=").append(mStatusCode);
        sb.append(", mStatusMsg='").append(mStatusMsg).append('\'');
        sb.append(", mAccesstoken='").append(mAccesstoken).append('\'');
        sb.append(", mScope='").append(mScope).append('\'');
        sb.append(", mExpireIn=").append(mExpireIn);
        sb.append(", mCode='").append(mCode).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatusCode);
        dest.writeString(mStatusMsg);
        dest.writeString(mAccesstoken);
        dest.writeString(mScope);
        dest.writeInt(mExpireIn);
        dest.writeString(mCode);
    }
}
