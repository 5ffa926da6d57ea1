package text;

/**
 * String-building helpers for log and message text.
 */
public class StringUtils {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
