/*
 * Checks how a DeviceSession turns a model's definition folder into its settings, running under
 * Robolectric. setUp builds a session over a BleDevice wrapped by OhqBleDevice, unpacks the
 * Memory_Map.zip asset into the app's files directory and points folder at the MODEL subfolder.
 * load passes that path under the key wlpDefinitionFolderPath to readDeviceSetting. A test that
 * edits or deletes a file in the folder must do it before calling load, since load is the point
 * where the folder is read.
 */
package app.bundle.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import app.ble.manager.OhqBleDevice;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleManager;
import app.device.session.DeviceSession;
import app.device.session.MemoryMapAnalyzer;
import app.util.ObtarenUtils;

/** CMD_SET_DEVICE_PARAMETER loads a model's definition folder into the settings the session reads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDefinitionTest {
    private static final String MODEL = "HEM-7600T_W-SH3W";
    private DeviceSession session;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The BleManager for this context is obtained before any device object is built; the
        // returned value is not kept.
        BleManager.getInstance(context);
        BleDevice bleDevice = BleDevice.create(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                "BLEsmart_00000341", 0L, new Handler(Looper.getMainLooper()));
        session = new DeviceSession(OhqBleDevice.getInstance(bleDevice, context));
        // The app unpacks its asset Memory_Map.zip to files/Memory_Map/<model code>; the test does the same.
        ObtarenUtils.unzipToDirectory(context.getAssets().open("Memory_Map.zip"), context.getFilesDir() + "");
        // The tests below read, edit or delete files inside this folder.
        folder = new File(context.getFilesDir(), "Memory_Map/" + MODEL);
    }

    private void load() {
        Bundle params = new Bundle();
        params.putString("wlpDefinitionFolderPath", folder.getPath());
        // A non-empty result code fails the test here, before any setting is checked.
        assertTrue(session.readDeviceSetting(params).isEmptyCode());
    }

    @Test
    public void definitionFolderBecomesSessionSettings() {
        load();

        // After the load, pendingTag holds the model code of the folder that was read.
        assertEquals(MODEL, session.pendingTag);
        // model section: numbers become ints
        assertEquals(64, session.settings.getInt("single_access_read_frame_length"));
        assertEquals(3, session.settings.getInt("ogscWlCommandSendRetryCount"));
        // memory_map section: sizes as ints, addresses read as hex
        assertEquals(2, session.extras.getInt("word_size_in_bytes"));
        // The hex text 100 gives 256 here and 200 gives 512 on the next line, so decimal parsing
        // would fail these asserts.
        assertEquals(0x100, session.extras.getInt("index_setting_read_address"));
        assertEquals(0x200, session.extras.getInt("data_1_address"));
        assertEquals(99, session.extras.getInt("index_1_data_pointer_max"));
        // the JSON sections go to the memory map analyzer
        MemoryMapAnalyzer analyzer = session.memoryMapAnalyzer;
        assertEquals(2, analyzer.formatVersion);
        // The analyzer's byte order, the vital indexes for user 1 and the update-required blocks
        // all come from the JSON section files.
        assertEquals(1, analyzer.getByteOrder());
        assertEquals(Collections.singletonList(1), analyzer.getVitalIndexesForUser(1));
        assertEquals(Arrays.asList(1), analyzer.userData.getIntegerArrayList("updateRequiredBlocks"));
        assertTrue(analyzer.userMaps.getBundle("user0").containsKey("1001"));
        // readIntSetting falls back to -1 only when the key is absent, so 99 proves that the
        // memory map holds it.
        assertEquals(99, analyzer.readIntSetting(analyzer.getMemoryMap(), "index_1_data_pointer_max", -1));
    }

    @Test
    public void invalidMemoryMapValueClearsOnlyTheMemoryMap() throws Exception {
        File sys = new File(folder, MODEL + ".sys");
        // The file is decoded and re-encoded as Shift_JIS, so the rest of its text survives the
        // rewrite; only the word size is changed to 0.
        String text = new String(Files.readAllBytes(sys.toPath()), "SJIS").replace("word_size_in_bytes=2", "word_size_in_bytes=0");
        Files.write(sys.toPath(), text.getBytes("SJIS"));

        load();

        // A zero word size empties the whole memory_map section, so extras holds nothing, while
        // the model section from the same load is still read.
        assertTrue(session.extras.isEmpty());
        assertEquals(64, session.settings.getInt("single_access_read_frame_length"));
    }

    @Test
    public void missingSectionFileLeavesThatSectionEmpty() {
        // The delete result is not checked; the file named for section 2 is expected to exist.
        new File(folder, DefinitionParser.sectionFileName(2)).delete();

        load();

        assertTrue(session.memoryMapAnalyzer.getVitalIndexesForUser(1).isEmpty());
        // formatVersion stays 2 without that section file, so it is read from somewhere other than
        // that file.
        assertEquals(2, session.memoryMapAnalyzer.formatVersion);
    }
}
