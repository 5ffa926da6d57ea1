/*
 * Holds a static two-element int array, filled once at class load.
 */
package app.ui.attr;

public final class StyleAttrs {
    public static final int[] attrIds;

    static {
        attrIds = new int[]{2130968851, 2130969518};
    }
}
