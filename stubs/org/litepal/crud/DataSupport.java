/*
 * Maps DataSupport subclasses onto SQLite rows by reflection: where hands its conditions to
 * ClusterQuery, whose find calls query, and save, delete and every static call reach the database
 * through Connector.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.litepal.tablemanager.Connector;

/**
 * Stand-in for LitePal's DataSupport (org.litepal, which no registry serves), on Android's SQLite:
 * each subclass is stored in the table Connector creates for it, one column per field, the row id
 * in "id". Conditions are a where clause followed by its arguments.
 */
public class DataSupport {

    private long baseObjId;

    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.conditions = conditions;
        return query;
    }

    public static Cursor findBySQL(String... sql) {
        return Connector.getDatabase().rawQuery(sql[0], args(sql));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return Connector.getDatabase().update(tableName(modelClass), values, clause(conditions), args(conditions));
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return Connector.getDatabase().delete(tableName(modelClass), clause(conditions), args(conditions));
    }

    public synchronized boolean save() {
        SQLiteDatabase db = Connector.getDatabase();
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                // Every value is stored as its toString text, unlike LitePal, which puts each
                // field with its own type; a boolean lands as "true" or "false", which read turns
                // back with Boolean.valueOf.
                values.put(field.getName(), value == null ? null : value.toString());
            }
            if (baseObjId > 0) {
                db.update(tableName(getClass()), values, "id = ?", new String[]{String.valueOf(baseObjId)});
                return true;
            }
            long id = db.insert(tableName(getClass()), null, values);
            if (id == -1) {
                return false;
            }
            setId(this, id);
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = Connector.getDatabase().delete(tableName(getClass()), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy) {
        List<T> list = new ArrayList<>();
        List<Field> fields = columns(modelClass);
        try (Cursor cursor = Connector.getDatabase().query(tableName(modelClass), null, clause(conditions), args(conditions),
                null, null, orderBy)) {
            while (cursor.moveToNext()) {
                T item = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (!cursor.isNull(index)) {
                        field.set(item, read(cursor, index, field.getType()));
                    }
                }
                setId((DataSupport) item, cursor.getLong(cursor.getColumnIndex("id")));
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(cursor.getString(index));
        }
        return cursor.getString(index);
    }

    /** Sets the row id on the object and on its own "id" field, if it has one. */
    private static void setId(DataSupport item, long id) throws IllegalAccessException {
        item.baseObjId = id;
        for (Class<?> c = item.getClass(); c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals("id") && (field.getType() == int.class || field.getType() == long.class)) {
                    field.setAccessible(true);
                    if (field.getType() == int.class) {
                        field.setInt(item, (int) id);
                    } else {
                        field.setLong(item, id);
                    }
                }
            }
        }
    }

    /** The stored fields of a model class: every instance field except id. */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || field.getName().equals("id")) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
