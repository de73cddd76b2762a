/*
 * Read-only access to the category table. One query method passes the caller's selection,
 * arguments and ordering to a shared Table built from CategoryField's values, always with no
 * column list and limit 0.
 */
package com.yunos.cloudkit.lifecard.model;

import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.CategoryField;
import com.yunos.cloudkit.lifecard.storage.Table;

/**
 * 
 * 卡片分类信息表
 */
public class CategoryInfo {

    protected static final String TAG = CategoryInfo.class
            .getSimpleName();

    public static final Table table = new Table("category",
            com.yunos.cloudkit.lifecard.storage.CategoryField.values(),
            CategoryField.local_createtime, CategoryField.local_modifydate);

    public static Cursor query(CardDBAdapter dbHelper, String selection,
            String[] selectionArgs, String orderby) {
        return table.query(null, selection, selectionArgs, orderby, 0, dbHelper);
    }
}
