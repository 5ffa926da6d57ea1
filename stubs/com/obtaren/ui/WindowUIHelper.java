// Stand-in for the analytics SDK (com.obtaren), which no registry serves: only the members the project calls.
package com.obtaren.ui;

public class WindowUIHelper {
    public static String getDialogName(String page) {
        return (page == null ? "" : page) + "(dialog)";
    }

    public static String getFloatWindowName(String page) {
        return (page == null ? "" : page) + "(float)";
    }

    public static String getPopupWindowName(String page) {
        return (page == null ? "" : page) + "(popup)";
    }
}
