package com.evmerel.account.oauth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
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
            Method setStatusBarColor = Window.class
                    .getDeclaredMethod("setStatusBarColor", new Class[] {Integer.TYPE});
            setStatusBarColor.setAccessible(true);

            activity.getWindow().addFlags(WindowManager.LayoutParams
                                          .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            setStatusBarColor.invoke(activity.getWindow(),
                                     new Object[] {Integer.valueOf(Color.TRANSPARENT)});
        } catch (Exception e) {
            // ignore here
        }
    }
}
