package text;

/**
 * String-building helpers for log and message text.
 */
public class StringUtils {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startBuilderWithValues(String start, int first, String middle, int second, String end) {
        return newBuilder(start).append(first).append(middle).append(second).append(end);
    }

    public static StringBuilder startBuilderWithSuffix(String start, String suffix) {
        return newBuilder(start).append(suffix);
    }

    /** (a - b) * scale + offset. */
    public static float scaleOffset(float a, float b, float scale, float offset) {
        return (a - b) * scale + offset;
    }
}
