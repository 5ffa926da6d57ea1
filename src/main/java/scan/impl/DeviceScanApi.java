/*
 * Replaces the scan result listener and keeps the shared ScanResultStub.scanSessions list in step
 * with it. Setting the same listener again changes nothing. Otherwise, while holding the list's
 * lock, it removes every session tied to the old listener and adds one session for the new one.
 */
package scan.impl;

import app.scan.stub.ScanResultStub;

import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;

import java.util.Iterator;

public class DeviceScanApi extends FoundDeviceApi {
    public FoundDeviceApi.ScanResultListener resultListener;

    @Override
    public void setResultListener(FoundDeviceApi.ScanResultListener listener) {
        String message = "setResultListener = " + listener;
        if (this.resultListener != listener) {
            if (this.resultListener != listener) {
                synchronized (ScanResultStub.scanSessions) {
                    // Drop the sessions registered for the previous listener
                    Iterator<ScanResultStub.ScanSession> iterator = ScanResultStub.scanSessions.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().listener == this.resultListener) {
                            iterator.remove();
                        }
                    }
                    ScanResultStub.scanSessions.add(new ScanResultStub.ScanSession(listener));
                    String addMessage = "add listener : " + listener;
                }
            } else {
                String replaceMessage = "replaceListener return, new one is " + listener;
            }
            // The field is updated after the session list, so the removal loop above can still
            // match sessions against the old listener.
            this.resultListener = listener;
        }
    }
}
