package app.callbacks;

/**
 * Marker interface with no methods. Implementing it adds no behavior.
 */
public interface Disposable {
}
