// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the binder interface through which the system hands scan results to the app (implemented by the
// project's app.scan.stub.ScanResultStub).
package com.vivo.aiengine.find.device.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFoundDevice extends IInterface {
    int getSdkApiVersionCode() throws RemoteException;

    Bundle query(String event, Bundle args) throws RemoteException;

    void request(String event, Bundle args, MessageCallback callback) throws RemoteException;

    void onEvent(String event, Bundle args) throws RemoteException;

    void onDevice(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IFoundDevice {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
