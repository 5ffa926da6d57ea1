// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the service through which an app that uses the SDK hands its result binder (the project's
// app.scan.stub.ScanResultStub) to the system scan service, which binds it by ACTION.
package com.vivo.aiengine.find.device.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.scan.stub.ScanResultStub;

public class FoundDeviceService extends Service {
    public static final String ACTION = "com.vivo.aiengine.finddevice.sdk.FOUND_DEVICE_SERVICE";

    private final ScanResultStub stub = new ScanResultStub();

    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }
}
