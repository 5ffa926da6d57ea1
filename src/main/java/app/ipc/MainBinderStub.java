/*
 * Server-side stub of the main IPC interface. It registers each caller's client binder with
 * IpcManager under its package name and forwards visual events to an optional proxy.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;

import com.obtaren.ipc.IObtarenClient;
import com.obtaren.ipc.IObtarenMain;
import com.obtaren.ipc.IIpcProxy;
import com.obtaren.ipc.IpcManager;

import java.util.Map;

public class MainBinderStub extends IObtarenMain.Stub {


    public IIpcProxy proxy;

    @Override
    public void setClientBinder(String packageName, IBinder binder) {
        IObtarenClient client;
        if (binder != null) {
            // A same-process binder returns its local object, which is used directly; otherwise a
            // Proxy makes remote calls. A null binder registers null.
            IInterface localInterface = binder.queryLocalInterface("com.obtaren.ipc.IObtarenClient");
            if (localInterface != null && (localInterface instanceof IObtarenClient)) {
                client = (IObtarenClient) localInterface;
            } else {
                client = new IObtarenClient.Stub.Proxy(binder);
            }
        } else {
            client = null;
        }
        IpcManager.getInstance().addClientBinder(packageName, client);
    }


    @Override
    public void reportVisualEvent(String eventId, String eventName, Map eventInfo) {
        // Events that arrive before proxy is assigned are dropped.
        if (proxy != null) {
            proxy.reportVisualEvent(eventId, eventName, eventInfo);
        }
    }
}
