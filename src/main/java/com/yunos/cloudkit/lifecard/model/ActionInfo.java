/*
 * Static access to the actioninfo table through one shared Table built from ActionField's values.
 * Each method passes its arguments to that Table along with the caller's CardDBAdapter, so this
 * class keeps no database handle of its own.
 */
package com.yunos.cloudkit.lifecard.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.ActionField;
import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.Table;

/**
 *
 * 卡片动作信息表
 */
public class ActionInfo {
    protected static final String TAG = ActionInfo.class
            .getSimpleName();
    /**
     * Besides the column list, the Table receives the local_createtime and local_modifydate
     * fields, as do the other tables here except gmtflaginfo.
     */
    public static final Table table=new Table("actioninfo",  com.yunos.cloudkit.lifecard.storage.ActionField.values(),ActionField.local_createtime,ActionField.local_modifydate);

    public static Cursor query(CardDBAdapter dbHelper, String actid){
        // Looks up by act_id with a bound argument instead of pasting the id into the SQL. It
        // passes no column list, no ordering and limit 0, the same values the card_id lookups use.
        String selection=ActionField.act_id.name()+"=?";
        String[] selectionArgs={actid};
        return table.query(null, selection, selectionArgs, null,0,dbHelper);
    }

    public static Cursor query(CardDBAdapter dbHelper,String[] cols, String selection, String[] selectionArgs, String orderby,int limit){
        return table.query(cols, selection, selectionArgs,orderby,limit,dbHelper);
    }

    public static Cursor rawQuery(CardDBAdapter dbHelper,String sql, String[] selectionArgs){
        return table.rawQuery(sql, selectionArgs,dbHelper);
    }

    /**
     * In selection, each ? is bound in order to the matching selectionArgs entry, following the
     * Android SQLite where-clause convention.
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
