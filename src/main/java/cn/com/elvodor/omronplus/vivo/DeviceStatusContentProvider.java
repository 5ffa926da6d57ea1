/*
 * Content provider that answers two read-only query paths, /unbond and /deviceInfo, and ignores
 * projection, selection and sort order. Each path acts only for one fixed caller package, and only
 * while a connected MAC is stored. In that case /unbond clears the bind info and returns one row
 * with result 1, and /deviceInfo returns one row with the stored MAC and name. Otherwise each
 * returns an empty cursor with its column names, any other path returns null, and the write
 * methods change nothing.
 */
package cn.com.elvodor.omronplus.vivo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import app.jalvolio.DeviceManager;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

public class DeviceStatusContentProvider extends ContentProvider {

    private static final String TAG = "DeviceStatusContentProvider";
    /**
     * Column names of the two cursors; value arrays are sized from these.
     */
    public static final String[] unbondColumns = new String[]{"result"};
    public static final String[] deviceInfoColumns = new String[]{"device_mac", "device_name"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        AppLog.info(TAG,"Uri:" + uri + ", projection:" + projection + ", selection:" + selection +
                ", selectionArgs:" + selectionArgs + ", sortOrder:" + sortOrder + ", package:" + getCallingPackage());

        String path = uri.getPath();

        if (TextUtils.equals(path, "/unbond")) {
            MatrixCursor unbondCursor = new MatrixCursor(unbondColumns, 1);
            Object[] value = new Object[unbondColumns.length];
            // The default 0 is never returned: a row is added only after a successful unbind, so
            // callers see either one row holding 1 or no rows.
            value[0] = 0;
            if (TextUtils.equals("com.vivo.health", getCallingPackage())) {
                if (!TextUtils.isEmpty(ObtarenUtils.getConnectedMac(getContext()))) {
                    // Bind info is cleared before the row is added, so the row reports an unbind
                    // that has already happened.
                    DeviceManager.DeviceManagerHolder.instance.clearBindInfo(getContext());
                    value[0] = 1;
                    unbondCursor.addRow(value);
                    AppLog.info(TAG,"unbond result " + value[0]);
                }
            }
            AppLog.info(TAG,"cursor.getCount():" + unbondCursor.getCount());
            return unbondCursor;

        } else if (TextUtils.equals(path, "/deviceInfo")) {
            MatrixCursor deviceInfoCursor = new MatrixCursor(deviceInfoColumns, 1);
            Object[] value = new Object[deviceInfoColumns.length];

            // Empty defaults are only placeholders: the row is added only when a MAC is stored, so
            // callers see one row or none.
            value[0] = "";
            value[1] = "";

            if (TextUtils.equals("com.vivo.health", getCallingPackage())) {
                if (!TextUtils.isEmpty(ObtarenUtils.getConnectedMac(getContext()))) {
                    value[0] = ObtarenUtils.getConnectedMac(getContext());
                    value[1] = ObtarenUtils.getConnectedName(getContext());
                    deviceInfoCursor.addRow(value);
                    AppLog.info(TAG,"deviceInfo result mac:" + value[0] + ", name:" + value[1]);
                }
            }
            AppLog.info(TAG,"cursor.getCount():" + deviceInfoCursor.getCount());
            return deviceInfoCursor;

        }
        // Paths other than the two above get null instead of an empty cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
