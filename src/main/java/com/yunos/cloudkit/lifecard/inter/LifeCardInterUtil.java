/*
 * Converts life card data between JSON objects keyed by LifeCardInterConst, ContentValues keyed by
 * LifeCardField names, and database cursors. cursor2json serves LifeCardInter.queryvalid,
 * json2values serves LifeCardInter.insert, and cursor2value copies one whole row into
 * ContentValues. Cursor reads take their column positions from LifeCardField.index(), so the
 * cursor's columns must be laid out as that enum describes, as in a query given no column list.
 */
package com.yunos.cloudkit.lifecard.inter;

import android.content.ContentValues;
import android.database.Cursor;

import com.yunos.cloudkit.lifecard.storage.LifeCardField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeCardInterUtil {
    /**
     * Taken from LifeCardInter, so log output tagged here carries that class's name.
     */
    protected static final String TAG = LifeCardInter.class
            .getSimpleName();


    // 游标为空或无记录时返回null
    public static JSONArray cursor2json(Cursor cursor) throws JSONException {
        // Callers must handle null both for a missing cursor and for one with no rows.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        JSONArray ret = new JSONArray();
        // moveToNext advances from the cursor's current position: a fresh cursor reads every row,
        // but one already moved forward starts partway.
        while (cursor.moveToNext()) {

            JSONObject itemobj = new JSONObject();

            // Every column is read as a string, so numeric fields such as gmtexpired come out as
            // JSON strings. A null column leaves its key out of the object, and status is not
            // written at all.
            String cardId = cursor.getString(LifeCardField.card_id.index());
            itemobj.put(LifeCardInterConst.cardId, cardId);

            String content = cursor.getString(LifeCardField.content.index());
            itemobj.put(LifeCardInterConst.content, content);

            String typeId = cursor.getString(LifeCardField.type.index());
            itemobj.put(LifeCardInterConst.typeId, typeId);

            String location = cursor.getString(LifeCardField.location.index());
            itemobj.put(LifeCardInterConst.location, location);

            String logoUrl = cursor.getString(LifeCardField.logourl.index());
            itemobj.put(LifeCardInterConst.logoUrl, logoUrl);

            String occurTime = cursor
                    .getString(LifeCardField.occurtime.index());
            itemobj.put(LifeCardInterConst.occurTime, occurTime);

            String gmtCreate = cursor
                    .getString(LifeCardField.gmt_create.index());
            itemobj.put(LifeCardInterConst.gmtCreate, gmtCreate);

            String gmtExpire = cursor
                    .getString(LifeCardField.gmtexpired.index());
            itemobj.put(LifeCardInterConst.gmtExpire, gmtExpire);

            String gmtModify = cursor
                    .getString(LifeCardField.gmt_modify.index());
            itemobj.put(LifeCardInterConst.gmtModify, gmtModify);

            String ownerId = cursor.getString(LifeCardField.ownerid.index());
            itemobj.put(LifeCardInterConst.ownerId, ownerId);

            String serviceId = cursor.getString(LifeCardField.service_id
                    .index());
            itemobj.put(LifeCardInterConst.serviceId, serviceId);

            String title = cursor.getString(LifeCardField.title.index());
            itemobj.put(LifeCardInterConst.title, title);

            ret.put(itemobj);
        }
        return ret;
    }


    public static ContentValues json2values(JSONObject jsonobj)
            throws JSONException {

        // Only keys present in the JSON are copied, so a partial object gives a partial row, and
        // LifeCardInter's upsert then changes just those columns.
        ContentValues ret = new ContentValues();
        // getString turns a numeric JSON value into its string form; for example gmtExpire 5000 is
        // stored as "5000".
        if (jsonobj.has(LifeCardInterConst.status))
            ret.put(LifeCardField.status.name(),
                    jsonobj.getString(LifeCardInterConst.status));

        if (jsonobj.has(LifeCardInterConst.serviceId))
            ret.put(LifeCardField.service_id.name(),
                    jsonobj.getString(LifeCardInterConst.serviceId));

        // card_id is the key LifeCardInter's upsert looks rows up by, so each object is expected
        // to carry cardId.
        if (jsonobj.has(LifeCardInterConst.cardId))
            ret.put(LifeCardField.card_id.name(),
                    jsonobj.getString(LifeCardInterConst.cardId));

        if (jsonobj.has(LifeCardInterConst.gmtModify))
            ret.put(LifeCardField.gmt_modify.name(),
                    jsonobj.getString(LifeCardInterConst.gmtModify));

        if (jsonobj.has(LifeCardInterConst.content))
            ret.put(LifeCardField.content.name(),
                    jsonobj.getString(LifeCardInterConst.content));

        if (jsonobj.has(LifeCardInterConst.ownerId))
            ret.put(LifeCardField.ownerid.name(),
                    jsonobj.getString(LifeCardInterConst.ownerId));

        if (jsonobj.has(LifeCardInterConst.location))
            ret.put(LifeCardField.location.name(),
                    jsonobj.getString(LifeCardInterConst.location));

        if (jsonobj.has(LifeCardInterConst.logoUrl))
            ret.put(LifeCardField.logourl.name(),
                    jsonobj.getString(LifeCardInterConst.logoUrl));

        if (jsonobj.has(LifeCardInterConst.typeId))
            ret.put(LifeCardField.type.name(),
                    jsonobj.getString(LifeCardInterConst.typeId));

        if (jsonobj.has(LifeCardInterConst.occurTime))
            ret.put(LifeCardField.occurtime.name(),
                    jsonobj.getString(LifeCardInterConst.occurTime));

        if (jsonobj.has(LifeCardInterConst.gmtExpire))
            ret.put(LifeCardField.gmtexpired.name(),
                    jsonobj.getString(LifeCardInterConst.gmtExpire));

        if (jsonobj.has(LifeCardInterConst.title))
            ret.put(LifeCardField.title.name(),
                    jsonobj.getString(LifeCardInterConst.title));

        return ret;

    }

    public static ContentValues cursor2value(Cursor cr) {
        // Copies the listed columns of the row at the cursor's current position, including
        // local-only ones such as local_modifydate, privdata, tag0 and tag1 that the JSON forms do
        // not carry. The caller must have moved the cursor onto a row first.
        ContentValues ret = new ContentValues();
        ret.put(LifeCardField.card_id.name(),
                cr.getString(LifeCardField.card_id.index()));
        ret.put(LifeCardField.ownerid.name(),
                cr.getString(LifeCardField.ownerid.index()));
        ret.put(LifeCardField.service_id.name(),
                cr.getString(LifeCardField.service_id.index()));
        ret.put(LifeCardField.title.name(),
                cr.getString(LifeCardField.title.index()));
        ret.put(LifeCardField.status.name(),
                cr.getString(LifeCardField.status.index()));
        ret.put(LifeCardField.location.name(),
                cr.getString(LifeCardField.location.index()));
        ret.put(LifeCardField.occurtime.name(),
                cr.getString(LifeCardField.occurtime.index()));
        ret.put(LifeCardField.gmt_modify.name(),
                cr.getString(LifeCardField.gmt_modify.index()));
        ret.put(LifeCardField.gmtexpired.name(),
                cr.getString(LifeCardField.gmtexpired.index()));
        ret.put(LifeCardField.type.name(),
                cr.getString(LifeCardField.type.index()));
        ret.put(LifeCardField.logourl.name(),
                cr.getString(LifeCardField.logourl.index()));
        ret.put(LifeCardField.content.name(),
                cr.getString(LifeCardField.content.index()));
        ret.put(LifeCardField.local_modifydate.name(),
                cr.getString(LifeCardField.local_modifydate.index()));
        ret.put(LifeCardField.local_createtime.name(),
                cr.getString(LifeCardField.local_createtime.index()));
        ret.put(LifeCardField.arg0.name(),
                cr.getString(LifeCardField.arg0.index()));
        ret.put(LifeCardField.tpl_id.name(),
                cr.getString(LifeCardField.tpl_id.index()));
        ret.put(LifeCardField.privdata.name(),
                cr.getString(LifeCardField.privdata.index()));
        ret.put(LifeCardField.tag0.name(),
                cr.getString(LifeCardField.tag0.index()));
        ret.put(LifeCardField.tag1.name(),
                cr.getString(LifeCardField.tag1.index()));
        return ret;
    }

}
