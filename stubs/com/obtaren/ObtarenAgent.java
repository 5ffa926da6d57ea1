// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren;

import android.content.Context;

import com.obtaren.process.AgentProcess;
import com.obtaren.utils.ObtarenUtil;

import java.util.HashMap;
import java.util.Map;

public class ObtarenAgent {
    public static String uploadUrl;
    public static final Map<String, Object> superProperties = new HashMap<>();

    public static void init(Context context, ObtarenConfig config) {
        ObtarenUtil.setContext(context);
        AgentProcess.getInstance().setInited(true);
    }

    public static void setDebugMode(Context context, int mode) {
    }

    public static void setUploadURL(Context context, String url) {
        uploadUrl = url;
    }

    public static void setAutomaticCollection(Context context, boolean enabled) {
    }

    public static void setUploadNetworkType(int networkType) {
    }

    public static void registerSuperProperty(Context context, String key, Object value) {
        superProperties.put(key, value);
    }

    public static void track(Context context, String eventName) {
    }

    public static void alias(Context context, String aliasId) {
    }
}
