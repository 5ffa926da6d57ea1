package app.parse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Consumer;

/**
 * Parses each string with the given format and appends its epoch milliseconds to the list. Strings
 * that fail to parse are logged and skipped, so the list can end up shorter than the input.
 */
public final class DateParser implements Consumer {
    public final List dates;
    public final SimpleDateFormat format;

    @Override
    public final void accept(Object obj) {
        List list = this.dates;
        SimpleDateFormat simpleDateFormat = this.format;
        String str = (String) obj;
        try {
            list.add(Long.valueOf(simpleDateFormat.parse(str).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public DateParser(List list, SimpleDateFormat simpleDateFormat) {
        this.dates = list;
        this.format = simpleDateFormat;
    }
}
