/*
 * A visual event that also holds a count fixed at construction.
 */
package app.view.tracking;

public class PageEvent extends VisualEvent {
    public final int count;

    public PageEvent(String eventType, int count) {
        super(eventType);
        this.count = count;
    }
}
