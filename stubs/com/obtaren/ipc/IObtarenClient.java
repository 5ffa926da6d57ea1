// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.ipc;

import android.os.IBinder;
import android.os.IInterface;

public interface IObtarenClient extends IInterface {

    abstract class Stub {
        public static class Proxy implements IObtarenClient {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
