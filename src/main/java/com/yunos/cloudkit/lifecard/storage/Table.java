package com.yunos.cloudkit.lifecard.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table of the card database: its name and its columns in Field order (readers take columns
 * by Field.index()). When the create and modify time columns are given, insert stamps both and
 * update stamps the modify time, unless the caller set them.
 */
public class Table {

    private final String name;
    private final Field[] cols;
    private final Field createTimeCol;
    private final Field modifyTimeCol;

    public Table(String name, Field[] cols) {
        this(name, cols, null, null);
    }

    public Table(String name, Field[] cols, Field createTimeCol, Field modifyTimeCol) {
        this.name = name;
        this.cols = cols;
        this.createTimeCol = createTimeCol;
        this.modifyTimeCol = modifyTimeCol;
    }

    public String tableName() {
        return name;
    }

    public void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (int i = 0; i < cols.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(cols[i].name()).append(' ').append(cols[i].type());
        }
        db.execSQL(sql.append(')').toString());
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + name);
    }

    /** Adds the column unless the table has it already (tables created anew hold every column). */
    public void addColumn(Field col, SQLiteDatabase db) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + name + ")", null);
        try {
            while (c.moveToNext()) {
                if (col.name().equals(c.getString(c.getColumnIndex("name")))) {
                    return;
                }
            }
        } finally {
            c.close();
        }
        db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + col.name() + " " + col.type());
    }

    /** A limit of 0 or less means every row. */
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy,
                        int limit, CardDBAdapter dbHelper) {
        return db(dbHelper).query(name, columns, selection, selectionArgs, null, null, orderBy,
                limit > 0 ? String.valueOf(limit) : null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs, CardDBAdapter dbHelper) {
        return db(dbHelper).rawQuery(sql, selectionArgs);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs, CardDBAdapter dbHelper) {
        if (modifyTimeCol != null && !values.containsKey(modifyTimeCol.name())) {
            values.put(modifyTimeCol.name(), System.currentTimeMillis());
        }
        return db(dbHelper).update(name, values, whereClause, whereArgs);
    }

    public long insert(String nullColumnHack, ContentValues values, CardDBAdapter dbHelper) {
        long now = System.currentTimeMillis();
        if (createTimeCol != null && !values.containsKey(createTimeCol.name())) {
            values.put(createTimeCol.name(), now);
        }
        if (modifyTimeCol != null && !values.containsKey(modifyTimeCol.name())) {
            values.put(modifyTimeCol.name(), now);
        }
        return db(dbHelper).insert(name, nullColumnHack, values);
    }

    public int delete(String whereClause, String[] whereArgs, CardDBAdapter dbHelper) {
        return db(dbHelper).delete(name, whereClause, whereArgs);
    }

    /** The adapter's database, opened on first use. */
    private static SQLiteDatabase db(CardDBAdapter dbHelper) {
        return dbHelper.open().getWritableDatabase();
    }
}
