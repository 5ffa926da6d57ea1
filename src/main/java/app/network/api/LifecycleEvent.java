/*
 * Lifecycle stages; RequestTransformer ends a request when its chosen stage is emitted.
 */
package app.network.api;

public enum LifecycleEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
