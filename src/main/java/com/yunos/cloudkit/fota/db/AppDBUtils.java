/*
 * An SQLite helper for one table keyed by package name. Saving a package that is already present
 * replaces its file path, a lookup returns null when the name is absent, and a delete by name
 * removes at most that one row.
 */
package com.yunos.cloudkit.fota.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Records which application packages an update downloaded, and where, so they can be deleted. */
public class AppDBUtils extends SQLiteOpenHelper {

    private static final String DB_NAME = "fota_app.db";
    private static final String TABLE = "app_process";

    public AppDBUtils(Context context) {
        // Schema version 1. Raising it would run onUpgrade, which leaves the table unchanged.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, local_file TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveAppProcessInfo(AppProcessInfo info) {
        ContentValues values = new ContentValues();
        values.put("package_name", info.getPackageName());
        values.put("local_file", info.getLocalFile());
        // package_name is the primary key, so with CONFLICT_REPLACE a second save of the same
        // package overwrites its local_file.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AppProcessInfo getAppProcessInfoByPkgName(String packageName) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"local_file"}, "package_name=?",
                new String[] {packageName}, null, null, null);
        try {
            // Only the first row is read; the primary key allows at most one. The cursor is closed
            // in the finally block even when the method returns early.
            return c.moveToFirst() ? new AppProcessInfo(packageName, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    public void deleteAppProcessInfoByPkgName(String packageName) {
        getWritableDatabase().delete(TABLE, "package_name=?", new String[] {packageName});
    }
}
