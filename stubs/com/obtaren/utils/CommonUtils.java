// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.obtaren.ObtarenAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

public class CommonUtils {
    public static Context getApplication() {
        return ObtarenUtil.getContext();
    }

    public static boolean isEmpty(Object value) {
        return value == null || TextUtils.isEmpty(value.toString());
    }

    /** No pinned certificate in this stand-in: callers fall back to hostname checks. */
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        return null;
    }

    /** A host passes when it is the upload host set through ObtarenAgent.setUploadURL (or the given one). */
    public static boolean verifyHost(String host, String expected) {
        if (expected == null && ObtarenAgent.uploadUrl != null) {
            expected = Uri.parse(ObtarenAgent.uploadUrl).getHost();
        }
        return !TextUtils.isEmpty(host) && host.equalsIgnoreCase(expected);
    }

    public static String readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getIdFile(Context context, String key) {
        return context.getSharedPreferences("obtaren_id_file", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setIdFile(Context context, String key, String value) {
        context.getSharedPreferences("obtaren_id_file", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String timeConversion(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /** "pkg.Class.method" gives "pkg.Class". */
    public static String getClassPath(String entry) {
        return entry == null || entry.lastIndexOf('.') < 0 ? entry : entry.substring(0, entry.lastIndexOf('.'));
    }

    /** "pkg.Class.method" gives "method". */
    public static String getMethod(String entry) {
        return entry == null ? null : entry.substring(entry.lastIndexOf('.') + 1);
    }

    public static Object reflexUtils(String classPath, String methodName, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName(classPath).getMethod(methodName, types);
            return method.invoke(null, args);
        } catch (Throwable e) {
            ExceptionUtil.exceptionPrint(e);
            return null;
        }
    }
}
