/*
 * Fetches life-card data from the cloud for a list of service ids, stores it locally and pushes it
 * to a connected device one page at a time. getServerCardDataList builds a query from the stored
 * refresh time, the current offset and the page size, and sends it with
 * CloudDataCenter.requestCloud. processResponse saves the returned last_uptime, inserts the new
 * cards, merges them with locally valid cards and hands the result to sendCardInfoToDevice. After
 * the device acknowledges, the listed card ids are marked synced; a full page advances offset and
 * reports SUCCESS_PARTLY so the caller asks again, while a short page resets offset and reports
 * SUCCESS. The singleton shares lastUptime (also persisted under "card_refreshtime"), offset and
 * count across these calls.
 */
package com.yunos.cloudkit.lifecard;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.sdk.android.util.JSONUtils;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.lifecard.inter.LifeCardInter;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.JsonUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudCardDataCenter {

    protected static final String TAG = CloudCardDataCenter.class.getSimpleName();

    /**
     * Sync flag sent when there is no valid stored refresh time, so the cloud treats the request
     * as a first sync.
     */
    public static final String S_EXPIRE = "S_EXPIRE";

    /**
     * Sync flag sent once a refresh time is known, asking only for cards changed after gmtFlag.
     */
    public static final String S_MODIFY = "S_MODIFY";

    private static final String LINKED_TYPE = "1";

    private static CloudCardDataCenter sInstance = null;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first initializes
     * this class.
     */
    public static final Handler mHandler = new Handler();
    private static int MAX_REFRESH_COUNT = 5;

    /**
     * A value of -1 means the refresh time has not been loaded from preferences in this process.
     * Each cloud response overwrites it with last_uptime, and it is sent as gmtFlag.
     */
    private static long lastUptime = -1;

    /**
     * Page size sent as "count". After a device acknowledgement it is compared with the number of
     * cloud cards to decide whether another page may exist.
     */
    private int count = 20;

    /**
     * Start index of the next page: it grows by count after a full page and returns to 0 on
     * completion or on most failures.
     */
    private int offset = 0;


    /**
     * Lazily created singleton, guarded by the class lock so concurrent first calls share one
     * instance.
     */
    public synchronized static CloudCardDataCenter instance() {
        if (sInstance == null) {
            sInstance = new CloudCardDataCenter();
        }

        return sInstance;
    }

    /**
     * Accepts 0 to 200 inclusive. Out-of-range values are logged and the previous value is kept,
     * so setCount(250) leaves the default 20.
     */
    public synchronized void setCount(int count) {
        if (count < 0) {
            CKLOG.Error(TAG, "syncCard count must be positive...");
            return;
        }




        if (count > 200) {
            CKLOG.Error(TAG, "syncCard count must be less than 200...");
            return;
        }



        this.count = count;
    }


    /**
     * Persisting -1 as well makes the next refresh find no valid stored time and send S_EXPIRE.
     */
    private synchronized void resetLastUpTime() {
        lastUptime = -1;// reset the last uptime time
        SharedPreferencesUtil.saveValue("card_refreshtime", lastUptime);//--save
    }



    /**
     * Chooses the sync flag. On the first call in a process, lastUptime is -1, so the stored value
     * is read: a negative stored value gives S_EXPIRE and -1 is written back, anything else gives
     * S_MODIFY. Later calls skip storage and return S_MODIFY.
     */
    private synchronized String refreshLastRefreshTimeStamp() {
        String syncflag;
        if (lastUptime < 0) {// refresh lastuptime
            // read from local storage
            lastUptime = SharedPreferencesUtil.getIntValue("card_refreshtime");
            if (lastUptime < 0) {// invalid in local storage
                syncflag = S_EXPIRE;// treat as first time

                resetLastUpTime();// reset the last uptime time

            } else {// valid

                syncflag = S_MODIFY;
            }

        } else {
            // not the first time since the app was created,
            // so only request cards modified after lastuptime
            syncflag = S_MODIFY;
        }



        return syncflag;
    }

    private synchronized  void setOffset(int val) {
        offset = val;
    }



    private void insert(JSONArray jCardList) {
        LifeCardInter.insert(jCardList);
    }


    /**
     * The response body holds a "model" field whose value is itself JSON text. That text is parsed
     * a second time to reach last_uptime and CardList.
     */
    private void processResponse(String data, OnResultCallback callback, DeviceConnection connection) {

        try {

            CKLOG.Debug(TAG, "getServeralCardDataList response=" + data);

            JSONObject jResponseContent = new JSONObject(data);
            String model = jResponseContent.getString("model");
            CKLOG.Debug(TAG, "model = " + model);


            JSONObject jModel = new JSONObject(model);

            Map<String, Object> json = JSONUtils.toMap(jModel);
            // optLong yields 0 when last_uptime is absent. That 0 is still saved, and because it
            // is not negative it is treated as a valid time on the next refresh.
            lastUptime = jModel.optLong("last_uptime");
            CKLOG.Debug(TAG, "lastUptime=" + lastUptime);


            SharedPreferencesUtil.saveValue("card_refreshtime", lastUptime);//--save

            Object array = json.get("CardList");

            // CardList is turned back into text and reparsed, so a value that is not a JSON array
            // throws here and ends in the FAIL_JSON handler.
            String arrayStr = String.valueOf(array);

            CKLOG.Debug(TAG, "array=" + arrayStr);

            JSONArray jCardList = new JSONArray(arrayStr);
            CKLOG.Debug(TAG, "jCardList=" + jCardList);


            // Valid local cards are read before this page is inserted at the insert call below.
            JSONArray jValidList = LifeCardInter.queryvalid();
            CKLOG.Debug(TAG, "jValidList=" + jValidList);




            if (jCardList == null || jCardList.length() == 0) {// no data from cloud
                CKLOG.Debug(TAG, "no more new cards...");
                if (jValidList != null && jValidList.length() != 0) {// local has valid data

                    // A cloudCount of 0 never equals a positive count, so after the device
                    // acknowledges, offset resets to 0 and the caller gets SUCCESS.
                    sendCardInfoToDevice(callback, jValidList, 0, connection);

                }


                else {// no data from cloud, no valid data from local
                    callback.onResult(ResponseCode.SUCCESS);
                    setOffset(0);
                }

            } else {
                insert(jCardList);
                if (jValidList != null && jValidList.length() != 0) {// there are valid data in database
                    CKLOG.Debug(TAG, "begin join JSONArrays...");
                    JSONArray joinJSONArray = JsonUtils.joinJSONArray(jValidList, jCardList);
                    CKLOG.Debug(TAG, "joinJSONArray=" + joinJSONArray);
                    // Only the cloud cards count toward paging. For example, 5 local and 20 cloud
                    // cards with count 20 still count as a full page.
                    sendCardInfoToDevice(callback, joinJSONArray, jCardList.length(), connection);
                } else {
                    sendCardInfoToDevice(callback, jCardList, jCardList.length(), connection);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();

            // On a parse failure both offset and the stored time are reset, so the next call
            // starts at page 0 with S_EXPIRE.
            setOffset(0);

            resetLastUpTime();// reset the last uptime time

            callback.onResult(ResponseCode.FAIL_JSON);
        } catch (Exception e2) {
            e2.printStackTrace();

            setOffset(0);

            resetLastUpTime();// reset the last uptime time

            callback.onResult(ResponseCode.FAIL_OTHER);
        }
    }


    /**
     * @param serviceIdList service id list all cards from cloud according to this list
     * @param callback
     * @param connection
     * **/
    public void getServerCardDataList(ArrayList<String> serviceIdList, final OnResultCallback callback, final DeviceConnection connection) {
        // Preconditions are checked in order: the user must be logged in (FAIL_UNLOGINED), then
        // serviceIdList must be non-empty (FAIL_PARAM). Neither failure changes offset or the
        // stored time.
        synchronized (CloudCardDataCenter.this) {
            CloudKitProfile kp = CloudKitProfile.instance();
            String target = kp.getCardVersion();

            if (!AccountManager.instance().isLogin()) {
                CKLOG.Error(TAG, "must login to call this method...");
                callback.onResult(ResponseCode.FAIL_UNLOGINED);
                return;
            }



            if (serviceIdList == null || serviceIdList.size() == 0) {
                CKLOG.Error(TAG, "Params empty...return");
                callback.onResult(ResponseCode.FAIL_PARAM);
                return;
            }



            // The flag is chosen before the stored time is re-read below, so it reflects whether
            // lastUptime was valid at that point.
            String syncFlag = refreshLastRefreshTimeStamp();


            Map<String, Object> params = new HashMap<String, Object>();

            synchronized (CloudCardDataCenter.this) {
                // Keeps the larger of the in-memory and stored times. For example, memory 100 and
                // stored 150 send gmtFlag 150; memory 150 and stored 100 keep 150.
                long tt = SharedPreferencesUtil.getIntValue("card_refreshtime");
                if (tt > lastUptime) {
                    lastUptime = tt;
                }
            }


            Map<String, Object> infosMap = new HashMap<String, Object>();

            infosMap.put("kp", kp.getKp());

            infosMap.put("domain", "taobao");

            //  value=gmtFlag  过滤设备联接更新时间 （此时间之后出现更新的卡片）
            infosMap.put("gmtFlag", lastUptime);

            // startIndex（下一次拉取请求的起始位置）
            infosMap.put("offset", offset);

            infosMap.put("syncFlag", syncFlag);

            infosMap.put("count", count);

            infosMap.put("forward", 1);

            infosMap.put("serviceIdList", serviceIdList);


            params.put("query", infosMap);

            StringUtils.travelMap(params);

            CloudDataCenter.instance().requestCloud(target, params, new CallCloudCallback() {
                @Override
                public void onSuccess(String data) {

                    // An empty body is reported as -7 without resetting offset or the stored time.
                    if (TextUtils.isEmpty(data)) {
                        callback.onResult(-7);
                        return;
                    }


                    processResponse(data, callback, connection);

                }

                @Override
                public void onFail(int repondCode) {
                    CKLOG.Debug(TAG, "CloudDataCenter get data failed");
                    // A cloud failure restarts paging and passes the cloud's own code to the
                    // caller.
                    setOffset(0);
                    callback.onResult(repondCode);

                }
            });


        }
    }


    /**
     * Sends cardList through sendCloudCardInfo and interprets the device's reply. cloudCount is
     * the number of cards in this page that came from the cloud, and it alone drives paging.
     */
    private void sendCardInfoToDevice(final OnResultCallback callback, final JSONArray cardList, final int cloudCount, DeviceConnection connection) {


        sendCloudCardInfo(cardList, connection, new SendDataCallback(19) {

            @Override
            public void onFail(int failCode) {

                CKLOG.Debug(TAG, "sending card info through BT to Device failed...failCode:" + failCode);

                setOffset(0);

                callback.onResult(failCode);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject response = new JSONObject(data);

                    JSONObject jContent = response.optJSONObject("content");
                    // The result must equal "ok" ignoring case. A missing content object or any
                    // other result gives FAIL_BT_RESPONSE_ERROR.
                    if (jContent != null && jContent.optString("result").equalsIgnoreCase("ok")) {
                        CKLOG.Debug(TAG, "sending card info success...");

                        JSONArray cardIds = jContent.optJSONArray("cardIds");


                        if (cardIds != null && cardIds.length() > 0) {

                            for (int i = 0; i < cardIds.length(); i++) {
                                // Each card id the device reports is marked synced in local
                                // storage.
                                LifeCardInter.updatesync(cardIds.optString(i));
                            }


                            // Paging counts only the cloud cards of this page, not the local
                            // valid cards sent with them. Example: count 20, offset 0 and 20 cloud
                            // cards gives offset 20 and 5001 (call again); 13 gives offset 0 and 0
                            // (done).
                            if (cloudCount == count) {
                                // request card from cloud, next loop...
                                setOffset(offset + count);
                                callback.onResult(OnResultCallback.SUCCESS_PARTLY);
                            } else {
                                // card data exhausted, no more loop
                                setOffset(0);
                                callback.onResult(ResponseCode.SUCCESS);
                            }


                        } else {
                            // An ok reply with no cardIds ends paging with SUCCESS, even when the
                            // page was full.
                            callback.onResult(ResponseCode.SUCCESS);
                            setOffset(0);
                        }


                    } else {
                        CKLOG.Debug(TAG, "sending card info failed..." + data);

                        setOffset(0);

                        callback.onResult(ResponseCode.FAIL_BT_RESPONSE_ERROR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    CKLOG.Debug(TAG, "sending card info failed..." + e);

                    setOffset(0);

                    callback.onResult(ResponseCode.FAIL_JSON);
                }



            }
        });


    }

    /**
     * Wraps the array as {"cmd":"set","CardList":[...]}. It sends only when
     * BleDeviceCommand.isCategoryValid accepts the callback for category 19.
     */
    private void sendCloudCardInfo(final JSONArray array, DeviceConnection connection, final SendDataCallback callback) {
        try {

            if (BleDeviceCommand.isCategoryValid(callback, 19)) {
                connection.sendData(new JSONObject().put("cmd", "set").put("CardList", array), callback.getCatigory(), callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // A failure to build the command JSON is passed to the callback's failAndRemove with
            // -100.
            callback.failAndRemove(-100);
        }
    }




}
