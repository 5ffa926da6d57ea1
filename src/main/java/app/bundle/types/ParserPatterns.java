/*
 * Log tag named after DefinitionParser, plus two regexes: one for a line that starts with a
 * bracketed name, one for key=value pairs.
 */
package app.bundle.types;

import java.util.regex.Pattern;

public class ParserPatterns
{
    public static final String TAG = DefinitionParser.class.getSimpleName();
    public static final Pattern BRACKET_PATTERN = Pattern.compile("^\\[(.+)\\]");
    /**
     * Both groups are greedy, so the split falls at the last '=': "a=b=c" gives key "a=b" and
     * value "c".
     */
    public static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(.+)=(.+)");
}
