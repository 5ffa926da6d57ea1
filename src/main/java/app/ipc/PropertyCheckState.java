package app.ipc;

/**
 * The outcome of the last property check: code 200 passes, 201 refuses, 202 and 203 flag a value;
 * fixedValue is a replacement value a checker may supply.
 */
public class PropertyCheckState {
    public static int code = 200;
    public static String message;
    public static String fixedValue;
}
