package ogsc.stp;

import java.io.Serializable;
import java.util.Calendar;

/**
 * {@link Calendar} を保持するクラス。
 */
public class CalendarHolder implements Serializable {
    /** カレンダーオブジェクト。 */
    public Calendar calendar;
    /**
     * コンストラクタ。
     * <br>
     * カレンダーオブジェクトを新規作成して保持。
     */
    public CalendarHolder() {
        // getInstance takes the default time zone and locale at construction time.
        calendar = Calendar.getInstance();
    }
}
