// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// common fields of the SDK's usage reports, filled by AccountReportManager and Oauth.
package com.evmerel.account.oauth.base;

public class ReportParams {
    public String appid;
    public String imei;
    public String appID;
    public String sdkVersion;
    public int appVersionCode;
    public boolean isSilentAuth;
    public int app_version_code;
    public int requestType;
    public int authType;
}
