/*
 * Serializable callback that takes a Bundle, a CalendarHolder, a flag and an ErrorInfo, and
 * returns an int.
 */
package app.ble.callbacks;

import android.os.Bundle;

import ogsc.stp.CalendarHolder;

import app.core.ErrorInfo;

import java.io.Serializable;

public interface FilterCallback extends Serializable
{
    int filter(Bundle bundle, CalendarHolder holder, boolean bool, ErrorInfo error);
}
