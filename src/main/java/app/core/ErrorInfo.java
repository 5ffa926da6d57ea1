/*
 * Holds a 64-bit error code and an optional chained cause, printing the chain as hex. Codes pass
 * through encode, which returns its input unchanged, in both setCode and the two-argument
 * constructor. report only logs a warning, matches returns false and handle does nothing.
 */
package app.core;

import android.content.Context;

import app.store2.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

public class ErrorInfo {
    public long errorCode = 0;
    public ErrorInfo cause = null;
    @SuppressWarnings("unused")
    public Context context;
    
    public static ArrayList<Long> history = new ArrayList<Long>();
    
    public void report(String crashId, String stackTrace, 
            String location, String manufacturer, String model) {
        DebugLog.logWarnCaller("[UTIL]", "ErrorInfo", DebugLog.LogKind.M, "not support");
    }
    
    public long encode(long srcCode) {
        return srcCode;
    }
    
    public ErrorInfo() {
        errorCode = 0;
    }
    
    public void setCode(long code) {
        errorCode = encode(code);
    }
    
    public boolean isEmptyCode() {
        // Only the low 32 bits count, so 0x1000000000, which has only source bits set, is empty.
        return (errorCode & (0x00000000FFFFFFFFL)) == 0;
    }
    
    public boolean matches(String crashId, String stackTrace, 
            String manufacturer, int fixCount) {
        return false;
    }
    
    public void handle(RequestParams params, String errorTitle) {
    }
    
    public ErrorInfo(long errorLevelValue, int errorType) {
        errorCode = encode(ErrorCodes.combine(errorLevelValue, errorType));
    }
    
    @Override
    public String toString() {
        String info = String.format(Locale.US, "0x%016X", errorCode);
        synchronized(this) {
            if (cause != null) {
                // Each cause prints through its own toString, giving chains such as
                // "0x0000001000000005 < 0x0000000000000000".
                info += " < " + cause;
            }
            return info;
        }
    }
}
