/*
 * Groups data for one session: the previous and current state as Bundles, two broadcast counters,
 * and timing fields in milliseconds whose timeout starts at 20. None of its classes have methods.
 */
package ohq.frame.detector;

import android.os.Bundle;

public class SessionState {
    public static class SessionCounters {
        public int actionUuidCount = 0;
        public int aclConnectedCount = 0;
    }
    public static class SessionTimings {
        public long startMillis = 0;
        public long endMillis = 0;
        public long lastMillis = 0;
        public long elapsedMillis = 0;
        public long timeoutMillis = 20;
    }
    public Bundle lastState = null;
    public Bundle currentState = null;
    public SessionCounters counters = new SessionCounters();
    public SessionState.SessionTimings timings = new SessionState.SessionTimings();
    public long startTime = 0;

}
