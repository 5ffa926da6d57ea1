package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.FilterCallback;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.ipc.BinaryUtils;
import app.statemachine.StateMachine;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import statemachine.callback.Action;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds one device session's state; the Action fields below read and write it and post their work
 * through handler.
 */
public class DeviceSession implements StpCallback {

    public String logTag = "m";
    public EmptyPlaceholder buffer = new EmptyPlaceholder();

    // state
    public FrameObserver connection = null;
    public SharedPreferences preferences = null;
    public Bundle settings = createDefaultCapabilities();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public ArrayList<FrameBuffer> pendingResponses = new ArrayList<>();
    public byte[] commandBytes = null;
    public String lastError = null;
    public boolean enabled = true;

    public Bundle pendingBundle = null;
    public Bundle lastRequestBundle = null;
    public boolean ready = true;
    public CalendarHolder listener = null;

    public ArrayList<CommandFrame> sentCommands = new ArrayList<>();
    public Calendar startTime = null;

    public int retryCount = 0;
    public ArrayList<FrameBuffer> resultList = new ArrayList<>();
    public Handler handler;

    public BundleCallback settingCallback = null;
    public FilterCallback vitalDataCallback = null;

    public ErrorInfo lastResult = BinaryUtils.toErrorInfo(0);

    //
    // バイタルデータ取得完了をコールバックへ通知
    //
    public Action vitalDataCallback2 = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            DebugLog.LogKind       L = DebugLog.LogKind.M;

            Bundle setting = null;

            // Settings are built only when lastResult carries no error code and a bundle is
            // pending; otherwise the callback receives a null bundle.
            if (lastResult.isEmptyCode()) {
                if (pendingBundle != null) {
                    // applySettings gets the copy, so pendingBundle itself is never passed on.
                    final Bundle deepCopy = BundleUtils.deepCopy(pendingBundle);
                    setting = applySettings(DeviceSession.this, deepCopy);
                }
            }

            // These are copied into finals so the posted task reports the values seen now, even if
            // the session fields change before the handler runs.
            final FilterCallback    filterCallback  = vitalDataCallback;
            final Bundle            filterBundle    = setting;
            final CalendarHolder    calendarHolder  = listener;
            final ErrorInfo         errorInfo       = lastResult;

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (filterCallback != null) {
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "callback.onGetVitalDataCompleted", DebugLog.LogKind.S, calendarHolder, ",", Boolean.TRUE, ",", errorInfo);
                        DebugLog.logAlways("[OGSC]", DeviceSession.this.logTag, "callback.onGetVitalDataCompleted", L, "onGetVitalDataCount=", retryCount);
                        filterCallback.filter(filterBundle, calendarHolder, true, errorInfo);
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "callback.onGetVitalDataCompleted", DebugLog.LogKind.E);

                    } else {
						DebugLog.logWarn("[OGSC]", DeviceSession.this.logTag, "onFinishReadMeasurement", L, "callback is null.");
                    }
                }
            };
            // With no handler the task never runs, so neither the callback nor the warning
            // happens.
            if (handler != null) {
                handler.post(task);
            }
        }
    };

    //
    // 引数 (Bundle, CalendarHolder, Boolean) を保持
    //
    public Action settingsCallback = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            final String logTag = DeviceSession.this.logTag;
            final Class[] expect = new Class[] { Bundle.class, CalendarHolder.class, Boolean.class };

            // The three fields change only when args match Bundle, CalendarHolder and Boolean in
            // that order; otherwise the earlier values stay.
            if (StateMachine.argsMatch(expect, args)) {

                DeviceSession.this.lastRequestBundle = (Bundle)         args[0];
                DeviceSession.this.listener          = (CalendarHolder) args[1];
                DeviceSession.this.ready             = (Boolean)        args[2];

            }
        }
    };

    //
    // 測定終了イベントをステートマシンへ送る
    //
    public Action finishMeasurementCallback = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            final String logTag = DeviceSession.this.logTag;
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    // reply
                    Object[] reply = new Object[] {
                            BinaryUtils.toErrorInfo(0)
                    };
                    // The event is posted from the handler's thread, not from the thread that
                    // called perform.
                    DeviceSession.this.getStateMachine().postEvent("INNER_EVT_FINISH_MEASUREMENT", resultCallback, reply);
                }
            };
            // Without a handler the finish event is never posted.
            if (handler != null) {
                handler.post(task);
            }
        }
    };
}
