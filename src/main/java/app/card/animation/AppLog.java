package app.card.animation;

import android.util.Log;

import app.ipc.BinaryUtils;

/**
 * 日志封装类，用于调式时输出信息
 */
public class AppLog {

    /**
     * 输出错误日志
     *
     * @param classType The class type.
     * @param errorInfo The error information string.
     */
    public static void error(String classType, String errorInfo) {
        // Every tag is the prefix plus the caller's name, passed through BinaryUtils.addLogPrefix before
        // it reaches Log.
        String tagInfo = "ACMEWidget-";
        Log.e(BinaryUtils.addLogPrefix(tagInfo + classType), errorInfo);
    }

    /**
     * 输出错误日志和抛出异常信息
     *
     * @param classType The class type.
     * @param errorInfo The error information string.
     * @param throwable The Throwable object.
     */
    public static void errorWithThrowable(String classType, String errorInfo, Throwable throwable) {
        String tagInfo = "ACMEWidget-";
        Log.e(BinaryUtils.addLogPrefix(tagInfo + classType), errorInfo, throwable);
    }

    /**
     * 输出冗长日志。
     *
     * @param classType 调用的类
     * @param logInfo 日志信息
     *
     */
    public static void verbose(String classType, String logInfo) {
        String tagInfo = "ACMEWidget-";
        Log.v(BinaryUtils.addLogPrefix(tagInfo + classType), logInfo);
    }

    /**
     * 输出警告日志。
     *
     * @param classType 调用的类
     * @param warningInfo 日志信息
     *
     */
    public static void warning(String classType, String warningInfo) {
        String tagInfo = "ACMEWidget-";
        Log.w(BinaryUtils.addLogPrefix(tagInfo + classType), warningInfo);
    }

    /**
     * 输出普通信息级别的日志。
     *
     * @param classType 调用的类
     * @param message 日志信息
     *
     */
    public static void info(String classType, String message) {
        String tagInfo = "ACMEWidget-";
        // info and debug go through BinaryUtils.logInfo rather than android.util.Log, so both
        // share that one output path.
        BinaryUtils.logInfo(tagInfo + classType, message);
    }

    /**
     * 输出调试日志。
     *
     * @param classType 调用的类
     * @param debugInfo 日志信息
     *
     */
    public static void debug(String classType, String debugInfo) {
        String tagInfo = "ACMEWidget-";
        BinaryUtils.logInfo(tagInfo + classType, debugInfo);
    }

    /**
     * 输出异常日志。
     *
     * @param method 调用的方法
     * @param e 异常
     */
    public static void logException(String method, Exception e) {
        String exceptionFormat = "method:[";
        // The prefix is passed as classType, so error adds it again and the tag starts with the
        // prefix twice. Only the message is logged, without the stack trace, and a null message
        // appears as "null".
        AppLog.error("ACMEWidget-",
                exceptionFormat + method + "]get Exception e:" + e.getMessage());
    }
}
