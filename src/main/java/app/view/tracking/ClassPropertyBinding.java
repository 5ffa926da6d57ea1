/*
 * Takes a view's full runtime class name, such as android.widget.Button, as the value to match.
 */
package app.view.tracking;

import android.view.View;

/**
 * Reads a view's class name.
 */
public class ClassPropertyBinding extends ViewValueMatcher {
    public ClassPropertyBinding(String viewName, String valueSource, String valueType, ReflectSpec accessor, Object expect, String regex) {
        super(viewName, valueSource, valueType, accessor, expect, regex);
    }

    @Override
    public Object readViewValue(View view) {
        return view.getClass().getName();
    }
}
