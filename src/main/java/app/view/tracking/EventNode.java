package app.view.tracking;

/**
 * A node that follows a visual event through the view tree.
 */
public interface EventNode {
}
