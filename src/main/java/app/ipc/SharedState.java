/*
 * Holds one static string visible across the process; it starts null and is not synchronized.
 */
package app.ipc;

public class SharedState {
    public static String cachedValue;
}
