/*
 * Callback interface delivering three integer values plus error information in one call.
 */
package app.callbacks;

import app.core.ErrorInfo;

public interface ResultCallback {
    void onResult(int first, int second, int third, ErrorInfo err);
}
