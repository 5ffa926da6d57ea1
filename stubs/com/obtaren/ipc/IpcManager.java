// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.ipc;

import java.util.HashMap;
import java.util.Map;

public class IpcManager {
    public static final IpcManager INSTANCE = new IpcManager();
    public final Map<String, IObtarenClient> clients = new HashMap<>();

    public static IpcManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addClientBinder(String packageName, IObtarenClient client) {
        clients.put(packageName, client);
    }
}
