/*
 * Gives static access to the "templateinfo" table, whose columns are all TemplateField constants.
 * Every method forwards its arguments and the caller's CardDBAdapter to one shared Table and
 * returns its Cursor, row count or insert result unchanged. Only the query by tpl_id builds its
 * own selection.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.Table;
import com.yunos.cloudkit.lifecard.storage.TemplateField;

public class TemplateInfo {

    protected static final String TAG = TemplateInfo.class.getSimpleName();

    /**
     * Shared by all callers from class load. local_createtime and local_modifydate are passed to
     * Table separately from the columns.
     */
    public static final Table table = new Table("templateinfo", TemplateField.values(),
            TemplateField.local_createtime, TemplateField.local_modifydate);

    /**
     * Binds tpl_id to the "?" of "tpl_id=?" so the value never enters the SQL text. Columns and
     * ordering are null and the limit is 0.
     */
    public static Cursor query(CardDBAdapter dbHelper, String tpl_id) {
        String selection = TemplateField.tpl_id.name() + "=?";
        String[] selectionArgs = new String[] {
            tpl_id
        };
        return table.query(null, selection, selectionArgs, null, 0,
                dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper, String[] columns, String selection,
            String[] selectionArgs, String orderBy, int limit) {
        return table.query(columns, selection, selectionArgs, orderBy, limit, dbHelper);
    }

    /**
     * Hands the caller's SQL and arguments to the table unchanged.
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
