/*
 * An event node that declares no members of its own.
 */
package app.view.tracking;

public class ViewTreeTracker implements EventNode {
}
