/*
 * Reflection maps each subclass's fields to the columns of one table in a single database file;
 * save, update and the where queries all reach SQLite through database(), which creates a class's
 * table once for each open helper.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for LitePal's record base class (LitePal 1.x is served by no registry). A subclass is
 * one table of an SQLite database, named after the class; its String, int, long, boolean, float
 * and double fields are the columns, and a field named "id" is the row id. Tables are made on
 * first use.
 */
public class DataSupport {
    private static final String DATABASE = "litepal.db";
    private static SQLiteOpenHelper helper;
    private static Context helperContext;
    private static final Set<String> tables = new HashSet<>();

    public static ClusterQuery where(String... conditions) {
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return new ClusterQuery(conditions[0], args);
    }

    public static int update(Class<?> modelClass, ContentValues values, long id) {
        return database(modelClass).update(table(modelClass), values, "id = ?",
                new String[]{String.valueOf(id)});
    }

    /** Inserts the record, or writes it over its row if it was saved before. */
    public boolean save() {
        try {
            Class<?> c = getClass();
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field f : columns(c)) {
                if (f.getName().equals("id")) {
                    idField = f;
                    continue;
                }
                Object v = f.get(this);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(f.getName(), ((Number) v).longValue());
                } else {
                    values.put(f.getName(), (String) v);
                }
            }
            SQLiteDatabase db = database(c);
            long id = idField == null ? 0 : ((Number) idField.get(this)).longValue();
            if (id > 0 && db.update(table(c), values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            id = db.insert(table(c), null, values);
            if (id > 0 && idField != null) {
                setNumber(idField, this, id);
            }
            return id > 0;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> List<T> query(Class<T> c, String where, String[] args, String limit) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = database(c).query(table(c), null, where, args, null, null, "id", limit);
        try {
            while (cursor.moveToNext()) {
                T row = c.newInstance();
                for (Field f : columns(c)) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (f.getType() == String.class) {
                        f.set(row, cursor.getString(i));
                    } else if (f.getType() == boolean.class) {
                        f.setBoolean(row, cursor.getInt(i) != 0);
                    } else if (f.getType() == float.class || f.getType() == double.class) {
                        setNumber(f, row, cursor.getDouble(i));
                    } else {
                        setNumber(f, row, cursor.getLong(i));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void setNumber(Field f, Object row, Number n) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class) f.setInt(row, n.intValue());
        else if (t == long.class) f.setLong(row, n.longValue());
        else if (t == float.class) f.setFloat(row, n.floatValue());
        else f.setDouble(row, n.doubleValue());
    }

    private static String table(Class<?> c) {
        return c.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (; c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == long.class || t == boolean.class) return "INTEGER";
        if (t == float.class || t == double.class) return "REAL";
        return null;
    }

    private static synchronized SQLiteDatabase database(Class<?> c) {
        Context context = LitePalApplication.getContext();
        if (context == null) {
            throw new IllegalStateException("the application must extend LitePalApplication");
        }
        if (helper == null || helperContext != context) {
            helperContext = context;
            tables.clear();
            // This stub fixes the file name and version 1, and its onCreate and onUpgrade do
            // nothing, so a table that already exists is never altered when fields are added;
            // LitePal takes the name and version from litepal.xml and upgrades its tables when the
            // version rises.
            helper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (tables.add(table(c))) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(c)
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(c)) {
                if (!f.getName().equals("id")) {
                    sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
