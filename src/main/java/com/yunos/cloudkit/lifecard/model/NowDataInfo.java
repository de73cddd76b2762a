/*
 * Gives static access to the "nowdatainfo" table, whose columns are all NowDataField constants.
 * Each method passes its arguments and the caller's CardDBAdapter to one shared Table and returns
 * its Cursor, row count or insert result unchanged. Only the single-id query builds its own
 * selection.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.NowDataField;
import com.yunos.cloudkit.lifecard.storage.Table;

public class NowDataInfo {

    protected static final String TAG = NowDataInfo.class.getSimpleName();

    /**
     * Created when the class loads and shared by every caller. local_createtime and
     * local_modifydate go to Table separately from the full column list.
     */
    public static final Table table = new Table("nowdatainfo", NowDataField.values(),
            NowDataField.local_createtime, NowDataField.local_modifydate);

    /**
     * Selects rows whose data_id equals the argument. The value is bound to the "?" placeholder,
     * not pasted into the SQL. Columns and ordering are null and the limit is 0.
     */
    public static Cursor query(CardDBAdapter dbHelper, String data_id) {
        String selection = NowDataField.data_id.name() + "=?";
        String[] selectionArgs = new String[] {
            data_id
        };
        return table.query(null, selection, selectionArgs, null, 0,
                dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper, String[] columns, String selection,
            String[] selectionArgs, String orderBy, int limit) {
        return table.query(columns, selection, selectionArgs, orderBy, limit, dbHelper);
    }

    /**
     * The SQL text goes to the table unchanged, with selectionArgs alongside it.
     */
    public static Cursor rawQuery(CardDBAdapter dbHelper, String sql, String[] selectionArgs) {
        return table.rawQuery(sql, selectionArgs, dbHelper);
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
