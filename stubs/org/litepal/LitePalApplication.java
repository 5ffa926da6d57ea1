package org.litepal;

import android.content.Context;

/**
 * Stand-in for LitePal (org.litepal, which no registry serves): holds the context that
 * Connector opens the database with.
 */
public class LitePalApplication {

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
