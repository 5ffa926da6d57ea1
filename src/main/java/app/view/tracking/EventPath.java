/*
 * Parses an event's view path from JSON into steps and page-entry indices. When the first entry
 * comes before the last step, it builds nextPath from the steps after that entry.
 */
package app.view.tracking;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of views a visual event names: "path" lists the steps from the root view
 * ({"class", "index", "id"}), "entries" the steps ({"index"}) where a page is entered.
 */
public class EventPath {
    public List<VisualPathMatcher.PathStep> steps;
    public List<PathEntry> entries;
    public int startIndex;
    public List<ValueMatcher> matchers;
    public EventPath nextPath;

    public EventPath(JSONObject json, boolean isHybrid) {
        JSONArray path = json.optJSONArray("path");
        if (path != null) {
            steps = new ArrayList<VisualPathMatcher.PathStep>();
            for (int i = 0; i < path.length(); i++) {
                JSONObject step = path.optJSONObject(i);
                // Elements that are not objects are skipped, which shifts the positions of the
                // steps after them.
                if (step != null) {
                    // A missing class or id becomes null, which matches any class or id; a missing
                    // index becomes -1, which turns off the sibling-index check.
                    steps.add(new VisualPathMatcher.PathStep(step.optString("class", null),
                            step.optInt("index", -1), step.optString("id", null)));
                }
            }
        }
        JSONArray pageEntries = json.optJSONArray("entries");
        if (pageEntries != null) {
            entries = new ArrayList<PathEntry>();
            for (int i = 0; i < pageEntries.length(); i++) {
                JSONObject entry = pageEntries.optJSONObject(i);
                if (entry != null) {
                    entries.add(new PathEntry(entry.optInt("index", 0)));
                }
            }
        }
        // Only the first entry counts. With 5 steps and entry index 2, 2 < 4, so nextPath holds
        // steps 3 and 4 with startIndex 3; an entry at index 4 gives no nextPath.
        if (steps != null && entries != null && !entries.isEmpty() && entries.get(0).index < steps.size() - 1) {
            nextPath = new EventPath(steps, entries.get(0).index + 1);
        }
    }

    /** The part of steps from startIndex on. */
    public EventPath(List<VisualPathMatcher.PathStep> steps, int startIndex) {
        // Copies the sublist so it does not depend on the source list; entries, matchers and
        // nextPath stay null here.
        this.steps = new ArrayList<VisualPathMatcher.PathStep>(steps.subList(startIndex, steps.size()));
        this.startIndex = startIndex;
    }

    public static class PathEntry {
        public final int index;

        public PathEntry(int index) {
            this.index = index;
        }
    }
}
