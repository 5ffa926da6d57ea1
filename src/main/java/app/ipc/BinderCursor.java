/*
 * A cursor with one column and no rows that carries an IBinder, wrapped so it can be parcelled, in
 * its extras Bundle. A null binder leaves the extras empty.
 */
package app.ipc;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;

public class BinderCursor extends MatrixCursor {
    public static final String[] BINDER_COLUMNS = {"binder"};

    public Bundle extras = new Bundle();

    public BinderCursor(IBinder binder) {
        super(BINDER_COLUMNS);
        if (binder != null) {
            extras.putParcelable("obtaren_binder", new BinderWrapper(binder));
        }
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
