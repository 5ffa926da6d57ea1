// Stand-in for the vivo account SDK's web-view result interface (an AIDL, which no registry
// serves), written as a plain Binder interface from WebviewOauth / VivoOauthResponse: the Stub
// receives the calls, asInterface gives the local Stub or a proxy for a binder from elsewhere.
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evmerel.account.oauth.OauthResult;

public interface WebviewOauthResponse extends IInterface {
    void onStartLoading() throws RemoteException;

    void onEndLoading() throws RemoteException;

    void onResult(OauthResult result) throws RemoteException;

    abstract class Stub extends Binder implements WebviewOauthResponse {
        static final String DESCRIPTOR = "com.evmerel.account.aidl.WebviewOauthResponse";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static WebviewOauthResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof WebviewOauthResponse ? (WebviewOauthResponse) local : new Proxy(binder);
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
                    onStartLoading();
                    break;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    onEndLoading();
                    break;
                case FIRST_CALL_TRANSACTION + 2:
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readInt() != 0 ? OauthResult.CREATOR.createFromParcel(data) : null);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        static class Proxy implements WebviewOauthResponse {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, OauthResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == FIRST_CALL_TRANSACTION + 2) {
                        data.writeInt(result != null ? 1 : 0);
                        if (result != null) {
                            result.writeToParcel(data, 0);
                        }
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStartLoading() throws RemoteException {
                call(FIRST_CALL_TRANSACTION, null);
            }

            @Override
            public void onEndLoading() throws RemoteException {
                call(FIRST_CALL_TRANSACTION + 1, null);
            }

            @Override
            public void onResult(OauthResult result) throws RemoteException {
                call(FIRST_CALL_TRANSACTION + 2, result);
            }
        }
    }
}
