// Stand-in for the vivo launcher's widget host interface, which no registry serves: the hooks the host calls
// on a widget view (AlvaNexView implements them), plus the ROM's setNightMode, here a no-op.
package com.vivo.common.widget;

import android.os.Bundle;

public interface BBKAnimWidgetBase {
    void onActive(int viewAreaLeft, int viewAreaTop);

    void onInactive(int animatorType);

    void onWidgetStateChange(int state, Bundle data);

    void updateWidgetId(int widgetId);

    void onWidgetColorChange(String colorId, Bundle data);

    String getWidgetDeepShortcutsData();

    default void setNightMode(int mode) {
    }
}
