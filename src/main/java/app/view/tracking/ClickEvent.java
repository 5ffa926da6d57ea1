/*
 * A visual event that also holds a count fixed at construction.
 */
package app.view.tracking;

public class ClickEvent extends VisualEvent {
    public final int count;

    public ClickEvent(String eventType, int count) {
        super(eventType);
        this.count = count;
    }
}
