// Stand-in for the vivo account host's account callback interface (an AIDL of the account app,
// which no registry serves), written as a plain Binder interface from OAuthAccountManager's use:
// the host calls the Stub, whose onTransact hands each call to the matching method.
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountCallBack extends IInterface {
    void onAccountsChange(int stat, String msg, String fromcontext) throws RemoteException;

    void onAccountInfoResult(String name, String openId, String token, boolean result) throws RemoteException;

    void onAccountVerifyResult(int stat, String msg, String fromcontext) throws RemoteException;

    abstract class Stub extends Binder implements IAccountCallBack {
        static final String DESCRIPTOR = "com.evmerel.account.aidl.IAccountCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    onAccountsChange(data.readInt(), data.readString(), data.readString());
                    break;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    onAccountInfoResult(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                    break;
                case FIRST_CALL_TRANSACTION + 2:
                    data.enforceInterface(DESCRIPTOR);
                    onAccountVerifyResult(data.readInt(), data.readString(), data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
