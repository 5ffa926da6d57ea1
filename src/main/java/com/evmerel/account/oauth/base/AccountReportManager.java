/*
 * Builds and sends analytics reports for the OAuth account flow. A lazily created singleton fills
 * a shared ReportParams once in init. Each report method copies those fields into a fresh map
 * through getPublicParams, adds its own event keys, and passes the map to doRequest. On a new
 * thread, doRequest adds device identifiers, replaces empty values with the text "null", and posts
 * the map with BaseRequest; the outcome is only logged.
 */
package com.evmerel.account.oauth.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.evmerel.account.base.common.SystemIMEIUtils;
import com.evmerel.account.oauth.helper.IdentifierManagerHelper2;
import com.evmerel.account.oauth.helper.MdidHelper;

import common.log.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccountReportManager {

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    public static volatile AccountReportManager mReportManager;
    public final String TAG = "AccountReportManager";
    private Context mContext;
    private ReportParams baseParams;


    /**
     * Replaces baseParams with a new object, so calling this again drops every value set earlier
     * through getReportParams.
     */
    public void init(Context context) {
        this.mContext = context;
        baseParams = new ReportParams();
        String imei = SystemIMEIUtils.getImei(mContext);
        // On API 29 (Q) and above, an IMEI equal to this fixed value is reported as empty. Because
        // overWriteParamsValues exempts the imei key, it is then sent as an empty string rather
        // than "null".
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && TextUtils.equals("123456789012345", imei)) {
            baseParams.imei = "";
        } else {
            baseParams.imei = imei;
        }
        baseParams.sdkVersion = "2012";
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            baseParams.appVersionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        baseParams.app_version_code = OAuthAccountManager.getInstance(mContext).getVersion(mContext);
    }

    private AccountReportManager(Context context) {
        init(context);
    }

    /**
     * Each call starts its own thread, so reports run concurrently and in no set order. The
     * identifier lookups and the rewriting of values happen on that thread, not the caller's.
     */
    private void doRequest(HashMap<String, String> params, final String action) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                BaseRequest request = new BaseRequest(new IRequestListener() {
                    @Override
                    public void onRequestFailed() {
                        Logger.debug("AccountReportManager_" + action, "onRequestFailed");
                    }

                    @Override
                    public void onRequestSuccess() {
                        Logger.debug("AccountReportManager_" + action, "onRequestSuccess");
                    }
                });
                // Identifiers are added before the rewrite, so an identifier that came back empty
                // is sent as "null".
                request.doRequest("https://report.example/sdk/click1", 1, overWriteParamsValues(getThreeTypeParams(params)));
            }
        }.start();
    }

    public static AccountReportManager getInstance(Context context) {

        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (mReportManager == null) {
            synchronized (AccountReportManager.class) {
                if (mReportManager == null) {
                    mReportManager = new AccountReportManager(context);
                }
            }
        }
        return mReportManager;
    }

    private HashMap<String, String> getPublicParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", baseParams.appid);
        params.put("imei", baseParams.imei);
        params.put("appID", baseParams.appID);
        params.put("sdkVersion", baseParams.sdkVersion);
        params.put("appVersionCode", String.valueOf(baseParams.appVersionCode));
        params.put("isSilentAuth", String.valueOf(baseParams.isSilentAuth));
        params.put("app_version_code", String.valueOf(baseParams.app_version_code));
        params.put("requestType", String.valueOf(baseParams.requestType));
        return params;
    }

    // 空值替换为"null"，imei除外
    private HashMap<String, String> overWriteParamsValues(HashMap<String, String> hashMap) {
        // Putting a new value for a key that already exists does not change the map's structure,
        // so the loop does not throw ConcurrentModificationException. Example: {"appid": "",
        // "imei": ""} becomes {"appid": "null", "imei": ""}; a null value is treated like an empty
        // one.
        Set values = hashMap.entrySet();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            if (TextUtils.isEmpty(entry.getValue()) && !TextUtils.equals(entry.getKey(), "imei")) {
                hashMap.put(entry.getKey(), "null");
            }

        }
        return hashMap;
    }

    /**
     * Returns the shared object itself, so fields changed through it affect every later report
     * until init runs again.
     */
    public ReportParams getReportParams() {
        return baseParams;
    }

    public HashMap<String, String> getThreeTypeParams(HashMap<String, String> hashMap) {
        // Below API 29 the map comes back unchanged. From API 29, IdentifierManagerHelper2 is used
        // when both its manufacturer check and its support check pass; otherwise MdidHelper is
        // tried. If neither source applies, no identifier keys are added.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            if (IdentifierManagerHelper2.isTargetManufacturer() && IdentifierManagerHelper2.isIdentifierSupported(mContext)) {
                hashMap.put("oaid", IdentifierManagerHelper2.getOaid(mContext));
                hashMap.put("vaid", IdentifierManagerHelper2.getVaid(mContext));
                hashMap.put("aaid", IdentifierManagerHelper2.getAaid(mContext));
            } else if (MdidHelper.getInstance().isSupported()) {
                hashMap.put("oaid", MdidHelper.getInstance().getOaid());
                hashMap.put("vaid", MdidHelper.getInstance().getVaid());
                hashMap.put("aaid", MdidHelper.getInstance().getAaid());

            } else {
                return hashMap;
            }
        }

        return hashMap;
    }

    public void reportAuthFailed(int errorcode) {
        reportAuthFailed(errorcode, false);
    }

    /**
     * Shares its event_id with reportAuthSuccess. The two differ only in status ("0" here) and in
     * the ErrorCode versus SuccessCode key. showType is "1" for QR-code login and "0" otherwise.
     */
    public void reportAuthFailed(int loginErrorcode, boolean isQrcodeLogin) {

        Logger.debug(TAG, "reportAuthFailed");
        HashMap<String, String> params = getPublicParams();
        params.put("event_id", "00005|011");
        params.put("status", "0");
        params.put("ErrorCode", String.valueOf(loginErrorcode));
        params.put("showType", isQrcodeLogin ? "1" : "0");
        doRequest(params, "reportAuthFailed");
    }

    public void reportAuthSuccess(int successcode, boolean isQrcodeLogin) {

        Logger.debug(TAG, "reportAuthSuccess");
        HashMap<String, String> params = getPublicParams();
        params.put("event_id", "00005|011");
        params.put("status", "1");
        params.put("SuccessCode", String.valueOf(successcode));
        params.put("showType", isQrcodeLogin ? "1" : "0");
        doRequest(params, "reportAuthSuccess");
    }

    /**
     * AuthType is read from baseParams when the report is built, so a value set through
     * getReportParams beforehand is what gets sent.
     */
    public void reportRequestAuth() {

        Logger.debug(TAG, "reportRequestAuth");
        HashMap<String, String> params = getPublicParams();
        params.put("event_id", "00003|011");

        params.put("AuthType", String.valueOf(baseParams.authType));
        doRequest(params, "reportRequestAuth");
    }

    public void reportShowAuthPage(boolean isQrcodeLogin) {
        Logger.debug(TAG, "reportShowAuthPage");
        HashMap<String, String> params = getPublicParams();
        params.put("event_id", "00004|011");

        params.put("AuthType", String.valueOf(baseParams.authType));

        params.put("showType", isQrcodeLogin ? "1" : "0");
        doRequest(params, "reportShowAuthPage");
    }

    public void reportWebAuthPageLoadResult(boolean isSuccess, String time, String url, String description) {
        Logger.info(TAG, "----------reportWebAuthPageLoadResult()--------------");
        Logger.debug(TAG, "result=" + isSuccess + "\ttime=" + time + "\tmsg=" + description);
        // An empty or null url only causes a warning and the report is still sent.
        // overWriteParamsValues then turns that url, and any empty time or description, into
        // "null".
        if(TextUtils.isEmpty(url)){
            Logger.warn(TAG, "----------url is null , please check !!!----------" );
        }
        HashMap<String, String> params = getPublicParams();
        params.put("event_id", "10020|011");
        params.put("status", isSuccess ? "1" : "0");
        params.put("RCTime", time);
        params.put("AuthType", "2");
        params.put("Url",url);
        params.put("Msg", description);
        doRequest(params, "reportWebAuthPageLoadResult");
    }

}
