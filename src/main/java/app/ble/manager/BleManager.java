/*
 * Singleton that sets up BLE scanning for several health-device services and changes the scan mode
 * and a partial wake lock as the screen turns on and off. The constructor gives the shared
 * BleScanner seven service-UUID scan filters and starts a handler thread for delivering results.
 * It then builds the screen state machine and registers a receiver that turns screen broadcasts
 * into machine events. State actions read the static defaults bundle to choose a BLE scan mode and
 * a wake lock timeout. matchesFilters and parseMsd read manufacturer specific data for
 * ScanCallbackHandler, and stopScan finds the scanner callback registered for a listener.
 */
package app.ble.manager;

import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.PowerManager;

import app.bluetooth.ble.BleDevice;
import app.bluetooth.BleScanner;

import ble.gatt.callback.ResponseCallback;

import ble.gatt.uuids.ServiceUuids;

import app.core.BundleUtils;
import app.core.ByteOrder2;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;

import ohq.frame.detector.AppDetector;

import app.callbacks.Disposable;

import app.statemachine.ConditionalState;
import app.statemachine.Region;
import app.statemachine.StateMachine;
import app.statemachine.StateMachine2;

import statemachine.callback.Action;
import statemachine.callback.Callback;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;

import app.statemachine.state.EventResult;


import app.ipc.BinaryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.omron.healthcare.communicationlibrary.ohq.OHQNotificationService;

/**
 * A <code>BleManager</code> implementation is a manager class for bluetooth scanning.
 *
 * <p>
 * It keeps a state machine which follows the phone screen state.
 * </p>
 */
public class BleManager
{
    /**
     * Shared instance, set by the first getInstance call and returned by every later call.
     */
    public static BleManager instance;
    /**
     * Static settings read by the actions and by ShallowTimeoutProvider: ohqDeviceScanMode selects
     * the scan mode mapping, and ohqShallowScreenOffTimeout gives the SHALLOW duration in
     * milliseconds.
     */
    public static final Bundle defaults;

    public EmptyPlaceholder placeholder = new EmptyPlaceholder();
    public Object lock = new Object();
    /**
     * Maps each listener to the scanner callback used for it. Every access in this document
     * synchronizes on the map: stopScan looks entries up here, and ScanCallbackHandler removes a
     * listener's entry after an error result.
     */
    public HashMap<Disposable, ResponseCallback> scanners = new HashMap<>();

    /**
     * Turns screen broadcasts into state machine events and ignores any other action;
     * getStateMachine builds the machine if a broadcast arrives before it exists.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_SCREEN_OFF))
            {
                getStateMachine().postEvent("EVT_SCREEN_OFF", eventCallback, new Object[0]);
            }
            else if(action.equals(Intent.ACTION_SCREEN_ON))
            {
                getStateMachine().postEvent("EVT_SCREEN_ON", eventCallback, new Object[0]);
            }
        }
    };

    /**
     * Built lazily by getStateMachine; the constructor forces it into existence before it
     * registers the screen receiver.
     */
    public StateMachine2 stateMachine = null;

    // maps the configured OHQ device scan mode to a BLE scan mode and applies it
    public Action scanModeAction = new Action()
    {
        @Override
        public void perform(Object event, Object... args)
        {
            int scanMode = defaults.getInt("ohqDeviceScanMode");
            Bundle bundle = new Bundle();
            // Mode 0 maps to 0 and mode 1 to 1. Mode 3 maps to 0 while the screen is off and to 2
            // while it is on. Any other value, such as 2, maps to 2.
            int bleScanMode;
            if(scanMode == 0)
            {
                bleScanMode = 0;
            }
            else if(scanMode == 1)
            {
                bleScanMode = 1;
            }
            else if(scanMode == 3 && !((PowerManager) context.getSystemService("power")).isScreenOn())
            {
                bleScanMode = 0;
            }
            else
            {
                bleScanMode = 2;
            }
            bundle.putInt("bleScanMode", bleScanMode);

            // Both updates happen under the BleScanner class lock, so other code locking on that
            // class sees them together.
            synchronized(BleScanner.class)
            {
                Bundle config = BleScanner.config;
                // Only keys that config already holds are copied in, so bleScanMode reaches config
                // only if config already has that key; applyConfig receives the whole bundle.
                config.putAll(BundleUtils.filterKeys(bundle, config.keySet()));
                BleDevice.applyConfig(bundle);
            }
        }
    };

    public Action acquireWakeLockAction = new Action()
    {
        @Override
        public void perform(Object event, Object... args)
        {
            // With the default of 60000 the lock is taken for 120000 ms, twice the SHALLOW delay,
            // so it lapses on its own even if the release action never runs.
            int timeout = defaults.getInt("ohqShallowScreenOffTimeout");
            if(timeout > 0)
            {
                wakeLock.acquire(timeout * 2);
            }
            else
            {
                // A timeout of zero or less takes the lock with no time limit, and it is held
                // until releaseWakeLockAction runs.
                wakeLock.acquire();
            }
        }
    };

    public Action releaseWakeLockAction = new Action()
    {
        @Override
        public void perform(Object event, Object... args)
        {
            // A timed lock may already have expired, and releasing an unheld wake lock throws, so
            // the release happens only while the lock is held.
            if(wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
    };

    /**
     * Reads the current screen state rather than the last broadcast, so the start-up branch picks
     * the right state.
     */
    public Guard screenOnGuard = new Guard()
    {
        @Override
        public boolean check(Object event, Object... args)
        {
            return ((PowerManager) context.getSystemService("power")).isScreenOn();
        }
    };

    /**
     * Supplies the delay after which SHALLOW moves on to DEEP.
     */
    public IntProvider shallowTimeoutProvider = new ShallowTimeoutProvider();

    /**
     * Passed with posted events and with the SHALLOW timer; it discards every result.
     */
    public Callback eventCallback = new Callback()
    {
        @Override
        public void onResult(Object event, EventResult result)
        {
        }
    };

    public Context context;
    public PowerManager.WakeLock wakeLock;
    public BleScanner bleScanner;
    public HandlerThread handlerThread;
    public Handler handler;

    /**
     * Mode 3 makes the scan mode depend on the screen (2 when on, 0 when off), and the timeout is
     * one minute, 60000 ms.
     */
    static
    {
        Bundle bundle = new Bundle();
        bundle.putInt("ohqDeviceScanMode", 3);
        bundle.putInt("ohqShallowScreenOffTimeout", 1 * 60 * 1000);
        defaults = bundle;
    }

    public BleManager(Context context)
    {
        DebugLog.logVerboseCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.S);

        // The check runs before context is used for the wake lock, the scanner or the receiver.
        if(context == null)
        {
            throw new IllegalArgumentException("context = null");
        }

        this.context = context;
        // A partial wake lock keeps the CPU on while the screen may go off.
        this.wakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OHQBleManager");
        this.bleScanner = BleScanner.getInstance(context);

        {
            // There is one filter per service UUID. Android treats a list of ScanFilters as
            // alternatives, so a device that advertises any one of these services passes.
            final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.MEMBER_SERVICE_FE4A);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.GLUCOSE_SERVICE);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.BLOOD_PRESSURE_SERVICE);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.WEIGHT_SCALE_SERVICE);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.HEALTH_THERMOMETER_SERVICE);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            {
                final ParcelUuid uuid = new ParcelUuid(ServiceUuids.NORDIC_UART_SERVICE);
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            }

            // Stored as the scanner's default filters; no scan is started here.
            bleScanner.defaultScanFilters = scanFilters;
        }


        // Scan results and fallback results are posted on this thread, so listener code never runs
        // inside the scanner callback.
        handlerThread = new HandlerThread("OHQBLEManagerHandler");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        AppDetector.getInstance(this.context);
        OHQNotificationService.a = this.context;
        getStateMachine(); // create this

        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * Checks the manufacturer specific data of the advertisement against every filter.
     * Returns false as soon as one filter does not match; a null filter list matches everything.
     */
    public static boolean matchesFilters(BleManager manager, final List filterList, final Bundle advertisementData)
    {
        if(filterList == null)
        {
            return true;
        }

        // Each filter is checked in turn; an empty list returns true, the same as null.
        for(Object filterItem : filterList)
        {
            Bundle filterBundle = (Bundle) filterItem;
            // matched starts true, so a filter passes when the data is missing, the filter is null
            // or empty, the MSD is absent, or the identifier is neither 0x20E nor 0x4C.
            boolean matched = true;
            ByteOrder2 lsb = ByteOrder2.LITTLE_ENDIAN;

            if(advertisementData == null)
            {
                DebugLog.logWarnCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.M, "advertisementData is null.");
            }
            else
            {
                Bundle adDataParse = advertisementData.getBundle("parseDatas");
                if(adDataParse == null)
                {
                    DebugLog.logWarnCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.M, "adDataParse is null.");
                }
                else
                {
                    final byte[] adDataMSD = adDataParse.getByteArray("MSD");

                    if(filterBundle != null && filterBundle.size() > 0 && adDataMSD != null)
                    {
                        // The first two MSD bytes are read as a little-endian unsigned value:
                        // bytes 0x0E 0x02 give 0x020E.
                        long cid = BinaryUtils.readUnsignedShort(Arrays.copyOfRange(adDataMSD, 0, 2), lsb);
                        // A length above 3 guarantees the type byte at index 2 and the flags byte
                        // at index 3.
                        if(cid == 0x20E && adDataMSD.length > 3)
                        {
                            byte pt = adDataMSD[2];
                            byte detailed = adDataMSD[3];
                            if(pt == 0x01 || pt == 0x02/* Status Notification */)
                            {
                                // The low two bits of the flags give how many sequence numbers
                                // follow, from 1 to 4; flags 0x06, for example, give 3.
                                int seqno_num = (detailed & 0x03) + 1;
                                // From here the filter fails unless a sequence number differs or a
                                // later flag check passes.
                                matched = false;
                                for(int i=0; i<seqno_num; i++)
                                {
                                    // Sequence number i+1 is a little-endian short at bytes 4+3i
                                    // and 5+3i. Slots with no key, or that the MSD is too short to
                                    // hold, are skipped; slot 2 (i=1), for example, needs at least
                                    // 9 bytes and reads bytes 7 and 8.
                                    if(filterBundle.containsKey("NOT_EQUAL_SEQUENCE_NO_"+(i+1))
                                            && adDataMSD.length >= 6+(3*i))
                                    {
                                        int seqno = filterBundle.getInt("NOT_EQUAL_SEQUENCE_NO_"+(i+1));
                                        long adval = BinaryUtils.readUnsignedShort(Arrays.copyOfRange(adDataMSD, 4+(3*i), 6+(3*i)), lsb);
                                        if(adval != seqno)
                                        {
                                            // one differing sequence number is enough for a match
                                            matched = true;
                                            break;
                                        }
                                    }
                                }
                                // Each flag check below runs only while the filter is still
                                // unmatched. It sets matched to whether the requested value equals
                                // the advertised bit, here bit 0x04.
                                if(!matched && filterBundle.containsKey("INVALID_TIME"))
                                {
                                    if(filterBundle.getBoolean("INVALID_TIME") == ((detailed & 0x04) != 0))
                                    {
                                        matched = true;
                                    }
                                    else
                                    {
                                        matched = false;
                                    }
                                }
                                if(!matched && filterBundle.containsKey("PAIRING_MODE"))
                                {
                                    // Pairing bit 0x08.
                                    if(filterBundle.getBoolean("PAIRING_MODE") == ((detailed & 0x08) != 0))
                                    {
                                        matched = true;
                                    }
                                    else
                                    {
                                        matched = false;
                                    }
                                }
                                if(!matched && filterBundle.containsKey("STREAMING_MODE"))
                                {
                                    // Streaming bit 0x10.
                                    if(filterBundle.getBoolean("STREAMING_MODE") == ((detailed & 0x10) != 0))
                                    {
                                        matched = true;
                                    }
                                    else
                                    {
                                        matched = false;
                                    }
                                }
                                if(!matched && filterBundle.containsKey("SERVICE_UUID_MODE"))
                                {
                                    // Bit 0x20.
                                    if(filterBundle.getBoolean("SERVICE_UUID_MODE") == ((detailed & 0x20) != 0))
                                    {
                                        matched = true;
                                    }
                                    else
                                    {
                                        matched = false;
                                    }
                                }
                            }
                            else if(pt == 0x03/* Scan Request */)
                            {
                                // For type 0x03 the sequence numbers are not checked. A matching
                                // INVALID_TIME passes; failing that, a matching PAIRING_MODE
                                // passes; a filter with neither key fails.
                                if(filterBundle.containsKey("INVALID_TIME")
                                        && filterBundle.getBoolean("INVALID_TIME") == ((detailed & 0x04) != 0))
                                {
                                    matched = true;
                                }
                                else
                                {
                                    matched = false;
                                }
                                if(!matched && filterBundle.containsKey("PAIRING_MODE"))
                                {
                                    if(filterBundle.getBoolean("PAIRING_MODE") == ((detailed & 0x08) != 0))
                                    {
                                        matched = true;
                                    }
                                    else
                                    {
                                        matched = false;
                                    }
                                }
                            }
                        }
                        else if(cid == 0x4C)
                        {
                            // Identifier 0x4C fails any non-empty filter outright.
                            matched = false;
                        }
                    }
                }
            }

            if(!matched)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Parses the manufacturer specific data of a scan request advertisement.
     * Returns an empty bundle if the data is missing or malformed.
     */
    public static Bundle parseMsd(BleManager manager, final Bundle advertisementData)
    {
        // A fresh bundle is returned on every call; any other identifier or packet type gives an
        // empty one.
        Bundle parsedBundle = new Bundle();
        byte[] adDataMSD = null;
        Bundle adDataParse = advertisementData.getBundle("parseDatas");
        if(adDataParse != null)
        {
            adDataMSD = adDataParse.getByteArray("MSD");
        }
        // This check covers bytes 0 to 3, but byte 4 is read as well. A 4-byte MSD throws there,
        // and the catch empties the result.
        if(adDataMSD != null && adDataMSD.length > 3)
        {
            try
            {
                long cid = BinaryUtils.readUnsignedShort(Arrays.copyOfRange(adDataMSD, 0, 2), ByteOrder2.LITTLE_ENDIAN);
                if(cid == 0x20E			// 526
                    && adDataMSD[2] == (byte) 0x03	// Scan Request
                )
                {
                    // Flags 0x2D, for example, give USER_REGISTER_COUNT 1, INVALID_TIME true,
                    // PAIRING_MODE true and GUIDANCE_MODE 2.
                    byte detailed = adDataMSD[3];
                    // Unlike matchesFilters, no 1 is added to the low two bits here.
                    int uuid_num = detailed & 0x03;
                    boolean invalid_time = (detailed & 0x04) != 0;
                    boolean pair_mode = (detailed & 0x08) != 0;
                    // Masking with 0xFF keeps the byte unsigned, from 0 to 255.
                    long last_res_idx = adDataMSD[4] & 0xFF;

                    parsedBundle.putInt("USER_REGISTER_COUNT", uuid_num);
                    parsedBundle.putBoolean("INVALID_TIME", invalid_time);
                    parsedBundle.putBoolean("PAIRING_MODE", pair_mode);
                    parsedBundle.putInt("GUIDANCE_MODE", (detailed & 0x30) >> 4);
                    parsedBundle.putLong("RESULT_IDENTIFIER_NUM", last_res_idx);
                }
            }
            catch(ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException ae)
            {
                // On any caught failure the caller gets an empty bundle rather than a partial one.
                parsedBundle.clear();
            }
        }
        return parsedBundle;
    }

    /**
     * Returns the shared instance of this manager.
     *
     * @param context    the context used when the instance is created.
     *
     * @return    the shared instance.
     */
    public static synchronized BleManager getInstance(Context context)
    {
        // The method is synchronized on the class, so two first calls cannot build two managers;
        // only the first caller's context is used.
        if(instance == null)
        {
            instance = new BleManager(context);
        }

        return instance;
    }

    // screen state machine: SCREEN_ON, or SCREEN_OFF with the sub states SHALLOW and DEEP
    public final synchronized StateMachine2 getStateMachine()
    {
        if(stateMachine == null)
        {
            stateMachine = new StateMachine2("OHQBleManager");
            ConditionalState screenBranch = new ConditionalState(stateMachine, "BRANCH_SCREEN_STATE");
            StateMachine screenOn = new StateMachine(stateMachine, scanModeAction, null, null, "SCREEN_ON");
            StateMachine screenOff = new StateMachine(stateMachine, null, null, null, "SCREEN_OFF");
            Region screenOffRegion = screenOff.createRegion();
            // SHALLOW is given the wake lock acquire and release actions, so the CPU stays awake
            // during the first part of screen-off.
            StateMachine shallow = new StateMachine(screenOffRegion, acquireWakeLockAction, null, releaseWakeLockAction, "SHALLOW");
            StateMachine deep = new StateMachine(screenOffRegion, scanModeAction, null, null, "DEEP");
            // At start the branch enters SCREEN_ON when screenOnGuard holds. Otherwise it enters
            // SCREEN_OFF and runs scanModeAction on the way.
            screenBranch.setTransactions(screenOnGuard, screenOn, null, null, screenOff, scanModeAction, null);
            // Screen events switch between the two top-level states; SCREEN_ON reapplies the scan
            // mode.
            screenOn.setKeyedTransaction("EVT_SCREEN_OFF", null, screenOff, null, null);
            screenOff.setKeyedTransaction("EVT_SCREEN_ON", null, screenOn, null, null);
            // SHALLOW moves to DEEP after the delay from shallowTimeoutProvider, one minute by
            // default. DEEP then runs scanModeAction with the screen off, so mode 3 gives scan
            // mode 0.
            shallow.setTimedTransactionWithCallback(null, deep, null, shallowTimeoutProvider, null, eventCallback, null);
            stateMachine.startThread();
        }
        return stateMachine;
    }

    /**
     * Stops the scan registered for the specified listener.
     *
     * @param listener    the listener of the scan, or null.
     */
    public void stopScan(final Disposable listener)
    {
        DebugLog.logVerboseCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.S, listener);

        if(listener != null)
        {
            // The lookup and the stop both run under the scanners lock, which ScanCallbackHandler
            // also holds while it handles a result.
            synchronized(this.scanners)
            {
                ResponseCallback handler = this.scanners.get(listener);
                // With no registered callback, a fallback is built that forwards results to listener
                // with a null device.
                if(handler == null)
                {
                    DebugLog.logWarnCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.M, "scan is not running.");

                    handler = new ResponseCallback()
                    {
                        @Override
                        public void onResult(final BleDevice device, final int responseCode, final Bundle extra, final ErrorInfo errorInfo)
                        {
                            // Delivered on the handler thread.
                            BleManager.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onResult(null, responseCode, extra, errorInfo);
                                }
                            });
                        }
                    };
                }
                bleScanner.stopScan(handler);
            }
        }
        else
        {
            // A null listener passes null to the scanner's stopScan without any lookup.
            bleScanner.stopScan(null);
        }

        DebugLog.logVerboseCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.E);
    }
}
