package app.device.session;

import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.callbacks.ChangeListener;
import app.callbacks.Reservable;
import app.core.ErrorInfo;

/**
 * The response callbacks OhqBleDevice calls on the session's WL and SYS listeners.
 */
public class SessionCallbacks {
    public interface WlResponseCallback extends Reservable {
        void onWlResponse(CommandFrame request, ErrorInfo result);
    }

    public interface SysResponseCallback extends ChangeListener {
        void onSysResponse(FrameBuffer command, ErrorInfo result);
    }
}
