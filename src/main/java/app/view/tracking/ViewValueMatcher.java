/*
 * Decides whether a candidate view yields an expected value. extractValue gets the raw value in
 * one of three ways: the expected value itself, readViewValue, or a reflected field or method
 * named by accessor. convertValue then narrows that value with the regex and converts it by
 * valueType, and matches compares the result with expected. Exceptions during regex, parsing or
 * comparison are printed and end as a false or unconverted result.
 */
package app.view.tracking;

import android.text.TextUtils;
import android.view.View;

import com.obtaren.utils.AnsReflectUtils;
import com.obtaren.utils.ExceptionUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewValueMatcher implements ValueMatcher {
    public final String viewName;
    public final String valueSource;
    public final String valueType;
    public final ReflectSpec accessor;
    public final Object expected;
    public final String regex;

    public ViewValueMatcher(String viewName, String valueSource, String valueType, ReflectSpec accessor, Object expect, String regex) {
        this.viewName = viewName;
        this.valueSource = valueSource;
        this.valueType = valueType;
        this.accessor = accessor;
        this.expected = expect;
        this.regex = regex;
    }

    @Override
    public boolean matches(Object candidate) {
        Object actual = extractValue(candidate);
        Object expect = expected;

        // A view that yields nothing, or a matcher without an expected value, never matches.
        if (null == actual || null == expect) {
            return false;
        }

        try {
            // 文本比较
            if (actual instanceof String && expect instanceof CharSequence) {
                return actual.equals(expect);
            }

            // 数字比较
            if ("number".equals(valueType)) {
                // The cast works only when convertValue parsed a Double; otherwise the
                // ClassCastException is caught and the result is false. For example, regex "\d+"
                // on "Price 42 USD" gives 42.0, and an expected "42" parses to 42.0, so it
                // matches. Other combinations fall through to an identity comparison.
                return (Double) actual == Double.parseDouble(expect.toString());
            }

            // 对象比较
            return actual == expect;
        } catch (Throwable e) {
            ExceptionUtil.exceptionPrint(e);
        }
        return false;
    }

    public Object extractValue(Object source) {
        Object retval;
        // With a non-empty valueSource and an expected value, the expected value itself is
        // returned (after conversion) and the candidate is ignored.
        if (!TextUtils.isEmpty(valueSource) && null != expected) {
            retval = expected;
        } else if (source instanceof View && !TextUtils.isEmpty(viewName)) {
            View view = (View) source;

            if (null == accessor) { // 默认读取方式由子类实现
                retval = readViewValue(view);
            } else if (null == accessor.paramTypes) {
                retval = AnsReflectUtils.getField(view, accessor.reflectName);
            } else {
                retval = AnsReflectUtils.invokeMethod(view, accessor.reflectName, accessor.paramTypes, accessor.params);
            }
        } else {
            return null;
        }

        return convertValue(retval);
    }

    /**
     * 视图真实值获取方法，该方法由子类实现.
     *
     * @param view    目标视图
     * @return        视图值，比如 {@link android.widget.TextView} 控件，可实现获取文本
     */
    public Object readViewValue(View view) {
        return null;
    }

    /**
     * 转换最终视图的真实值：若匹配正则，则取匹配文本，否则取传入值 raw 的文本；再按 valueType 转换类型.
     *
     * @param raw 获取的原始值，比如从 {@link android.widget.TextView} 控件获取值
     * @return 转换后的值
     */
    public Object convertValue(Object raw) {
        Object nRaw = raw;
        if (null == raw) {
            return null;
        }

        // The regex applies only to String values; it uses the first match found, and if nothing
        // matches the whole text is kept.
        if (!TextUtils.isEmpty(regex) && raw instanceof String) {
            try {
                Pattern p = Pattern.compile(regex);
                Matcher macher = p.matcher(raw.toString());
                boolean rlt = macher.find();
                if (rlt) {
                    nRaw = macher.group();
                }
            } catch (Throwable e) {
                ExceptionUtil.exceptionPrint(e);
            }
        }
        // From here on every result starts as text, so non-string raw values are turned into their
        // toString form first.
        String rlt = nRaw.toString();

        switch (valueType) {
            case "number":
                try {
                    return Double.parseDouble(rlt);
                } catch (Throwable e) {
                    ExceptionUtil.exceptionPrint(e);
                }
                break;
            // parseBoolean yields true only for "true" in any letter case; any other text,
            // including "1", gives false.
            case "bool":
                try {
                    return Boolean.parseBoolean(rlt);
                } catch (Throwable e) {
                    ExceptionUtil.exceptionPrint(e);
                }
                break;
            case "string":
                // 允许传递最多1000个字符
                if (rlt.length() > 1000) {
                    rlt = rlt.substring(0, 1000);
                }
                break;
            default:
                // 其他类型直接返回文本
                break;
        }
        // Reached when number parsing fails or the type is "bool"-less text, so the text is
        // returned unconverted.
        return rlt;
    }
}
