package app.view.tracking;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Follows a path of steps down a view tree. The stack holds, for each level, the index of the
 * current child among its siblings of the same class.
 */
public class VisualPathMatcher {
    public final PathStack stack = new PathStack();

    /** Returns view when it matches step at stack level index, else null. */
    public View matchStep(PathStep step, View view, int index, boolean skipTopIndex) {
        if (view == null || !step.matchesClass(view)) {
            return null;
        }
        if (step.id != null && !step.id.equals(idName(view))) {
            return null;
        }
        if (step.index >= 0 && !(skipTopIndex && index == 0) && stack.indices[index] != step.index) {
            return null;
        }
        return view;
    }

    /** Matches rest among the descendants of parent and returns the last view, or null. */
    public View matchRest(View parent, PathStep parentStep, List<PathStep> rest, boolean skipTopIndex) {
        if (rest.isEmpty()) {
            return parent;
        }
        if (!(parent instanceof ViewGroup)) {
            return null;
        }
        if (stack.indices.length == stack.size) {
            return null;
        }
        PathStep step = rest.get(0);
        int index = stack.size++;
        View found = null;
        ViewGroup group = (ViewGroup) parent;
        int sameClass = 0;
        for (int i = 0; i < group.getChildCount() && found == null; i++) {
            View child = group.getChildAt(i);
            if (!step.matchesClass(child)) {
                continue;
            }
            stack.indices[index] = sameClass++;
            if (matchStep(step, child, index, skipTopIndex) != null) {
                found = matchRest(child, step, rest.subList(1, rest.size()), skipTopIndex);
            }
        }
        stack.size--;
        return found;
    }

    public static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static class PathStack {
        public final int[] indices = new int[256];
        public int size;
    }

    public static class PathStep {
        public final String viewClass;
        public final int index;
        public final String id;

        public PathStep(String viewClass, int index, String id) {
            this.viewClass = viewClass;
            this.index = index;
            this.id = id;
        }

        /** A null class matches any view; otherwise the full or simple name of the view's class. */
        public boolean matchesClass(View view) {
            if (viewClass == null) {
                return true;
            }
            Class<?> c = view.getClass();
            return viewClass.equals(c.getName()) || viewClass.equals(c.getSimpleName());
        }
    }
}
