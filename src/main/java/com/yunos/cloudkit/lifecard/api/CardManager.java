/*
 * Holds one lazily created CardManager for the process plus a registered device connection, and
 * hands card sync requests to CloudCardDataCenter together with that connection. registerDevice
 * has to run before syncCardToDevice, or the sync request is ignored.
 */
package com.yunos.cloudkit.lifecard.api;

import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.lifecard.CloudCardDataCenter;

import java.util.ArrayList;

/**
 * 生活卡片管理者
 *
 */
public class CardManager {

    /**
     * 物流卡片
     */
    public static final String LOGISTICS_CARD="CWQB09HSM260NMO1LKXV";
    /**
     * 电影卡片
     */
    public static final String MOVIE_CARD="CXA8B16D6GRJFQ3H2IEK";
    /**
     * Created on the first call to instance() and kept from then on.
     */
    private static CardManager mCardManager=null;
    private DeviceConnection conn=null;
    private CardManager(){

    }
    /**
     * CardManager单例化
     * @return CardManager实例
     */
    synchronized public static CardManager instance(){

        // Creation happens inside the synchronized method, so two threads calling at the same time
        // still get the same instance.
        if(mCardManager==null)
        {
            mCardManager=new CardManager();
        }
        return mCardManager;
    }
    /**
     * 注册DeviceConnection实例
     * @param conn  注册的DeviceConnection实例
     */
    public void registerDevice(DeviceConnection conn){
        this.conn=conn;
    }
    /**
     * 同步服务端卡片数据
     * @param card_type    需要从服务器端同步的卡片类型列表
     */
    public void syncCardToDevice(ArrayList<String> card_type, OnResultCallback callback){
        // Without a registered connection the request is dropped silently, and nothing here
        // invokes the callback.
        if(conn!=null){
            CloudCardDataCenter  iCloudDataCenter=CloudCardDataCenter.instance();
            iCloudDataCenter.getServerCardDataList(card_type,callback,conn);
        }
    }

}
