package app.view.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * A visual-tracking event built from the server's JSON by BinaryUtils.buildEventFromJson.
 */
public abstract class VisualEvent {
    public final String eventType;
    public EventPath path;
    public EventPath nextPath;
    public String json;
    public String type;
    public int id;
    public String eventId;
    public TargetFilter filter;
    public List<EventNode> nodes;
    public List<ViewValueMatcher> valueMatchers;
    public List<RelatedEvent> related;
    public List<RelatedEvent> matchTexts;

    public VisualEvent(String eventType) {
        this.eventType = eventType;
    }

    /** Which pages, dialogs, float windows and popup windows the event applies to. */
    public class TargetFilter {
        public final List<String> pages = new ArrayList<String>();
        public final List<String> dialogs = new ArrayList<String>();
        public final List<String> floatWindows = new ArrayList<String>();
        public final List<String> popupWindows = new ArrayList<String>();
        public boolean anyPage;
        public boolean anyDialog;
        public boolean anyFloatWindow;
        public boolean anyPopupWindow;
    }

    /** Another view whose properties are reported with the event. */
    public static class RelatedEvent {
        public EventPath target;
        public String json;
        public List<ValueMatcher> properties;
    }

    /** The event's own view, checked against match_text. */
    public class MatchTextEvent extends RelatedEvent {
    }
}
