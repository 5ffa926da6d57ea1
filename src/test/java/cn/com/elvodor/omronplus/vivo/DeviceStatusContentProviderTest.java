/*
 * Checks the status provider's deviceInfo and unbond paths, where the calling package decides
 * whether either one answers. A bound monitor is written to the NAME preferences first. For an
 * unlisted caller both queries return empty cursors and the binding stays. For the allowed caller,
 * deviceInfo returns the MAC and name, and unbond returns result 1 and clears the MAC; after that
 * both paths return empty.
 */
package cn.com.elvodor.omronplus.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.util.ObtarenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app asks for the bound monitor and unbinds it; only com.vivo.health gets an answer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusContentProviderTest {
    /**
     * Base URI; the path appended to it selects the query.
     */
    private static final String AUTHORITY = "content://cn.com.elvodor.omronplus.device.status.provider";

    @Test
    public void deviceInfoAndUnbondAnswerOnlyTheAllowedCaller() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("NAME", Context.MODE_PRIVATE).edit()
                .putString("P_MAC", "00:5F:BF:11:22:33").putString("P_NAME", "BLESmart_00000A").commit();
        // The authority passed here is the one in AUTHORITY, so the provider handles the URIs
        // built from it.
        DeviceStatusContentProvider provider = Robolectric.setupContentProvider(DeviceStatusContentProvider.class,
                "cn.com.elvodor.omronplus.device.status.provider");
        Uri deviceInfo = Uri.parse(AUTHORITY + "/deviceInfo");
        Uri unbond = Uri.parse(AUTHORITY + "/unbond");

        // The shadow sets the calling package that the provider checks.
        shadowOf(provider).setCallingPackage("com.example.other");
        assertEquals(0, provider.query(deviceInfo, null, null, null, null).getCount());
        assertEquals(0, provider.query(unbond, null, null, null, null).getCount());
        // The refused unbond left the stored MAC in place.
        assertEquals("00:5F:BF:11:22:33", ObtarenUtils.getConnectedMac(context));

        shadowOf(provider).setCallingPackage("com.vivo.health");
        // Only device_mac is asked for, yet the device_name column is read below as well.
        Cursor info = provider.query(deviceInfo, new String[]{"device_mac"}, null, null, null);
        assertTrue(info.moveToFirst());
        assertEquals("00:5F:BF:11:22:33", info.getString(info.getColumnIndex("device_mac")));
        assertEquals("BLESmart_00000A", info.getString(info.getColumnIndex("device_name")));
        // unbond is also a query; its cursor has one row whose result is 1.
        Cursor result = provider.query(unbond, new String[]{"_id", "result"}, null, null, null);
        assertTrue(result.moveToFirst());
        assertEquals(1, result.getInt(result.getColumnIndex("result")));
        assertEquals("", ObtarenUtils.getConnectedMac(context));
        // nothing left to unbind or describe
        assertEquals(0, provider.query(unbond, null, null, null, null).getCount());
        assertEquals(0, provider.query(deviceInfo, null, null, null, null).getCount());
    }
}
