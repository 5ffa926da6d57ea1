// Stand-in for the vivo account host's account service interface (an AIDL of the account app,
// which is not installed here and which no registry serves), written as a plain Binder interface
// from OAuthAccountManager's calls: asInterface gives a proxy that sends each call to the host.
package com.evmerel.account.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectServiceAIDL extends IInterface {
    void updateIntent(Intent intent) throws RemoteException;

    void registerCallBack(String pkgName, String signKey, IAccountCallBack callback) throws RemoteException;

    /**
     * Unlike a Stub made by the aidl tool, which attaches itself under DESCRIPTOR in its
     * constructor and dispatches codes in onTransact, this one does neither, so
     * queryLocalInterface never finds a local subclass and calls reach only Binder's default
     * onTransact.
     */
    abstract class Stub extends Binder implements ConnectServiceAIDL {
        static final String DESCRIPTOR = "com.evmerel.account.aidl.ConnectServiceAIDL";

        public static ConnectServiceAIDL asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ConnectServiceAIDL ? (ConnectServiceAIDL) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static class Proxy implements ConnectServiceAIDL {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void updateIntent(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(intent != null ? 1 : 0);
                    if (intent != null) {
                        intent.writeToParcel(data, 0);
                    }
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallBack(String pkgName, String signKey, IAccountCallBack callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    data.writeString(signKey);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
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
