// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the system scan service's binder interface. Its wire protocol is the vendor's, so asInterface
// only accepts an in-process implementation; a remote binder gives null (no service).
package com.vivo.aiengine.find.device.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanTrigger extends IInterface {
    void request(String packageName, String action, Bundle args, MessageCallback callback) throws RemoteException;

    void triggerScan(String packageName, int scanType, long duration, MessageCallback callback) throws RemoteException;

    void quitScan(String packageName, MessageCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IScanTrigger {
        public static final String DESCRIPTOR = "com.vivo.aiengine.find.device.sdk.IScanTrigger";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanTrigger asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IScanTrigger ? (IScanTrigger) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
