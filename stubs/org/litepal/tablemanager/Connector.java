/*
 * Opens the database for the context LitePalApplication holds, making a new helper whenever that
 * context changes.
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

/**
 * Stand-in for LitePal's Connector (org.litepal, which no registry serves): opens the app's SQLite
 * database and creates one table per mapped class, named after the class in lower case, with an
 * autoincrement id and one column per field.
 */
public class Connector {

    private static final String DB_NAME = "litepal.db";
    /** The mapped classes (LitePal's litepal.xml mapping list). */
    private static final String[] MAPPING = {"cn.com.elvodor.omronplus.vivo.dao.BpDbData"};

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helperContext = context;
            // The name and version 1 are fixed and onUpgrade does nothing, unlike LitePal, which
            // reads them from litepal.xml and alters its tables when the version rises.
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String name : MAPPING) {
                        try {
                            db.execSQL(createTable(Class.forName(name)));
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private static String createTable(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("create table if not exists ")
                .append(DataSupport.tableName(modelClass)).append(" (id integer primary key autoincrement");
        List<Field> fields = DataSupport.columns(modelClass);
        for (Field field : fields) {
            Class<?> type = field.getType();
            String column = type == String.class ? "text"
                    : (type == double.class || type == Double.class || type == float.class || type == Float.class) ? "real" : "integer";
            sql.append(", ").append(field.getName()).append(' ').append(column);
        }
        return sql.append(')').toString();
    }
}
