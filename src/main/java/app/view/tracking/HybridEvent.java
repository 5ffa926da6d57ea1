/*
 * A visual event that holds nothing beyond its event type.
 */
package app.view.tracking;

public class HybridEvent extends VisualEvent {
    public HybridEvent(String eventType) {
        super(eventType);
    }
}
