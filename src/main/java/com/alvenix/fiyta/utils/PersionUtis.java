/*
 * Keeps the current user's PersonalData in static fields and saves it as JSON in shared
 * preferences under "SP_PERSION" plus the user id. getPersionData loads the record and records the
 * id, and every other method reads or changes that loaded record, so it has to be called first.
 * savePersionData and clearBindData write back under the id from that load. setDefault marks one
 * card as the active one and saves. getBusCitys builds a fixed city list from string resources.
 */
package com.alvenix.fiyta.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.bean.PersonalData;

import java.util.ArrayList;
import java.util.List;

public  class PersionUtis {
    private static final String TAG = "PersionUtis";
    /**
     * Shared in-memory record; it stays null until getPersionData runs, and other classes read it
     * directly.
     */
    public static PersonalData persionData ;

    static Gson gson = new Gson();
    /**
     * Key suffix for saving; it always matches the id of the last loaded record.
     */
    public static String persionId ;
    public static PersonalData getPersionData(Context context,String userId) {
        persionId = userId;
        String data = (String) SPUtils.get(context,"SP_PERSION" + userId, "");
        L.d(TAG,"账号信息" + data);
       // An empty stored string, or JSON that Gson parses to null, gives a fresh record holding
       // only the user id, so callers never receive null.
       if(TextUtils.isEmpty(data)){
           persionData = new PersonalData();
           persionData.setUserId(userId);
       }else{
           persionData = gson.fromJson(data,PersonalData.class);
           if(persionData == null){
               persionData = new PersonalData();
               persionData.setUserId(userId);
           }
       }
        return persionData;
    }

    /**
     * Exceptions from serialising or storing are printed and swallowed, so a failed save leaves
     * the caller unaware.
     */
    public static void savePersionData(Context context) {
        try {
            SPUtils.put(context,"SP_PERSION" + persionId, gson.toJson(persionData));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Blanks the MAC address, CPLC and device version in memory, then saves under the current id
     * like savePersionData.
     */
    public static void clearBindData(Context context) {
        persionData.setMacAdress("");
        persionData.setCpcl("");
        persionData.setDeviceVersion("");
        try {
            SPUtils.put(context,"SP_PERSION" + persionId, gson.toJson(persionData));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a new one-element list on each call, with labels taken from the application
     * context's resources.
     */
    public static List<CityBusCardData> getBusCitys() {
        List<CityBusCardData> cityBusCardDatas = new ArrayList<>();
        cityBusCardDatas.add(new CityBusCardData("2", BaseApplication.getContext().getString(R.string.sz), BaseApplication.getContext().getString(R.string.szt), "535A542E57414C4C45542E454E56",0,"90000025"));
        return cityBusCardDatas;
    }
    public static void setDefault(Context mContext, String instance_id) {
        L.d("改变默认卡的状态：" + instance_id);
        // Only runs when a record with cards is loaded and an id is given; otherwise nothing is
        // changed or saved.
        if(persionData != null && persionData.getCardDatas() != null && !TextUtils.isEmpty(instance_id)){
            for(CardData cardData : persionData.getCardDatas()) {
                if(cardData == null){
                    continue;
                }
                // Cards with an empty id or a different id get status "0", and matching ones get
                // "1". If several cards share the id, all of them become "1".
                if(TextUtils.isEmpty(cardData.getInstance_id()) || !cardData.getInstance_id().equals(instance_id)){
                    cardData.setActivation_status("0");
                }else{
                    cardData.setActivation_status("1");
                }
            }
            savePersionData(mContext);
        }
        // Logs each card's state after the update, or returns early when there is nothing to log.
        if(persionData == null || persionData.getCardDatas() == null){
            return;
        }
        for(CardData cardData : persionData.getCardDatas()){
            L.d(String.valueOf(cardData));
        }
    }
}
