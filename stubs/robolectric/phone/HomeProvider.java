/*
 * Stand-in for the launcher's isHomeNow provider (content://com.vivo.health.omron.provider/isHomeNow), which this
 * machine lacks: a plain stand-in under Robolectric that answers one row, isHome "true" while the home screen shows.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public class HomeProvider extends ContentProvider {
    /** Whether the home screen is what the phone shows. */
    public static boolean home = true;

    public static void install() {
        Robolectric.setupContentProvider(HomeProvider.class, "com.vivo.health.omron.provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"isHome"});
        cursor.addRow(new Object[]{String.valueOf(home)});
        return cursor;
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
