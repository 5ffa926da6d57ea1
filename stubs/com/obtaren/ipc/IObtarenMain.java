// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Map;

public interface IObtarenMain extends IInterface {
    void setClientBinder(String packageName, IBinder binder);

    void reportVisualEvent(String eventId, String eventName, Map eventInfo);

    abstract class Stub extends Binder implements IObtarenMain {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
