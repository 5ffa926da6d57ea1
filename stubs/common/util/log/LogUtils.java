// Stand-in for the vivo account SDK's log util under the name OauthClient uses (no registry serves
// it): the same android.util.Log output as common.log.util.Logger.
package common.util.log;

import common.log.util.Logger;

public class LogUtils {
    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Logger.error(tag, msg, e);
    }
}
