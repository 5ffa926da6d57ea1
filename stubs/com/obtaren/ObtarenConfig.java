// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren;

public class ObtarenConfig {
    public String appKey;
    public String channel;
    public EncryptEnum encryptType;

    public void setAppKey(String appKey) { this.appKey = appKey; }
    public void setChannel(String channel) { this.channel = channel; }
    public void setAutoProfile(boolean enabled) { }
    public void setAutoInstallation(boolean enabled) { }
    public void setEncryptType(EncryptEnum type) { this.encryptType = type; }
    public void setAllowTimeCheck(boolean enabled) { }
    public void setMaxDiffTimeInterval(long seconds) { }
    public void setAutoHeatMap(boolean enabled) { }
    public void setAutoTrackPageView(boolean enabled) { }
    public void setAutoTrackFragmentPageView(boolean enabled) { }
    public void setAutoTrackClick(boolean enabled) { }
}
