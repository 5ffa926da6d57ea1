/*
 * Defines a Binder callback with four calls (data changed, cancel, message, finish) and both ends
 * of its transport. Stub is the receiving side: its onTransact checks the interface token and maps
 * each transaction code to one abstract method. Proxy2 is the sending side: each method writes the
 * token and its arguments into a pooled Parcel, sends it synchronously with flags 0, then rethrows
 * any exception reported back. Both sides must agree on the descriptor, the codes and the argument
 * order, so a change to one side needs the same change to the other.
 */
package app.jalvolio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AidlCallBack extends IInterface {
    void onCancel() throws RemoteException;

    void onDataChanged(String name, String msg, int status) throws RemoteException;

    void onFinish() throws RemoteException;

    void onMessage(String title, String message) throws RemoteException;

    /**
     * Subclass this on the receiving side and implement the four callbacks; each instance is its
     * own Binder, as asBinder shows.
     */
    public static abstract class Stub extends Binder implements AidlCallBack {
        /**
         * Token written first in every request and checked by enforceInterface, so both ends must
         * use the identical string.
         */
        private static final String DESCRIPTOR = "cn.com.elvodor.omronplus.vivo.IAidlCallBack";
        static final int TRANSACTION_onCancel = 2;
        static final int TRANSACTION_onDataChanged = 1;
        static final int TRANSACTION_onFinish = 4;
        static final int TRANSACTION_onMessage = 3;
        public static final int NO_DEFAULT_IMPL = 0;

        /**
         * Registering this object under the descriptor lets queryLocalInterface return it, so
         * asInterface gives same-process callers the object itself instead of a proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null stays null, a local object implementing the interface is returned as is, and any
         * other Binder is wrapped in a Proxy2.
         */
        public static AidlCallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof AidlCallBack)) {
                return new Proxy2(iBinder);
            }
            return (AidlCallBack) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches by code: 1 data changed, 2 cancel, 3 message, 4 finish; code 1598968902
            // only writes the descriptor into the reply, and any other code goes to the Binder
            // default.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != 1598968902) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        // enforceInterface rejects a request whose leading token differs from
                        // DESCRIPTOR before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        onFinish();
                        // The no-exception marker is what lets the proxy's readException return
                        // normally.
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    onMessage(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                onCancel();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Read order must match the proxy's write order: name, message, then status.
            onDataChanged(data.readString(), data.readString(), data.readInt());
            reply.writeNoException();
            return true;
        }

        public static class Proxy2 implements AidlCallBack {
            public IBinder remote;

            public Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDataChanged(String name, String msg, int status) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Arguments go in the order the stub reads them; a null string is written and
                    // read back as null.
                    data.writeString(name);
                    data.writeString(msg);
                    data.writeInt(status);
                    if (!this.remote.transact(Stub.TRANSACTION_onDataChanged, data, reply, 0)) {
                        int defaultImpl = Stub.NO_DEFAULT_IMPL;
                    }
                    // Rethrows on this side any exception the receiver recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_onCancel, data, reply, 0)) {
                        int defaultImpl = Stub.NO_DEFAULT_IMPL;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String title, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(title);
                    data.writeString(message);
                    if (!this.remote.transact(Stub.TRANSACTION_onMessage, data, reply, 0)) {
                        int defaultImpl = Stub.NO_DEFAULT_IMPL;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFinish() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Code 4 has the same value as TRANSACTION_onFinish.
                    if (!this.remote.transact(4, data, reply, 0)) {
                        int defaultImpl = Stub.NO_DEFAULT_IMPL;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
