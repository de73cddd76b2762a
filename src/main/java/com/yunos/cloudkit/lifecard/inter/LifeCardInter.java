/*
 * Static entry point over the local life card table. It turns JSON card arrays into rows and back,
 * and marks cards as locally added ('N') or synced ('Y') in the sync_status column. Every method
 * uses one shared CardDBAdapter, built from the CloudKitProfile context when the class loads. Most
 * methods open its writable database once through initdb before touching the table. query and the
 * two update overloads skip that step, so they depend on an earlier call having opened it.
 */
package com.yunos.cloudkit.lifecard.inter;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.lifecard.model.LifeCardInfo;
import com.yunos.cloudkit.lifecard.storage.CardDBAdapter;
import com.yunos.cloudkit.lifecard.storage.LifeCardField;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 生活助理SDK外部接口实现
 *
 */
public class LifeCardInter {
    protected static final String TAG = LifeCardInter.class
            .getSimpleName();

    /**
     * Shared by all static methods and created at class load, so CloudKitProfile must already hold
     * a context when this class is first used.
     */
    private final static CardDBAdapter dbHelper = new CardDBAdapter(
            CloudKitProfile.instance().getContext());

    /**
     * Set only by initdb and never cleared, so the database is opened at most once per process.
     */
    private static boolean mInit=false;

    /**
     * 全局数据查询
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @param limit
     * @return
     */
    public static Cursor query(String[] columns, String selection,
                               String[] selectionArgs, String orderBy, int limit) {
        // Pass-through to LifeCardInfo on the shared adapter; no initdb check is made first.
        return LifeCardInfo.query(dbHelper, columns, selection, selectionArgs, orderBy,limit);
    }


    /**
     * 根据卡片id更新
     * @param value
     * @param cardid
     * @return
     */
    public static int update(ContentValues value, String cardid, CardDBAdapter dbhelper) {
        // Builds a bound card_id match; this overload writes through the adapter passed in, not
        // the shared one.
        String selection=LifeCardField.card_id.name()+"=?";
        String[] selectionArgs={cardid};
        return LifeCardInfo.update(value, selection, selectionArgs, dbhelper);
    }

    public static int update(ContentValues value, String selection,
                             String[] selectionArgs, CardDBAdapter dbhelper) {
        return LifeCardInfo.update(value, selection, selectionArgs, dbhelper);
    }

    /**
     * 将json格式的卡片数据插入本地数据库
     * @param values
     * @return
     */
    public static long insert(JSONArray values) {

        if(!mInit){
            initdb();
        }

        ContentValues cv;
        // A JSONException on one element ends the loop, so earlier elements stay stored and later
        // ones are skipped.
        try {
            for (int i = 0; i < values.length(); i++) {
                cv = LifeCardInterUtil.json2values(values.getJSONObject(i));
                // Each imported row is tagged 'N', which is what queryvalid later selects on.
                cv.put(LifeCardField.sync_status.name(), "N");//标识本地添加
                insert(cv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns 0 whatever was written.
        return 0;
    }

    // 已存在的卡片更新，否则插入
    private static long insert(ContentValues values) {
        long ret=0;
        // Upsert keyed on card_id: an existing row is updated with only the columns present in
        // values, and otherwise a new row is inserted.
        String cardid=values.getAsString(LifeCardField.card_id.name());
        Cursor cr=LifeCardInfo.query(dbHelper, cardid);
        // The cursor is used only for its row count and is closed on both branches before the
        // write.
        if(cr!=null && cr.getCount()>0){
            cr.close();
            values.put(LifeCardField.sync_status.name(), "N");
            // Here ret is the update's result and on the other branch the insert's, so the value
            // alone does not show which path ran.
            ret = LifeCardInfo.update(values, cardid, dbHelper);
        }else{
            if(cr!=null){
                cr.close();
            }
            ret =LifeCardInfo.insert(null, values, dbHelper);
        }

        return ret;
    }

    /**
     * 根据卡片id标记已同步状态
     * @param cardId
     * @return
     */
    public static int updatesync(String cardId){

        if(!mInit){
            initdb();
        }

        ContentValues cv=new ContentValues();
        cv.put(LifeCardField.sync_status.name(),"Y");
        // Changes only sync_status on rows with this card id; afterwards queryvalid no longer
        // returns the card.
        return LifeCardInfo.update(cv, cardId, dbHelper);

    }

    /**
     * 根据查询条件删除卡片信息
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public static int delete(String whereClause, String[] whereArgs){

        if(!mInit){
            initdb();
        }

        int ret=0;
        ret= LifeCardInfo.delete( whereClause,whereArgs,dbHelper);
        return ret;
    }

    /**
     * 删除过期卡片
     * @return
     */
    public static int deleteexpired(){
        if(!mInit){
            initdb();
        }
        // Expiry is compared with the current time in milliseconds. For example, a row with
        // gmtexpired 5000 is deleted once the clock passes 5000 ms.
        String whereclause=LifeCardField.gmtexpired.name()+" < "+System.currentTimeMillis();
        return LifeCardInfo.delete(whereclause,null,dbHelper);
    }

    /**
     * 查询生效卡片
     * @return
     */
    public static JSONArray queryvalid(){
        if(!mInit){
            initdb();
        }

        // Valid means gmtexpired is later than now and sync_status is still 'N'.
        String selection=LifeCardField.gmtexpired.name()+" > "+System.currentTimeMillis()+" AND "+LifeCardField.sync_status.name()+" = 'N'";
        Cursor cr=LifeCardInfo.query(dbHelper, null, selection, null, null,0);
        JSONArray ret=null;
        try {
            // Yields null rather than an empty array when nothing matches, because cursor2json
            // returns null for an empty cursor.
            ret=LifeCardInterUtil.cursor2json(cr);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if(cr!=null){
                cr.close();
            }
        }
        return ret;
    }

    private static void initdb(){
        // Opens the adapter and forces the writable database into existence before any table call.
        dbHelper.open().getWritableDatabase();
        mInit=true;
    }

    /**
     * 删除全部卡片
     */
    public static void deleteall(){
        if(!mInit){
            initdb();
        }
        // A null where clause deletes every row of the table.
        LifeCardInfo.delete(null, null, dbHelper);
    }
}
