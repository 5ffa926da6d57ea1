/*
 * A packet type with no fields or methods, constructed from a count, byte data and a start and end
 * Calendar.
 */
package ogsc.stp;

import java.util.Calendar;

public class TimestampedPacket {
    /**
     * コンストラクタ。
     * <br>
     * 引数は保持しない。
     */
    public TimestampedPacket(int count, byte[] datas, Calendar start, Calendar end) {
    }
}
