// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.ipc;

import java.util.Map;

public interface IIpcProxy {
    void reportVisualEvent(String eventId, String eventName, Map eventInfo);
}
