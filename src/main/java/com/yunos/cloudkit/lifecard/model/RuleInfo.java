/*
 * Gives static access to the "ruleinfo" table, whose columns are all RuleField constants. Every
 * method forwards to one shared Table with the caller's CardDBAdapter and returns its Cursor,
 * affected-row count or insert result as is. Only the lookup by rule_id builds its own selection.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.RuleField;
import com.yunos.cloudkit.lifecard.storage.Table;

public class RuleInfo {

    protected static final String TAG = RuleInfo.class.getSimpleName();

    /**
     * One instance per class load. The two local timestamp fields are passed to Table apart from
     * the column list.
     */
    public static final Table table = new Table("ruleinfo", RuleField.values(),
            RuleField.local_createtime, RuleField.local_modifydate);

    /**
     * The id fills the "?" in "rule_id=?", so it is bound and not spliced into the SQL. Columns
     * and ordering are null and the limit is 0.
     */
    public static Cursor query(CardDBAdapter dbHelper, String rule_id) {
        String selection = RuleField.rule_id.name() + "=?";
        String[] selectionArgs = new String[] {
            rule_id
        };
        return table.query(null, selection, selectionArgs, null, 0,
                dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper, String[] columns, String selection,
            String[] selectionArgs, String orderBy, int limit) {
        return table.query(columns, selection, selectionArgs, orderBy, limit, dbHelper);
    }

    /**
     * Sends the caller's SQL string as written, together with its arguments.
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
