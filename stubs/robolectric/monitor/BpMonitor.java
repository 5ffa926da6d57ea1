package monitor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.scan.BleScanThread;
import app.ble.scan.DeviceModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * A stand-in for the blood-pressure monitor: a GATT peer under Robolectric. It advertises to the
 * app's LE scans (name BLEsmart_... while no phone is registered, BLESmart_... after), offers the
 * vendor service, GAP and Device Information, and answers the SYS frames (encryption query, user
 * registration, authentication) and the WL frames (ACCESS START with its id, memory reads and
 * writes, ACCESS END, after which it drops the link). Its memory is laid out by the model's
 * definition in the app's asset Memory_Map.zip: the read index (data pointers, unsent counts,
 * sequence numbers, clock and user slots), the write index, which it applies to the read index,
 * and one ring of records per user. It holds the readings and user slots it is given.
 */
public class BpMonitor {
    static final String BASE = "-0002a5d5c51b";
    static final UUID SERVICE = UUID.fromString("ecbe3980-c9a2-11e1-b1bd" + BASE);
    static final UUID SYS = UUID.fromString("b305b680-aee7-11e1-a730" + BASE);
    static final UUID[] READ = {UUID.fromString("db5b55e0-aee7-11e1-965e" + BASE), UUID.fromString("e0b8a060-aee7-11e1-92f4" + BASE),
            UUID.fromString("0ae12b00-aee8-11e1-a192" + BASE), UUID.fromString("10e1ba60-aee8-11e1-89e5" + BASE)};
    static final UUID[] WRITE = {UUID.fromString("49123040-aee8-11e1-a74d" + BASE), UUID.fromString("4d0bf320-aee8-11e1-a0d9" + BASE),
            UUID.fromString("5128ce60-aee8-11e1-b84b" + BASE), UUID.fromString("560f1420-aee8-11e1-8184" + BASE)};
    static final UUID CCCD = sig(0x2902);
    /** The link's connection interval (ms of the phone's time). */
    static final long INTERVAL = 30;

    public static BpMonitor inRange;
    static int made;

    public final DeviceModel model;
    public final String mac;
    public final int users;
    final Map<String, String> map = new HashMap<>();
    final JSONObject userMaps;
    final JSONObject vitalData;
    final byte[] memory = new byte[0x4000];
    final byte[] id = "SN0012345678AB".getBytes(StandardCharsets.US_ASCII);
    final int[] written = new int[3];
    final BluetoothDevice device;
    final Handler handler;
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    int mtu = 23;
    final ByteArrayOutputStream request = new ByteArrayOutputStream();

    /**
     * Puts a monitor in range as spec says: "MODEL[:item,...]", an item being a reading
     * "[user@]systolic/diastolic/pulse" or "user+" for a user slot already taken, e.g.
     * "J735:1+,2@128/84/70". Null or empty puts none there.
     */
    public static BpMonitor putInRange(Context context, String spec) throws Exception {
        if (spec == null || spec.isEmpty()) {
            return null;
        }
        String[] parts = spec.split(":", 2);
        BpMonitor monitor = new BpMonitor(context, DeviceModel.valueOf(parts[0]), String.format("00:5F:BF:3A:51:%02X", ++made));
        for (String item : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            if (item.endsWith("+")) {
                monitor.takeSlot(Integer.parseInt(item.substring(0, item.length() - 1)));
            } else {
                int user = item.contains("@") ? Integer.parseInt(item.substring(0, item.indexOf('@'))) : 1;
                String[] v = item.substring(item.indexOf('@') + 1).split("/");
                monitor.addReading(user, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
            }
        }
        return monitor;
    }

    public BpMonitor(Context context, DeviceModel model, String mac) throws Exception {
        this.model = model;
        this.mac = mac;
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("Memory_Map.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().startsWith("Memory_Map/" + model.modelCode + "/")) {
                    files.put(entry.getName().substring(entry.getName().lastIndexOf('/') + 1), read(zip));
                }
            }
        }
        String section = "";
        for (String line : files.get(model.modelCode + ".sys").split("\r?\n")) {
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equals("[memory_map]") && line.contains("=")) {
                map.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        userMaps = new JSONObject(files.get("section0.json"));
        vitalData = new JSONObject(files.get("section2.json"));
        users = vitalData.length();
        setDate(userMaps.getJSONObject("user0").getJSONObject("1001").getJSONObject("value"), readIndex(), Calendar.getInstance());
        sumBlocks(readIndex());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        HandlerThread thread = new HandlerThread("BpMonitor");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::advertise);
        // One monitor in range at a time.
        if (inRange != null) {
            inRange.handler.getLooper().quit();
        }
        inRange = this;
    }

    /** Measures a reading for a user: it goes into the user's ring and counts as unsent. */
    public void addReading(int user, int systolic, int diastolic, int pulse) throws Exception {
        JSONObject format = vitalData.getJSONObject("vitalDataIndex" + user);
        int step = num("data_" + user + "_address_step") * word();
        int ring = num("index_" + user + "_data_pointer_max") - num("index_" + user + "_data_pointer_min") + 1;
        int size = num("data_" + user + "_size");
        byte[] record = new byte[size];
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, written[user] - 100);
        setDate(format.getJSONObject("startDate"), record, time);
        JSONObject data = format.getJSONObject("measurementData");
        put(data.getJSONObject("0001").getJSONObject("measurement").getJSONObject("value"), record, systolic);
        put(data.getJSONObject("0002").getJSONObject("measurement").getJSONObject("value"), record, diastolic);
        put(data.getJSONObject("0003").getJSONObject("measurement").getJSONObject("value"), record, pulse);
        written[user]++;
        if (format.has("sequenceNo")) {
            put(format.getJSONObject("sequenceNo"), record, written[user]);
        }
        record[size - 2] = sum(record, 0, size - 2);
        record[size - 1] = check(record[size - 2]);
        int slot = (written[user] - 1) % ring;
        System.arraycopy(record, 0, memory, hex("data_" + user + "_address") * word() + slot * step, size);
        // The read index: the next slot (and the wrap flag), one more unsent record, the sequence number.
        int index = readIndex();
        field("index_" + user + "_data_pointer", index, written[user] % ring, written[user] >= ring);
        int unsent = get("index_" + user + "_num_of_unsend", index);
        field("index_" + user + "_num_of_unsend", index, Math.min(unsent + 1, ring), false);
        if (map.containsKey("index_" + user + "_sequence_number_bit_layout")) {
            field("index_" + user + "_sequence_number", index, written[user], false);
        }
    }

    /** Registers a phone in a user slot: the slot's registration date is set. */
    public void takeSlot(int user) throws Exception {
        setDate(userMaps.getJSONObject("user" + user).getJSONObject("1005").getJSONObject("value"), readIndex(), Calendar.getInstance());
        sumBlocks(readIndex());
    }

    /**
     * Lets millis of the phone's time pass in steps of 100 ms, each after the main looper has run
     * what is due and every other looper and every thread that waits in real time has gone quiet.
     */
    public static void pass(long millis) {
        until(() -> false, millis);
    }

    /** Lets the phone's time pass as pass does until done holds, for at most millis of it; says whether it holds. */
    public static boolean until(BooleanSupplier done, long millis) {
        settle();
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            if (t >= millis) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        return true;
    }

    static void settle() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Thread.State state = looper.getThread().getState();
                busy |= looper != Looper.getMainLooper() && (!idle(looper)
                        || state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED);
            }
            // Threads that wait in real time: the state machines' DO threads (Object.wait), Rx's IO threads in the
            // cloud's calls, and the developer screen's scan thread, which sleeps 3 s before it scans.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Thread.State state = thread.getState();
                busy |= thread.getName().startsWith("StateMachine(DO)") && state != Thread.State.WAITING && state != Thread.State.TERMINATED
                        || thread.getName().startsWith("RxIoScheduler") && state == Thread.State.RUNNABLE
                        || thread instanceof BleScanThread;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 1 : 0);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A looper that is still being made (its shadow not yet given its control) counts as busy: it is about to run. */
    private static boolean idle(Looper looper) {
        try {
            return shadowOf(looper).isIdle();
        } catch (NullPointerException stillBeingMade) {
            return false;
        }
    }

    // Advertising, once a second while no phone is connected.

    /** BLEsmart_... in pairing mode, while the phone has no bond with it; BLESmart_... after. */
    String name() {
        boolean bonded = device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
        return (bonded ? "BLESmart_" : "BLEsmart_") + model.bleName.substring("BLEsmart_".length()) + mac.replace(":", "").substring(6);
    }

    void advertise() {
        if (gatt == null) {
            String name = name();
            shadowOf(device).setName(name);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(2);
            record.write(0x01);
            record.write(0x06);
            byte[] text = name.getBytes(StandardCharsets.US_ASCII);
            record.write(text.length + 1);
            record.write(0x09);
            record.write(text, 0, text.length);
            // The Blood Pressure service, 0x1810.
            record.write(3);
            record.write(0x03);
            record.write(0x10);
            record.write(0x18);
            // Manufacturer data: company 0x020E, packet type 1, flags (users - 1, pairing mode), then
            // per user the low bytes of the sequence number.
            byte[] msd = new byte[2 + 3 * Math.max(users, 2)];
            msd[0] = 1;
            msd[1] = (byte) ((users - 1) | (name.startsWith("BLEsmart_") ? 0x08 : 0));
            for (int user = 1; user <= users; user++) {
                msd[2 + 3 * (user - 1)] = (byte) written[user];
                msd[3 + 3 * (user - 1)] = (byte) (written[user] >> 8);
            }
            record.write(msd.length + 3);
            record.write(0xFF);
            record.write(0x0E);
            record.write(0x02);
            record.write(msd, 0, msd.length);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
        handler.postDelayed(this::advertise, 1000);
    }

    // The link. The shadow calls the app back inside its own calls; the monitor posts every
    // callback in order on its own thread instead, as a link would.

    void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService vendor = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        vendor.addCharacteristic(characteristic(shadow, SYS, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
        for (int i = 0; i < 4; i++) {
            vendor.addCharacteristic(characteristic(shadow, READ[i], BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[1]));
            vendor.addCharacteristic(characteristic(shadow, WRITE[i], BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        }
        BluetoothGattService gap = new BluetoothGattService(sig(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gap.addCharacteristic(characteristic(shadow, sig(0x2A00), BluetoothGattCharacteristic.PROPERTY_READ, name().getBytes(StandardCharsets.US_ASCII)));
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(shadow, sig(0x2A23), BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        info.addCharacteristic(characteristic(shadow, sig(0x2A25), BluetoothGattCharacteristic.PROPERTY_READ, new String(id, StandardCharsets.US_ASCII).getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(characteristic(shadow, sig(0x2A26), BluetoothGattCharacteristic.PROPERTY_READ, "1.00".getBytes(StandardCharsets.US_ASCII)));
        info.addCharacteristic(characteristic(shadow, sig(0x2A28), BluetoothGattCharacteristic.PROPERTY_READ, "1.00".getBytes(StandardCharsets.US_ASCII)));
        shadow.addDiscoverableService(vendor);
        shadow.addDiscoverableService(gap);
        shadow.addDiscoverableService(info);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        this.gatt = gatt;
        request.reset();
        handler.post(() -> shadow.notifyConnection(mac));
    }

    BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt shadow, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(cccd);
            shadow.allowCharacteristicNotification(characteristic);
        }
        return characteristic;
    }

    class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            handler.post(() -> {
                if (state == BluetoothGatt.STATE_DISCONNECTED) {
                    BpMonitor.this.gatt = null;
                }
                app.onConnectionStateChange(gatt, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BpMonitor.this.mtu = mtu;
            handler.post(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            handler.post(() -> app.onDescriptorRead(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                received(characteristic.getUuid(), value);
            });
        }
    }

    void received(UUID uuid, byte[] value) {
        if (uuid.equals(SYS)) {
            // 02: encryption query; 00: user registration; 01: authentication.
            if (value[0] == 0 || value[0] == 1) {
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            }
            send(SYS, new byte[]{(byte) (value[0] | 0x80), 0});
            return;
        }
        if (uuid.equals(WRITE[0])) {
            request.reset();
        }
        request.write(value, 0, value.length);
        byte[] frame = request.toByteArray();
        if (frame.length < (frame[0] & 0xFF)) {
            return;
        }
        request.reset();
        int type = frame[1] & 0xFF;
        byte[] body = new byte[0];
        if (type == 0x00) {
            // ACCESS START: the id, its byte sum and the check byte.
            body = new byte[16];
            System.arraycopy(id, 0, body, 0, 14);
            body[14] = sum(id, 0, 14);
            body[15] = check(body[14]);
        } else if (type == 0x01) {
            int at = (((frame[2] & 0x0F) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF)) * word();
            int n = frame[5] & 0xFF;
            if ((frame[2] & 0xC0) != 0) {
                System.arraycopy(frame, 6, memory, at, n);
                if (at == hex("index_setting_write_address") * word()) {
                    applyWriteIndex();
                }
            } else {
                body = new byte[n];
                System.arraycopy(memory, at, body, 0, n);
            }
        }
        byte[] reply = new byte[8 + body.length];
        reply[0] = (byte) reply.length;
        reply[1] = (byte) (type | 0x80);
        System.arraycopy(frame, 2, reply, 2, 4);
        System.arraycopy(body, 0, reply, 6, body.length);
        for (int i = 0; i < reply.length - 1; i++) {
            reply[reply.length - 1] ^= reply[i];
        }
        // The reply goes out in chunks of MTU - 3 bytes over read blocks 1 to 4.
        for (int i = 0, block = 0; i < reply.length; i += mtu - 3, block++) {
            byte[] chunk = new byte[Math.min(mtu - 3, reply.length - i)];
            System.arraycopy(reply, i, chunk, 0, chunk.length);
            send(READ[block], chunk);
        }
        if (type == 0x0F) {
            // ACCESS END: the monitor drops the link.
            handler.postDelayed(() -> {
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(mac);
                }
            }, INTERVAL);
        }
    }

    /** Notifies the app a connection interval later, as the link carries it at the soonest. */
    void send(UUID uuid, byte[] value) {
        handler.postDelayed(() -> {
            if (gatt == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(uuid);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }, INTERVAL);
    }

    /** The write index takes effect: its unsent counts and its setting blocks go into the read index. */
    void applyWriteIndex() {
        int write = hex("index_setting_write_address") * word();
        int read = readIndex();
        for (int user = 1; user <= users; user++) {
            int size = map.get("index_" + user + "_num_of_unsend_bit_layout").length() / 8;
            System.arraycopy(memory, write + num("index_" + user + "_num_of_unsend_byte_offset_in_write"),
                    memory, read + num("index_" + user + "_num_of_unsend_byte_offset_in_read"), size);
        }
        int blocks = num("index_setting_pointer_unsend_size");
        int last = num("index_setting_info_num_of_blocks");
        int end = num("index_setting_info_block_" + last + "_address_offset") * word() + num("index_setting_info_block_" + last + "_size") + blocks;
        System.arraycopy(memory, write + blocks, memory, read + blocks, end - blocks);
    }

    // Memory, laid out by the definition. Fields are little-endian.

    int readIndex() {
        return hex("index_setting_read_address") * word();
    }

    int word() {
        return num("word_size_in_bytes");
    }

    int num(String key) {
        return Integer.parseInt(map.get(key));
    }

    int hex(String key) {
        return Integer.parseInt(map.get(key), 16);
    }

    /** Sets a pointer, count or sequence field of the read index by its bit layout ('1' value, 'F' flag). */
    void field(String name, int base, int value, boolean flag) {
        String layout = map.get(name + "_bit_layout");
        long bits = 0;
        for (int i = 0, bit = 0; i < layout.length(); i++) {
            int position = layout.length() - 1 - i;
            if (layout.charAt(position) == '1') {
                bits |= (long) ((value >> bit++) & 1) << i;
            } else if (layout.charAt(position) == 'F' && flag) {
                bits |= 1L << i;
            }
        }
        int offset = base + num(name + "_byte_offset_in_read");
        for (int i = 0; i < layout.length() / 8; i++) {
            memory[offset + i] = (byte) (bits >> 8 * i);
        }
    }

    int get(String name, int base) {
        int offset = base + num(name + "_byte_offset_in_read");
        return (memory[offset] & 0xFF) | (memory[offset + 1] & 0xFF) << 8;
    }

    long get(JSONObject value, int base) throws Exception {
        int size = value.optInt("size", 1);
        long raw = 0;
        for (int i = 0; i < size; i++) {
            raw |= (long) (memory[base + value.getInt("addressOffset") + i] & 0xFF) << 8 * i;
        }
        return raw;
    }

    static void put(JSONObject value, byte[] data, long v) throws Exception {
        int offset = value.getInt("addressOffset");
        int size = value.optInt("size", 1);
        int start = value.optInt("startBit", 0);
        int bits = value.optInt("bitSize", size * 8 - start);
        long raw = 0;
        for (int i = 0; i < size; i++) {
            raw |= (long) (data[offset + i] & 0xFF) << 8 * i;
        }
        long mask = ((1L << bits) - 1) << start;
        raw = (raw & ~mask) | ((v << start) & mask);
        for (int i = 0; i < size; i++) {
            data[offset + i] = (byte) (raw >> 8 * i);
        }
    }

    void setDate(JSONObject date, int base, Calendar time) throws Exception {
        byte[] index = new byte[memory.length - base];
        System.arraycopy(memory, base, index, 0, index.length);
        setDate(date, index, time);
        System.arraycopy(index, 0, memory, base, index.length);
    }

    static void setDate(JSONObject date, byte[] data, Calendar time) throws Exception {
        put(date.getJSONObject("year"), data, time.get(Calendar.YEAR));
        put(date.getJSONObject("month"), data, time.get(Calendar.MONTH) + 1);
        put(date.getJSONObject("day"), data, time.get(Calendar.DAY_OF_MONTH));
        put(date.getJSONObject("hour"), data, time.get(Calendar.HOUR_OF_DAY));
        put(date.getJSONObject("minute"), data, time.get(Calendar.MINUTE));
        put(date.getJSONObject("second"), data, time.get(Calendar.SECOND));
    }

    /** Each setting block of the read index ends with the byte sum of the rest and the check byte. */
    void sumBlocks(int base) {
        int start = base + num("index_setting_pointer_unsend_size");
        for (int block = 1; block <= num("index_setting_info_num_of_blocks"); block++) {
            int from = start + num("index_setting_info_block_" + block + "_address_offset") * word();
            int size = num("index_setting_info_block_" + block + "_size");
            memory[from + size - 2] = sum(memory, from, size - 2);
            memory[from + size - 1] = check(memory[from + size - 2]);
        }
    }

    static byte sum(byte[] data, int from, int length) {
        byte sum = 0;
        for (int i = from; i < from + length; i++) {
            sum += data[i];
        }
        return sum;
    }

    /** The check byte the app verifies against the id: id7 ^ id8 ^ id9 ^ id10 ^ ~sum. */
    byte check(byte sum) {
        return (byte) (id[7] ^ id[8] ^ id[9] ^ id[10] ^ ~sum);
    }

    static UUID sig(int number) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
