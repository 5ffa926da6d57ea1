/*
 * Static helpers that start a StringBuilder from a prefix or join values into a String.
 * startMessage, startBuilder, create and the two startBuilder variants all go through newBuilder.
 */
package text;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * String-building helpers for log and message text.
 */
public class StringUtils {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startMessage(String start) { return newBuilder(start); }

    public static StringBuilder startBuilder(String start) { return newBuilder(start); }

    public static StringBuilder create(String start) { return newBuilder(start); }

    /** The parts' texts one after another. */
    public static String concat(Object... parts) { return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining()); }

    /**
     * Plain concatenation: key "slot" with index 2 gives "slot2".
     */
    public static String keyWithIndex(String key, int index) { return key + index; }

    /**
     * Appends to the given builder before converting, so the caller's builder keeps the added
     * text.
     */
    public static String appendAndBuild(StringBuilder start, int value, String end) { return start.append(value).append(end).toString(); }

    public static StringBuilder startBuilderWithValues(String start, int first, String middle, int second, String end) {
        return newBuilder(start).append(first).append(middle).append(second).append(end);
    }

    public static StringBuilder startBuilderWithSuffix(String start, String suffix) {
        return newBuilder(start).append(suffix);
    }

    /** (a - b) * scale + offset. */
    public static float scaleOffset(float a, float b, float scale, float offset) {
        // Example: a 5, b 2, scale 3 and offset 1 give (5 - 2) * 3 + 1 = 10.
        return (a - b) * scale + offset;
    }
}
