// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the system's client-request binder, which the app only stores. asInterface accepts an in-process
// implementation only; a remote binder gives null.
package com.vivo.aiengine.find.device.sdk;

import android.os.IBinder;
import android.os.IInterface;

public interface IClientRequest extends IInterface {

    abstract class Stub extends android.os.Binder implements IClientRequest {
        public static final String DESCRIPTOR = "com.vivo.aiengine.find.device.sdk.IClientRequest";

        public static IClientRequest asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IClientRequest ? (IClientRequest) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
