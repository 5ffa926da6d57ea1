/*
 * Builds variable-font Typefaces at a weight and caches each one under face plus n. The wght axis
 * gets n times ten, so n = 50 gives "'wght' 500". A failed build is logged, returns null and is
 * not cached, so a later call tries again.
 */
package app.card.animation;

import android.graphics.Typeface;

import java.util.HashMap;

/**
 * 封装设置字体的工具类，按字重缓存可变字体
 */
public class TypefaceCache {


    public static final HashMap<String, Typeface> cache = new HashMap<>();


    public static Typeface getVariableTypeface(String face,int n){

        if (cache.containsKey(face + n)) {
            return cache.get(face + n);
        } else {
            String feature = "'wght' " + n * 10;
            try {
                Typeface build = new Typeface.Builder(face)
                        .setFontVariationSettings(feature)
                        .build();
                cache.put(face + n, build);
                return build;
            } catch (Exception e) {
               AppLog.info("TypefaceUtils", "getHanYiTypeface exception: " + e.getMessage());
            }
        }
        return null;
    }


}
