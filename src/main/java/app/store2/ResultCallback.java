package app.store2;

/**
 * Marker for the telemetry client's result callback; PostRequestTask only checks that one is set.
 */
public interface ResultCallback {
}
