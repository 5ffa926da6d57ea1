/*
 * Checks the merge used for GATT settings. BundleUtils.filterKeys is given the current key set,
 * and putAll then copies only the keys that the current Bundle already has, with a nested Bundle
 * arriving as a copy.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GATT layer merges a caller's settings into its own as OhqBleDevice does: only known keys, deep-copied. */
@RunWith(RobolectricTestRunner.class)
public class BundleUtilsTest {
    @Test
    public void settingsUpdateTakesOnlyKnownKeysAndCopiesNestedBundles() {
        Bundle current = new Bundle();
        current.putInt("timeout", 10);
        current.putBundle("retry", new Bundle());
        Bundle nested = new Bundle();
        nested.putInt("count", 3);
        Bundle update = new Bundle();
        update.putInt("timeout", 30);
        update.putBundle("retry", nested);
        update.putString("unknown", "x");

        // Filtering by current.keySet() drops "unknown"; putAll then replaces timeout 10 with 30
        // and replaces the empty retry Bundle.
        current.putAll(BundleUtils.filterKeys(update, current.keySet()));

        assertEquals(30, current.getInt("timeout"));
        assertEquals(3, current.getBundle("retry").getInt("count"));
        // assertNotSame shows the nested Bundle was copied, so a later change to nested would not
        // reach current.
        assertNotSame(nested, current.getBundle("retry"));
        assertFalse(current.containsKey("unknown"));
    }
}
