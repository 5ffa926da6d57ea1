/*
 * Makes an activity's content lay out behind the status bar and tries to make that bar
 * transparent. The window gets the overscan and stable full-screen layout flags, then
 * Window.setStatusBarColor is found by reflection and called with transparent. Any exception
 * silently stops the remaining steps and keeps whatever was already applied.
 */
package com.evmerel.account.oauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class FullScreenHelper {

    @SuppressLint("NewApi")
    public static void enableFullScreen(Activity activity) {
        try {
            activity.getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN
                    );
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            Method setStatusBarColor = Window.class
                    .getDeclaredMethod("setStatusBarColor", new Class[] {Integer.TYPE});
            setStatusBarColor.setAccessible(true);

            // The status bar colour set below only takes effect while the window draws the system
            // bar backgrounds.
            activity.getWindow().addFlags(WindowManager.LayoutParams
                                          .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            setStatusBarColor.invoke(activity.getWindow(),
                                     new Object[] {Integer.valueOf(Color.TRANSPARENT)});
        } catch (Exception e) {
            // ignore here
        }
    }
}
