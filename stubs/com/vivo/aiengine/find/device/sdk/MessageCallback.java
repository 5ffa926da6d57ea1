// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the one-shot reply callback the scan service answers through.
package com.vivo.aiengine.find.device.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface MessageCallback extends IInterface {
    void onComplete(Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements MessageCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
