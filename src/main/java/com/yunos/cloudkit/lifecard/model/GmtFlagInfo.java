/*
 * Static access to the gmtflaginfo table through one shared Table built from GmtFlagField's
 * values. query, update, insert and delete go to that Table with the caller's CardDBAdapter.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.GmtFlagField;
import com.yunos.cloudkit.lifecard.storage.Table;

/**
 *
 * 时间标记信息表
 */
public class GmtFlagInfo {
    protected static final String TAG = GmtFlagInfo.class
            .getSimpleName();
    /**
     * Unlike the other tables here, this Table is given no local_createtime or local_modifydate
     * fields.
     */
    public static final Table table=new Table("gmtflaginfo", GmtFlagField.values());

    public static Cursor query(CardDBAdapter dbHelper, String[] cols, String selection, String[] selectionArgs, String orderby,int limit){
        return table.query(cols, selection, selectionArgs,orderby,limit,dbHelper);
    }


    public static int update(ContentValues values,String selection, String[] selectionArgs,CardDBAdapter dbHelper){
        return table.update(values, selection, selectionArgs, dbHelper);
    }

    /**
     * Takes only the values to store, and always passes null as nullColumnHack.
     */
    public static long insert(ContentValues gmt,CardDBAdapter dbHelper){
        return table.insert(null, gmt,dbHelper);
    }

    public static int delete(String whereClause, String[] whereArgs,CardDBAdapter dbHelper){
        return table.delete(whereClause, whereArgs,dbHelper);
    }

}
