/*
 * Gives static access to the "tipsinfo" table, whose columns are all TipsField constants. The
 * query, update, insert and delete methods pass their arguments with the caller's CardDBAdapter to
 * one shared Table. Unlike some sibling table classes, there is no raw-SQL method here.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.Table;
import com.yunos.cloudkit.lifecard.storage.TipsField;

public class TipsInfo {

    protected static final String TAG = TipsInfo.class.getSimpleName();

    /**
     * Created once and shared. The two local timestamp fields go to Table alongside the full
     * column list.
     */
    public static final Table table = new Table("tipsinfo", TipsField.values(),
            TipsField.local_createtime, TipsField.local_modifydate);

    /**
     * Looks up rows by tip_id, bound through "?" rather than concatenated. Columns and ordering
     * are null and the limit is 0.
     */
    public static Cursor query(CardDBAdapter dbHelper, String tip_id) {
        String selection = TipsField.tip_id.name() + "=?";
        String[] selectionArgs = new String[] {
            tip_id
        };
        return table.query(null, selection, selectionArgs, null, 0,
                dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper, String[] columns, String selection,
            String[] selectionArgs, String orderBy, int limit) {
        return table.query(columns, selection, selectionArgs, orderBy, limit, dbHelper);
    }

    public static int update(ContentValues values, String whereClause, String[] whereArgs,
            CardDBAdapter dbHelper) {
        return table.update(values, whereClause, whereArgs, dbHelper);
    }

    public static long insert(String nullColumnHack, ContentValues values, CardDBAdapter dbHelper) {
        return table.insert(nullColumnHack, values, dbHelper);
    }

    public static int delete(String whereClause, String[] whereArgs, CardDBAdapter dbHelper) {
        return table.delete(whereClause, whereArgs, dbHelper);
    }
}
