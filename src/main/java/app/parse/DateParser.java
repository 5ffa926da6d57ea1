/*
 * Collects date strings as epoch milliseconds: each accepted item is cast to String, parsed with
 * the shared format and appended to the shared list.
 */
package app.parse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Consumer;

public final class DateParser implements Consumer {
    public final List dates;
    public final SimpleDateFormat format;

    @Override
    public final void accept(Object item) {
        List dates = this.dates;
        SimpleDateFormat format = this.format;
        String dateText = (String) item;
        try {
            dates.add(Long.valueOf(format.parse(dateText).getTime()));
        } catch (ParseException e) {
            // Unparseable text only prints a stack trace and adds nothing, so the list can end up
            // shorter than the input.
            e.printStackTrace();
        }
    }

    public DateParser(List dates, SimpleDateFormat format) {
        this.dates = dates;
        this.format = format;
    }
}
