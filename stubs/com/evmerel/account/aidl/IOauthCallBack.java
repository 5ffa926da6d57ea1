// Stand-in for the vivo account host's OAuth callback interface (an AIDL of the account app, which
// no registry serves), written as a plain Binder interface from OauthClient's use: the host calls
// the Stub, whose onTransact hands each call to onResult / onCancel.
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOauthCallBack extends IInterface {
    void onResult(int oauthStatus, Bundle bundle) throws RemoteException;

    void onCancel(int oauthStatus, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IOauthCallBack {
        static final String DESCRIPTOR = "com.evmerel.account.aidl.IOauthCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int status = data.readInt();
            Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            if (code == FIRST_CALL_TRANSACTION) {
                onResult(status, bundle);
            } else {
                onCancel(status, bundle);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
