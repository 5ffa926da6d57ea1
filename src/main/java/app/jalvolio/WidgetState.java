package app.jalvolio;

// data class for widget state
public class WidgetState {
    public int status = 0;  // 0 cleared, 2 binding, 3 bound, 31 syncing, 4 synced, 5 user slots checked; negative on failure
    public String indexFlags;
    public String errorMessage;
    public String deviceType;
    public int bindMode;  // set to 2 by the fast-bind screen's listeners

    private WidgetState() {}

    /**
     * Holder gives one process-wide instance, created when first accessed.
     */
    public static class WidgetStateHolder {
        public static WidgetState instance = new WidgetState();
    }
}
