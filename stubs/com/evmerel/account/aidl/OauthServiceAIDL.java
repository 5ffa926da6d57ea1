// Stand-in for the vivo account host's OAuth service interface (an AIDL of the account app, which
// is not installed here and which no registry serves), written as a plain Binder interface from
// OauthClient's calls: asInterface gives a proxy that sends each call to the host's binder.
package com.evmerel.account.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OauthServiceAIDL extends IInterface {
    void startOauth(Bundle bundle, IOauthCallBack callback) throws RemoteException;

    void remove(String uniqueIndex) throws RemoteException;

    /**
     * As with ConnectServiceAIDL.Stub, this one has no attachInterface call and no onTransact,
     * unlike an aidl-generated Stub, so a local subclass is wrapped in a Proxy and its startOauth
     * and remove are never run by a transaction.
     */
    abstract class Stub extends Binder implements OauthServiceAIDL {
        static final String DESCRIPTOR = "com.evmerel.account.aidl.OauthServiceAIDL";

        public static OauthServiceAIDL asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof OauthServiceAIDL ? (OauthServiceAIDL) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements OauthServiceAIDL {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void startOauth(Bundle bundle, IOauthCallBack callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bundle != null ? 1 : 0);
                    if (bundle != null) {
                        bundle.writeToParcel(data, 0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void remove(String uniqueIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uniqueIndex);
                    remote.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
