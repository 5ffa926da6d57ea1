/*
 * Bundles the mutable state of one BLE connection into public fields that other code reads and
 * writes directly, with no methods or synchronisation of its own. The constructor leaves every
 * nested holder non-null with zeroed or empty defaults, while the two Bundles and currentDevice
 * stay null until assigned. Device groups per-device counters, a pending value list and a Timer
 * stamped at construction. Session is an inner, non-static class, so each instance is tied to the
 * ConnectionState that created it.
 */
package app.ble.gatt;

import android.content.Context;
import android.os.Bundle;

import app.core.ErrorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * State holder for an active BLE connection: config, devices, timestamps, and session info.
 */
public class ConnectionState {

    public Bundle pairingBundle;
    public Bundle scanBundle;
    public long startTime;
    public int retryCount;
    public Config config;
    public ArrayList<Device> devices;
    public Device currentDevice;
    public Timestamps timestamps;
    public Session session;
    public ArrayList<String> requiredKeys;

    public static class Config {
        public Context context = null;
        public String deviceName = "";
        public String address = "";
        public String serviceUuid = "";
        public String pinCode = "";
        public String tag = "";

        public long timeout = 0L;

        public int maxRetries = 0;
        public int retryDelay = 0;
    }

    public static class Device {

        public static class Stats {
            public long reads = 0L;
            public long writes = 0L;
            public long notifications = 0L;
            public long indications = 0L;
            public long reconnects = 0L;
            public long disconnects = 0L;
            public long connects = 0L;
            public long failures = 0L;
        }

        public static class Totals {
            public long sent = 0L;
            public long received = 0L;
            public long errors = 0L;
            public long retries = 0L;
            public long dropped = 0L;
            public long acked = 0L;
            public long bytes = 0L;
        }

        public static class Range {
            public long min = 0L;
            public long max = 0L;
        }

        public static class Pending {
            public ArrayList<Integer> values = new ArrayList<Integer>();
            public String label = "";
            public long since = 0L;
        }

        public static class Timer {
            public long createdAt;
            public long updates = 0L;
            public long lastMs = 0L;
            public long startMs;

            /**
             * createdAt and startMs get the same reading, converted from System.nanoTime() to
             * milliseconds by integer division (5_000_000_000 ns gives 5000 ms); the clock is
             * monotonic and unaffected by wall-clock changes, but a reading only means something
             * as a difference from another in the same process.
             */
            public Timer() {
                long ms = System.nanoTime() / 1000000L;
                createdAt = ms;
                startMs = ms;
            }
        }

        public int index = 0;
        public Stats stats;
        public Totals totals;
        public Timer timer;
        public Pending pending;
        public Range ranges;

        /**
         * Allocates every nested holder up front, so a field such as stats.reads or pending.values
         * can be used without a null check; index stays 0.
         */
        public Device() {
            stats = new Stats();
            totals = new Totals();
            timer = new Timer();
            pending = new Pending();
            ranges = new Range();
        }
    }

    public static class Timestamps {
        public Calendar calendar = null;
        public long start = 0L;
        public long end = 0L;
        public long elapsed = 0L;
        public long last = 0L;
    }

    /**
     * Being non-static, new Session() needs an enclosing ConnectionState, as in the constructor
     * below, and each Session keeps a reference to that instance.
     */
    public class Session {
        public String name = "";

        public int type = 0;
        public int count = 0;

        public long timeout = 0L;
        public long lastSeen = 0L;

        public ErrorInfo link = null;

    }

    public ConnectionState() {
        pairingBundle = null;
        scanBundle = null;
        startTime = 0L;
        retryCount = 0;
        config = new Config();
        // devices starts empty and currentDevice null; nothing here links them, so currentDevice
        // need not be an element of devices.
        devices = new ArrayList<Device>();
        currentDevice = null;
        timestamps = new Timestamps();
        session = new Session();
        // Copied into a new ArrayList because the list from Arrays.asList is fixed-size; this one
        // starts with the single key "blePinCode" and can still grow or shrink.
        requiredKeys = new ArrayList<String>(Arrays.asList("blePinCode"));
    }
}
