/*
 * Static access to the cardinfo table through one shared Table built from CardField's values.
 * query, update, insert and delete pass straight through to it with the caller's CardDBAdapter.
 * The instance fields mirror a card row's columns, but the static methods work on the table alone
 * and never create instances.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.CardField;
import com.yunos.cloudkit.lifecard.storage.Table;

/**
 * 
 * 卡片信息表
 */
public class CardInfo {

    protected static final String TAG = CardInfo.class
            .getSimpleName();
    /**
     * The Table gets CardField's full value list plus the local_createtime and local_modifydate
     * fields, matching the actioninfo, id_cat and lifecardinfo tables.
     */
    public static final Table table = new Table("cardinfo",
            com.yunos.cloudkit.lifecard.storage.CardField.values(),
            CardField.local_createtime, CardField.local_modifydate);
    
    private String id;
    public String cardId;
    private String ownerId;
    public String serviceId;
    private String occurTime;
    /**
     * Expiry and modification times are held as long, while occurTime is kept as a String.
     */
    public long gmtExpired;
    private long gmtModify;
    public String location;
    public String logoUrl;
    public String content;
    public String title;
    private String type;
    private String status;
    private long localModifydate;
    private long localCreatetime;

    public static Cursor query(CardDBAdapter dbHelper, String card_id) {
        // Matches the given card id through a bound argument, so an id containing quotes needs no
        // escaping.
        String selection = CardField.card_id.name() + "=?";
        String[] selectionArgs = { card_id };
        return table.query(null, selection, selectionArgs, null, 0, dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper, String[] cols,
            String selection, String[] selectionArgs, String orderby, int limit) {
        return table.query(cols, selection, selectionArgs, orderby, limit,
                dbHelper);
    }

    /**
     * Each ? in selection is bound in order to the next selectionArgs entry; a null selection
     * applies to every row.
     */
    public static int update(ContentValues values, String selection,
            String[] selectionArgs, CardDBAdapter dbHelper) {
        return table.update(values, selection, selectionArgs, dbHelper);
    }

    public static long insert(String nullColumnHack,
            ContentValues initialValues, CardDBAdapter dbHelper) {
        return table.insert(nullColumnHack, initialValues, dbHelper);
    }

    public static int delete(String whereClause, String[] whereArgs,
            CardDBAdapter dbHelper) {
        return table.delete(whereClause, whereArgs, dbHelper);
    }

}
