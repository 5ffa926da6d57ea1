package app.view.tracking;

/**
 * One pending event for a view listener.
 */
public class ViewEventArg {
}
