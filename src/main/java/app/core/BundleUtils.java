/*
 * Copies Android Bundles recursively and trims them to an allowed key set: filterKeys deep-copies
 * the source through deepCopy, which copies nested Bundles and Lists through deepCopyList, and
 * that in turn copies Bundles and Lists nested inside lists; filterKeys then removes every key not
 * in the allowed collection.
 */
package app.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class BundleUtils {

    public static synchronized Bundle filterKeys(Bundle src, Collection<String> key_reserved) {
        if (src == null || key_reserved == null) {
            return new Bundle();
        }
        Bundle ret = deepCopy(src);
        Set<String> allKeys = src.keySet();
        for (String key : allKeys) {
            if (!key_reserved.contains(key)) {
                ret.remove(key);
            }
        }
        return ret;
    }

    public static synchronized Bundle deepCopy(Bundle src) {
        try {
            Bundle newCopy = new Bundle(src);
            for (String key : src.keySet()) {
                Object object = src.get(key);
                if (object instanceof Bundle) {
                    newCopy.putBundle(key, deepCopy((Bundle) object));
                } else if (object instanceof List) {
                    // Any List value is replaced by a fresh ArrayList stored with
                    // putParcelableArrayList, whatever element types it holds.
                    newCopy.putParcelableArrayList(key, new ArrayList(deepCopyList((List) object)));
                }
            }
            return newCopy;
        } catch (NullPointerException e) {
            return src;
        }
    }
    
    public static synchronized List deepCopyList(List src) {
        ArrayList newCopy = new ArrayList(src);
        for (int i = 0; i < src.size(); i++) {
            Object object = src.get(i);
            if (object instanceof Bundle) {
                newCopy.set(i, deepCopy((Bundle) object));
            } else if (object instanceof List) {
                newCopy.set(i, deepCopyList((List) object));
            }
        }
        return newCopy;
    }
}
