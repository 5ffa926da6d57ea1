/*
 * Takes a TextView's text as a plain String to match. Any other view, or a null text, gives null.
 */
package app.view.tracking;

import android.view.View;
import android.widget.TextView;

/**
 * Reads a TextView's text.
 */
public class TextPropertyBinding extends ViewValueMatcher {
    public TextPropertyBinding(String viewName, String valueSource, String valueType, ReflectSpec accessor, Object expect, String regex) {
        super(viewName, valueSource, valueType, accessor, expect, regex);
    }

    @Override
    public Object readViewValue(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // toString drops any styling spans and keeps only the characters.
            return text == null ? null : text.toString();
        }
        return null;
    }
}
