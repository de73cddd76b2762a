/*
 * Static access to the lifecardinfo table, which LifeCardInter reads and writes. One shared Table
 * built from LifeCardField's values serves lookups and updates by card_id, plus pass-through
 * query, rawQuery, update, insert and delete using the caller's CardDBAdapter.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.LifeCardField;
import com.yunos.cloudkit.lifecard.storage.Table;

/**
 *
 * 生活卡片信息表
 */
public class LifeCardInfo {
    protected static final String TAG = LifeCardInfo.class
            .getSimpleName();
    /**
     * LifeCardInterUtil reads cursors from this table by LifeCardField positions, so the enum's
     * order and this column list have to stay in step.
     */
    public static final Table table=new Table("lifecardinfo", LifeCardField.values(),LifeCardField.local_createtime,LifeCardField.local_modifydate);

    public static Cursor query(CardDBAdapter dbHelper, String cardid){
        String selection=LifeCardField.card_id.name()+"=?";
        String[] selectionArgs={cardid};
        return table.query(null, selection, selectionArgs, null,0,dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper,String[] cols, String selection, String[] selectionArgs, String orderby,int limit){
        return table.query(cols, selection, selectionArgs,orderby,limit,dbHelper);
    }

    public static Cursor rawQuery(CardDBAdapter dbHelper,String sql, String[] selectionArgs){
        return table.rawQuery(sql, selectionArgs,dbHelper);
    }

    /**
     * Builds a bound card_id=? match. LifeCardInter.updatesync and the upsert rely on it to change
     * only the rows with this id.
     */
    public static int update(ContentValues values,String cardid,CardDBAdapter dbHelper){
        String selection=LifeCardField.card_id.name()+"=?";
        String[] selectionArgs={cardid};
        return table.update(values, selection, selectionArgs, dbHelper);
    }

    /**
     * Same name as the card id overload; Java picks this one when a selection and an argument
     * array are passed instead of a single id.
     */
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
