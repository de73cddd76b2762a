/*
 * Opens and versions the SQLite database for life cards and their related tables, and gives
 * callers the open handle. A shared adapter comes from instance(). open() must run before any
 * query, because it is the only place db is set, and doInTransaction wraps caller work in a
 * transaction on that handle. On a fresh install the nested helper builds all current tables. On
 * an older install it runs every version step above the stored version in ascending order,
 * including a copy of old tips and card rows into the life card table.
 */
package com.yunos.cloudkit.lifecard.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yunos.cloudkit.lifecard.model.ActionInfo;
import com.yunos.cloudkit.lifecard.model.CardInfo;
import com.yunos.cloudkit.lifecard.model.CategoryInfo;
import com.yunos.cloudkit.lifecard.model.GmtFlagInfo;
import com.yunos.cloudkit.lifecard.model.IDCatInfo;
import com.yunos.cloudkit.lifecard.model.LifeCardInfo;
import com.yunos.cloudkit.lifecard.model.NowDataInfo;
import com.yunos.cloudkit.lifecard.model.RuleInfo;
import com.yunos.cloudkit.lifecard.model.ServiceInfo;
import com.yunos.cloudkit.lifecard.model.SubDataInfo;
import com.yunos.cloudkit.lifecard.model.TemplateInfo;
import com.yunos.cloudkit.lifecard.model.TipsInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.TimeUtil;

public class CardDBAdapter {
    protected static final String TAG = CardDBAdapter.class.getSimpleName();
    public static final String DATABASE_NAME = "watchlifecard";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored number, so each raise
     * needs a matching oldVersion < N step there.
     */
    private static final int DATABASE_VERSION = 15;
    private final Context context;
    private DatabaseHelper DBHelper;
    /**
     * Null until open() runs; getSqliteSequence(String) and doInTransaction both need open() to
     * have run first.
     */
    private SQLiteDatabase db;
    private static CardDBAdapter sInstance = null;

    public CardDBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Creates one shared adapter under the class lock; later calls return that adapter and ignore
     * their ctx.
     */
    public static synchronized CardDBAdapter instance(Context ctx){
        if (sInstance==null)
            sInstance = new CardDBAdapter(ctx);
        return sInstance;
    }

    /**
     * 获取自增序列值
     * @param table
     * @return
     */
    public long getSqliteSequence(String table) {
    	return getSqliteSequence(db, table);
    }
    /**
     * Reads the counter SQLite keeps in sqlite_sequence for an AUTOINCREMENT table, which is the
     * largest id handed out so far. Returns 0 when the table has no entry yet, for example before
     * its first insert. The cursor is closed even if the query throws.
     */
    public long getSqliteSequence(SQLiteDatabase db, String table) {
    	long idx = 0;
    	Cursor c = null;
        try {
        	StringBuffer sb = new StringBuffer();
        	sb.append("select seq from sqlite_sequence where name=?");
        	
        	c = db.rawQuery(sb.toString(), new String[]{String.valueOf(table)});
        	for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        		idx = c.getLong(c.getColumnIndex("seq"));
        	}
        } finally {
            if (null != c) {
                c.close();
            }
        }
        
    	return idx;
    }

    /**
     * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
     * version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Building every table in one transaction means a failure part way leaves no
            // half-built schema, and dropping before each create lets the step run over leftovers.
            // The tips and card tables are not created here; they only feed the version 6
            // migration.
            db.beginTransaction();
            try {
                ServiceInfo.table.dropTable(db);
                ServiceInfo.table.createTable(db);

                // 通用卡片表
                LifeCardInfo.table.dropTable(db);
                LifeCardInfo.table.createTable(db);

                // 模板表
                TemplateInfo.table.dropTable(db);
                TemplateInfo.table.createTable(db);
                
                // 规则表
                RuleInfo.table.dropTable(db);
                RuleInfo.table.createTable(db);
                
                // 数据表
                NowDataInfo.table.dropTable(db);
                NowDataInfo.table.createTable(db);
                
                // 行为表
                ActionInfo.table.dropTable(db);
                ActionInfo.table.createTable(db);
                
                // 子场景表
                SubDataInfo.table.dropTable(db);
                SubDataInfo.table.createTable(db);
               
                // 数据更新标识符表
                GmtFlagInfo.table.dropTable(db);
                GmtFlagInfo.table.createTable(db);

                // 实体服务分类表
                createCategory(db);
                
                // 用户分类关系表
                createIDCat(db);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Steps are cumulative and run in this order: every block whose bound exceeds
            // oldVersion runs. From version 12 only the blocks for 13, 14 and 15 run; from version
            // 1 all of them run, including the copy at 6.
            if (oldVersion < 2) {
                TipsInfo.table.createTable(db);
            }

            if (oldVersion < 3) {
                ServiceInfo.table.createTable(db);
            }

            if (oldVersion < 4) {
                TipsInfo.table.addColumn(TipsField.tip_arg, db);
            }

            if (oldVersion < 5) {
                TipsInfo.table.addColumn(TipsField.other_content, db);
            }

            // copyDB reads the tips and card tables, so it has to run after the life card table is
            // rebuilt and before both source tables are dropped.
            if (oldVersion < 6) {
                LifeCardInfo.table.dropTable(db);
                LifeCardInfo.table.createTable(db);
                copyDB(db);
                TipsInfo.table.dropTable(db);
                CardInfo.table.dropTable(db);
            }

            if (oldVersion < 7) {
                upgrade6To7(db);
            }

            if (oldVersion < 9) {
                adjustForOpenPlatform(db, oldVersion);
            }
            
            if (oldVersion < 10) {
            	createTemplate(db);
            }

            if (oldVersion < 11) {
            	setCardArg0(db);
            }

            if (oldVersion < 12) {
                createRule(db);
                createNowData(db);
            }

            if (oldVersion < 13) {
                createAction(db);
            }

            if (oldVersion < 14) {
                createSubData(db);
                createGmtFlag(db);
                createCategory(db);
                createIDCat(db);
            }
            
            if (oldVersion < 15) {
				upgrade14to15(db, oldVersion);
            }
        }

		/**
		 * Each create helper drops its table and then creates it again, so calling one discards
		 * all rows in that table.
		 */
		private void createGmtFlag(SQLiteDatabase db) {
			GmtFlagInfo.table.dropTable(db);
            GmtFlagInfo.table.createTable(db);
		}

		private void createSubData(SQLiteDatabase db) {
			SubDataInfo.table.dropTable(db);
            SubDataInfo.table.createTable(db);
		}

		private void createAction(SQLiteDatabase db) {
			ActionInfo.table.dropTable(db);
            ActionInfo.table.createTable(db);
		}

		private void createRule(SQLiteDatabase db) {
			RuleInfo.table.dropTable(db);
            RuleInfo.table.createTable(db);
		}

		private void createNowData(SQLiteDatabase db) {
			NowDataInfo.table.dropTable(db);
            NowDataInfo.table.createTable(db);
		}

		private void createTemplate(SQLiteDatabase db) {
			TemplateInfo.table.dropTable(db);
            TemplateInfo.table.createTable(db);
		}

		private void createCategory(SQLiteDatabase db) {
            CategoryInfo.table.dropTable(db);
            CategoryInfo.table.createTable(db);
        }

        private void createIDCat(SQLiteDatabase db) {
            IDCatInfo.table.dropTable(db);
            IDCatInfo.table.createTable(db);
        }

        /**
         * 为了适配开放平台：增加字段
         *
         * @param db
         * @param oldVer
         */
        private void adjustForOpenPlatform(SQLiteDatabase db, int oldVer) {
            // Below version 6 the life card table was dropped and rebuilt earlier in the same
            // onUpgrade pass. These four columns are therefore added only to a table carried over
            // from version 6, 7 or 8, while the service columns are added for any oldVer below 9.
            if (oldVer >= 6) {
                LifeCardInfo.table.addColumn(LifeCardField.tpl_id, db);
                LifeCardInfo.table.addColumn(LifeCardField.privdata, db);
                LifeCardInfo.table.addColumn(LifeCardField.tag0, db);
                LifeCardInfo.table.addColumn(LifeCardField.tag1, db);
            }
            ServiceInfo.table.addColumn(ServiceField.vendor, db);
            ServiceInfo.table.addColumn(ServiceField.arg0, db);
            ServiceInfo.table.addColumn(ServiceField.arg1, db);
        }
        
        /**
         * 更新卡片中arg0为空的记录
         * @param db
         */
        private void setCardArg0(SQLiteDatabase db) {
            // Copies service_id into arg0 for each life card row whose arg0 is NULL, matching rows
            // by card_id; rows that already have arg0 are left alone. An exception is logged and
            // swallowed, so it ends the loop and leaves later rows unchanged without failing the
            // upgrade.
            Cursor c = null;
            try {
	            String table = LifeCardInfo.table.tableName();
	            String[] fields = {LifeCardField.card_id.name(),
	    				LifeCardField.service_id.name(), LifeCardField.arg0.name()};
            	c = db.query(table, fields, null, null, null, null, null);
           		
        		if (c!=null) {
        			int index_cardid = c.getColumnIndex(LifeCardField.card_id.name());
        			int index_serviceid = c.getColumnIndex(LifeCardField.service_id.name());
        			int index_arg0 = c.getColumnIndex(LifeCardField.arg0.name());

    	    		// One ContentValues and one argument array serve every row. Each put replaces
    	    		// the single arg0 entry and wargs[0] is reset, so nothing carries over between
    	    		// rows.
    	    		ContentValues values = new ContentValues();
    	    		String where = LifeCardField.card_id.name() + "=?";
    	    		String[] wargs = {""};
        		
	        		while (c.moveToNext()) {
	        			String cardid = c.getString(index_cardid);
	        			String serviceid = c.getString(index_serviceid);
	        			
	        			// Example: a row with card_id c1, service_id s9 and arg0 NULL leads to SET
	        			// arg0 = s9 WHERE card_id = c1.
	        			if (c.isNull(index_arg0)) {
    	        			values.put(LifeCardField.arg0.name(), serviceid);
    	        			wargs[0] = cardid;
    						db.update(table, values, where, wargs);
	    				}
    	        	}
        		}
            } catch (Exception ex) {
	 			CKLOG.Error(TAG, "exception:" + ex.getMessage());
			} finally {
	    		if (c!=null) {
	    			c.close();
	    		}
	    	}
        }

        /**
         * Renames the life card table aside and creates the table again. It then copies each old
         * row value by value, as strings read at LifeCardField.index(), and drops the temporary
         * table. The copy assumes the old table's columns sit in LifeCardField order through the
         * last field.
         */
        private void upgrade6To7(SQLiteDatabase db) {
            String sql = "ALTER TABLE lifecardinfo RENAME TO tmp_lifecardinfo";
            db.execSQL(sql);

            LifeCardInfo.table.createTable(db);

            Cursor cursor = db.query("tmp_lifecardinfo", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (LifeCardField filed : LifeCardField.values()) {
                    String content = cursor.getString(filed.index());
                    values.put(filed.name(), content);
                }

                db.insert(LifeCardInfo.table.tableName(), null, values);
            }

            cursor.close();

            sql = "DROP TABLE tmp_lifecardinfo";
            db.execSQL(sql);
        }

        /**
         * The service columns are added only from version 3 up, because below 3 that table was
         * created in this same pass. The template vendor column is added only from 10 up, because
         * below 10 createTemplate rebuilt that table. Example: from version 8, the service columns
         * are added and the template column is not.
         */
        private void upgrade14to15(SQLiteDatabase db, int oldVersion) {
			if (oldVersion>=3) {
				 // 服务表
				ServiceInfo.table.addColumn(ServiceField.app_package, db);
				ServiceInfo.table.addColumn(ServiceField.publickey, db);
				ServiceInfo.table.addColumn(ServiceField.url, db);
			}
			if (oldVersion>=10) {
				// 模型卡片表
	            TemplateInfo.table.addColumn(TemplateField.vendor, db);
			}
		}
        
        /**
         * Merges tips rows, then card rows, into the life card table. Each row updates the life
         * card row with the same card_id and is inserted only when nothing was updated. Because
         * cards go second, a card that shares an id with a tip overwrites the fields set from that
         * tip. Source columns are read by their TipsField and CardField positions.
         */
        private void copyDB(SQLiteDatabase db) {
            Cursor cursor = db.query("tipsinfo", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String cardId = cursor.getString(TipsField.tip_id.index());
                ContentValues values = tipsCursor2LifeCard(cursor);

                int rt = db.update(LifeCardInfo.table.tableName(), values, "card_id=?", new String[]{cardId});
                if (rt == 0) {
                    db.insert(LifeCardInfo.table.tableName(), null, values);
                }
            }

            cursor.close();

            cursor = db.query("cardinfo", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String cardId = cursor.getString(CardField.card_id.index());
                ContentValues values = cardCursor2LifeCard(cursor);

                int rt = db.update(LifeCardInfo.table.tableName(), values, "card_id=?", new String[]{cardId});
                if (rt == 0) {
                    db.insert(LifeCardInfo.table.tableName(), null, values);
                }
            }

            cursor.close();
        }

        /**
         * Maps a tips row: tip_id becomes card_id and name becomes title. Fields a tip lacks get
         * fixed values (empty service_id, ownerid and biz_status, occurtime 0, gmt_create 0),
         * sync_status is YES, and local_category is 1, against 2 for card rows.
         */
        public ContentValues tipsCursor2LifeCard(Cursor cursor) {
            ContentValues values = new ContentValues();

            values.put(LifeCardField.card_id.name(), cursor.getString(TipsField.tip_id.index()));
            values.put(LifeCardField.service_id.name(), "");
            values.put(LifeCardField.type.name(), cursor.getString(TipsField.type.index()));
            values.put(LifeCardField.ownerid.name(), "");
            values.put(LifeCardField.title.name(), cursor.getString(TipsField.name.index()));

            values.put(LifeCardField.content.name(), cursor.getString(TipsField.content.index()));
            values.put(LifeCardField.status.name(), cursor.getString(TipsField.status.index()));
            values.put(LifeCardField.biz_status.name(), "");
            values.put(LifeCardField.sync_status.name(), Field.Status.YES);

            values.put(LifeCardField.occurtime.name(), "0");
            values.put(LifeCardField.gmtexpired.name(), cursor.getLong(TipsField.gmt_expired.index()));
            TimeUtil.adjustTime(values, LifeCardField.gmtexpired.name(), System.currentTimeMillis());

            values.put(LifeCardField.gmt_modify.name(), cursor.getLong(TipsField.gmt_modify.index()));
            values.put(LifeCardField.gmt_create.name(), 0);
            values.put(LifeCardField.other_ext.name(), cursor.getString(TipsField.other_content.index()));
            values.put(LifeCardField.local_category.name(), 1);

            values.put(LifeCardField.local_createtime.name(), cursor.getLong(TipsField.local_createtime.index()));
            values.put(LifeCardField.local_modifydate.name(), cursor.getLong(TipsField.local_modifydate.index()));
            return values;
        }
        /**
         * Maps a card row column for column, carrying is_sync over as sync_status, clearing
         * biz_status and other_ext, and setting gmt_create to 0. Unlike the tips mapping,
         * gmtexpired is not passed through TimeUtil.
         */
        public ContentValues cardCursor2LifeCard(Cursor cursor) {
            ContentValues values = new ContentValues();

            values.put(LifeCardField.card_id.name(), cursor.getString(CardField.card_id.index()));
            values.put(LifeCardField.service_id.name(), cursor.getString(CardField.service_id.index()));
            values.put(LifeCardField.type.name(), cursor.getString(CardField.type.index()));
            values.put(LifeCardField.ownerid.name(), cursor.getString(CardField.ownerid.index()));
            values.put(LifeCardField.title.name(), cursor.getString(CardField.title.index()));
            values.put(LifeCardField.logourl.name(), cursor.getString(CardField.logourl.index()));
            values.put(LifeCardField.content.name(), cursor.getString(CardField.content.index()));
            values.put(LifeCardField.location.name(), cursor.getString(CardField.location.index()));

            values.put(LifeCardField.status.name(), cursor.getString(CardField.status.index()));
            values.put(LifeCardField.biz_status.name(), "");
            values.put(LifeCardField.sync_status.name(), cursor.getString(CardField.is_sync.index()));

            values.put(LifeCardField.occurtime.name(), cursor.getString(CardField.occurtime.index()));
            values.put(LifeCardField.gmtexpired.name(), cursor.getLong(CardField.gmtexpired.index()));

            values.put(LifeCardField.gmt_modify.name(), cursor.getLong(CardField.gmt_modify.index()));
            values.put(LifeCardField.gmt_create.name(), 0);
            values.put(LifeCardField.other_ext.name(), "");

            values.put(LifeCardField.local_category.name(), 2);
            values.put(LifeCardField.local_createtime.name(), cursor.getLong(CardField.local_createtime.index()));
            values.put(LifeCardField.local_modifydate.name(), cursor.getLong(CardField.local_modifydate.index()));
            return values;
        }
    }

    /**
     * Gets a writable handle only when there is none or it was closed, so repeated calls share one
     * handle. The first call may create or upgrade the schema. Returns this so calls can be
     * chained.
     */
    public CardDBAdapter open() throws SQLException {
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * db keeps its closed handle, so a later open() sees isOpen() as false and reopens.
     */
    public void close() {
        DBHelper.close();
    }

    public SQLiteDatabase getWritableDatabase() {
        return db;
    }

    public interface Transactable<T> {
        public T doIntransaction();
    }

    /**
     * Commits only when doIntransaction returns normally. If it throws, endTransaction runs
     * without the success mark, so the work rolls back and the exception reaches the caller.
     */
    public <T> T doInTransaction(Transactable<T> t) {
        db.beginTransaction();
        try {
            T rst = t.doIntransaction();
            db.setTransactionSuccessful();
            return rst;
        } finally {
            db.endTransaction();
        }
    }
}
