/*
 * Mutable holder for a view id together with the view and its children; parent is left unset by
 * the constructor.
 */
package app.view.tracking;

import android.view.View;

import java.util.List;

public class ViewTarget {
    public final int viewId;
    public View parent;
    public List<View> children;
    public View view;

    public ViewTarget(int viewId, List<View> children, View view) {
        this.viewId = viewId;
        this.children = children;
        this.view = view;
    }
}
