/*
 * Reads the country code, product series and overseas flag from Android system properties once, in
 * a lazily created singleton, and serves them from fields afterwards. The country code is resolved
 * through a chain of fallbacks in the constructor. None of these values change for the life of the
 * process.
 */
package com.evmerel.account.base.utils;

import common.log.util.Logger;

import java.lang.reflect.Method;

public class AccountSystemProperties {

    private static final String TAG = "AccountSystemProperties";

    private static final String SYSTEM_KEY_COUNTRY_CODE_NEW = "ro.product.country.region"; // 国际化二字码
    private static final String SYSTEM_KEY_COUNTRY_CODE_OLD = "ro.product.customize.bbk"; // 国际化二字码
    private static final String SYSTEM_KEY_SERIES = "ro.vivo.product.series"; // 系列
    private static final String SYSTEM_KEY_OVERSEAS = "ro.vivo.product.overseas"; // 系统属性来判断是不是国内版本

    private boolean mIsOverseas;
    private String mProductSeries;
    private String mCountryCode;

    private volatile static AccountSystemProperties instance;

    private AccountSystemProperties() {

        // 先查找新的属性ro.product.country.region，空了再查找老的属性ro.product.customize.bbk
        mCountryCode = getSystemProperties(SYSTEM_KEY_COUNTRY_CODE_NEW, "N");
        // "N" is the sentinel default. It means the new property was missing or empty, and that
        // triggers the lookup of the old property.
        if ("N".equals(mCountryCode)) {
            mCountryCode = getSystemProperties(SYSTEM_KEY_COUNTRY_CODE_OLD, "N");
        }
        // Fall back to SG when neither property is set
        if ("N".equals(mCountryCode)) {
            mCountryCode = "SG";
        }
        // Only the exact string "yes" counts as overseas. For example, with the overseas property
        // "no" and region "IN" the code becomes "CN". With "yes" and neither region property set,
        // it becomes "SG".
        mIsOverseas = "yes".equals(getSystemProperties(SYSTEM_KEY_OVERSEAS, "no"));
        // 国内版本适配，直接设为CN
        if (!mIsOverseas) {
            mCountryCode = "CN";
        }

        mProductSeries = getSystemProperties(SYSTEM_KEY_SERIES, "");
    }

    public static synchronized AccountSystemProperties getInstance() {
        if (instance == null) {
            synchronized (AccountSystemProperties.class) {
                if (instance == null) {
                    instance = new AccountSystemProperties();
                }
            }
        }
        return instance;
    }

    /**
     * 属性值为空时，开发者可返回默认的值
     *
     * @param defaultValue 如果属性值为空，返回该值
     */
    public static String getSystemProperties(String key, String defaultValue) {
        String ret;
        try {
            // Reflection is used because android.os.SystemProperties is not in the public SDK. If
            // the lookup or the invocation fails, the method logs the error and returns
            // defaultValue.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            ret = (String) (get.invoke(null, key));
        } catch (Exception e) {
            ret = defaultValue;
            Logger.error(TAG, "", e);
        }
        if (ret == null || ret.length() == 0) {
            ret = defaultValue;
        }
        return ret;
    }

    // 系列字段
    public String getProductSeries() {
        return mProductSeries;
    }

    // 是否是海外版本
    public boolean isOverseas() {
        return mIsOverseas;
    }

    // 国际话二字码
    public String getCountryCode() {
        Logger.debug(TAG, "countryCode : " + mCountryCode);
        return mCountryCode;
    }
}
