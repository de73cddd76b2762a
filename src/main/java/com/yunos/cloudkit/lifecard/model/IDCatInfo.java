/*
 * Static access to the id_cat table through one shared Table built from IDCatField's values. Each
 * method hands its arguments and the caller's CardDBAdapter to that Table. query always passes
 * limit 0, and rawQuery takes a full SQL string for reads that a selection alone cannot express.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.IDCatField;
import com.yunos.cloudkit.lifecard.storage.Table;

/**
 *
 * 卡片ID与分类的映射表
 */
public class IDCatInfo {

    protected static final String TAG = IDCatInfo.class
            .getSimpleName();

    public static final Table table = new Table("id_cat",
            com.yunos.cloudkit.lifecard.storage.IDCatField.values(),
            IDCatField.local_createtime, IDCatField.local_modifydate);

    public static Cursor query(CardDBAdapter dbHelper,String[] cols, String selection, String[] selectionArgs, String orderby){
        return table.query(cols, selection, selectionArgs,orderby,0,dbHelper);
    }

    /**
     * The SQL here is given whole by the caller, with ? placeholders bound from selectionArgs in
     * order.
     */
    public static Cursor rawQuery(CardDBAdapter dbHelper,String sql, String[] selectionArgs){
        return table.rawQuery(sql, selectionArgs,dbHelper);
    }

    public static int update(ContentValues values,String selection, String[] selectionArgs,CardDBAdapter dbHelper){
        return table.update(values,selection,selectionArgs,dbHelper);
    }

    public static long insert(String nullColumnHack, ContentValues initialValues,CardDBAdapter dbHelper){
        return table.insert(nullColumnHack, initialValues,dbHelper);
    }

    public static int delete(String whereClause, String[] whereArgs,CardDBAdapter dbHelper){
        return table.delete(whereClause, whereArgs,dbHelper);
    }

}
