/*
 * Static status bar helpers. One pads a view so it can sit under a translucent bar. Another sets
 * the bar's colour with dark icons through reflection, and the last delegates to FullScreenHelper.
 */
package com.evmerel.account.oauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class StatusBarUtils extends Activity {
    public StatusBarUtils() {
    }

    public static void setStatusBarViewLayout(View statusBarView) {
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        statusBarView.setVisibility(View.VISIBLE);
        int statusBarHeight = statusBarView.getResources().getDimensionPixelSize(
                statusBarView.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // A positive height grows by the bar height, e.g. 48 px with a 24 px bar becomes 72 px;
        // match-parent or wrap-content values are replaced by the bar height alone. Each call adds
        // again, so call it once per view.
        if (layoutParams.height > 0) {
            layoutParams.height += statusBarHeight;
        } else {
            layoutParams.height = statusBarHeight;
        }

        // The matching top padding keeps the view's content below the bar inside the added height.
        statusBarView.setPadding(statusBarView.getPaddingStart(),
                                 statusBarView.getPaddingTop() + statusBarHeight,
                                 statusBarView.getPaddingEnd(),
                                 statusBarView.getPaddingBottom());
    }

    @SuppressLint("NewApi")
    public static void setStatusBarColor(Context context, int statusColor) {
        // A context that is not an Activity fails the cast, and the catch swallows the error,
        // leaving the bar unchanged.
        try {
            ((Activity) context).getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = ((Activity) context).getWindow().getDecorView();
            // ORs in the light-status-bar flag so existing system UI flags survive while the icons
            // switch to dark.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            Method setStatusBarColor = Window.class
                    .getDeclaredMethod("setStatusBarColor", new Class[] {Integer.TYPE});
            setStatusBarColor.setAccessible(true);
            setStatusBarColor.invoke(((Activity) context).getWindow(), new Object[] {Integer.valueOf(statusColor)});
        } catch (Exception e) {
            // ignore here
        }
    }

    @SuppressLint({"NewApi"})
    public static void setStatusBarFullScreen(Activity activity) {
        FullScreenHelper.enableFullScreen(activity);
    }
}
