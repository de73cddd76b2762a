/*
 * Synchronizes the logged-in user's step counts, body profile and device settings between local
 * storage and a cloud service, through the watch bound to the current user. The constructor looks
 * up the device by the MAC address in PersionUtis.persionData and keeps its connection and cached
 * DeviceInfo. The model from that info picks the data type string used by every call. Steps travel
 * as a date-to-count JSON object through raw-data upload and download, while body and settings are
 * stored as single key-value entries whose key joins a prefix, the user id and a type string.
 * Download methods are asynchronous, report through OnOverListener, and write results to the
 * LitePal database or to PersionUtis.persionData.
 */
package com.alvenix.fiyta.ActUtils;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvenix.fiyta.bean.BodyData;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.bean.StepData;
import com.alvenix.fiyta.utils.AppUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.TimeProcess;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Binds to one device connection for its whole life, because conn and deviceInfo are set only in
 * the constructor; a new instance is needed after the bound device changes, and
 * PersionUtis.persionData must already be set before construction.
 */
public class SynUtils {
    private static final String TAG = "SynUtils";
    /**
     * Model names and cloud data type strings; only the step type differs by model, while the
     * settings and personal types are the same constant for every model.
     */
    private static final String MODEL_A1001 = "A1001";
    private static final String MODEL_A1002 = "A1002";
    private static final String STEP_A1001 = "100710011002";
    private static final String STEP_A1002 = "100710021002";
    private static final String SET_A1001 = "100710012001";
    private static final String PERSION_A1001 = "100710011001";

    /**
     * Supplies the cuuid sent with both step calls; deviceInfo may be null, which getDeviceModel
     * treats as model A1001.
     */
    DeviceConnection conn;
    DeviceInfo deviceInfo;

    public SynUtils() throws Exception {
        // If no device matches the stored address, mDevice is null and the next line throws
        // NullPointerException, which reaches the caller through the throws clause.
        Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
        conn = mDevice.getDefaultDeviceConnection();
        deviceInfo = SharedPreferencesUtil.getDeviceInfo(conn.getAddress());
    }

    /**
     * 获取当前登录设备型号
     */
    private String getDeviceModel() {
        // Falls back to A1001 when either the cached info or its model is missing, so an unknown
        // device is synced as the first model.
        return deviceInfo == null ? MODEL_A1001 : deviceInfo.getDeviceModel() == null ? MODEL_A1001 : deviceInfo.getDeviceModel();
    }

    /**
     * 获取计步模块的上传类型
     */
    private String getTypeStep() {
        // Any model string other than A1001, not only A1002, selects STEP_A1002.
        return getDeviceModel().equals(MODEL_A1001) ? STEP_A1001 : STEP_A1002;
    }

    /**
     * 获取设置模块的上传类型
     */
    private String getTypeSet() {
        if (getDeviceModel().equals(MODEL_A1001)) {

        }
        // Both paths end here, so the settings key depends only on the user id.
        return SET_A1001;
    }

    /**
     * 获取个人模块模块的上传类型
     */
    private String getTypePersion() {
        if (getDeviceModel().equals(MODEL_A1001)) {

        }
        // Both paths end here, so the body-data key depends only on the user id.
        return PERSION_A1001;
    }


    /**
     * 上传计步
     */
    public void uploadStep() throws Exception {
        String datatypeStep = getTypeStep();
        JSONObject mJsonStep = new JSONObject();
        // Reads every StepData row of the current user, so each upload sends the full history
        // rather than only new days; with no rows the payload is "{}".
        List<StepData> stepDatas = DataSupport
                .where("userId = ? ", PersionUtis.persionData.getUserId())
                .find(StepData.class);
        for (StepData stepData : stepDatas) {
            try {
                // JSONObject.put replaces an existing name, so two rows with the same date leave
                // only the later row's count; the count is sent as a string because getStep reads
                // it back with getString and Integer.valueOf.
                mJsonStep.put(stepData.getDate(), "" + stepData.getStepNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String cuuid = conn.getCuuid();
        L.d(TAG, "上传计步:" + cuuid);
        L.d(TAG, mJsonStep.toString());
        // Fire-and-forget: the result is only logged, and there is no retry and no listener to
        // tell callers whether the upload worked.
        CloudManager.instance().syncDatatoCloud(mJsonStep.toString(),
                datatypeStep, cuuid,
                System.currentTimeMillis(), new CallCloudCallback() {
                    @Override
                    public void onSuccess(String result) {
                        L.d(TAG, "上传计步 onSuccess : " + result);
                    }

                    @Override
                    public void onFail(int code) {
                        L.d(TAG, "上传计步 onFail : " + code);
                    }
                });
    }


    /**
     * 同步计步步数
     */
    public void getStep(final OnOverListener onOverListener) throws Exception {
        String datatypeStep = getTypeStep();
        String cuuid = conn.getCuuid();
        L.d(TAG, "下载计步:" + cuuid);
        // The response is parsed as a JSON array whose first element's "value" field holds the
        // date-to-count string that uploadStep sent.
        CloudManager.instance().getUploadRawData(cuuid, datatypeStep, 1, 0L, 0L, 0, 1, new CallCloudCallback() {
            @Override
            public void onSuccess(String result) {
                L.d(TAG, "下载计步 onSuccess = " + result);
                try {
                    String propertyValue = new JSONArray(result).getJSONObject(0).getString("value");
                    JSONObject jsonObject = new JSONObject(propertyValue);
                    Iterator<?> it = jsonObject.keys();
                    while (it.hasNext()) {
                        String date = it.next().toString();
                        String value = jsonObject.getString(date);
                        L.d(TAG, date + " : " + value);
                        // Merge rule per date: a missing row is inserted, and an existing row
                        // changes only when the server count is larger. For example, local 3000
                        // against server 4500 becomes 4500, while server 2000 leaves 3000, so a
                        // download never lowers a count.
                        StepData sqlData = DataSupport.where("date = ? and userId = ? ", date, PersionUtis.persionData.getUserId()).findFirst(StepData.class);
                        if (sqlData == null) {
                            StepData stepData = new StepData();
                            stepData.setStepNumber(Integer.valueOf(value));
                            stepData.setDate(date);
                            stepData.setUserId(PersionUtis.persionData.getUserId());
                            stepData.save();
                        } else {
                            if (Integer.valueOf(value) > sqlData.getStepNumber()) {
                                L.d(TAG, "服务器数据为主");
                                ContentValues values = new ContentValues();
                                values.put("stepNumber", Integer.valueOf(value));
                                DataSupport.update(StepData.class, values, sqlData.getId());
                            } else {
                                L.d(TAG, "本地数据为主");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (onOverListener != null)
                    onOverListener.over(true);
            }

            @Override
            public void onFail(int code) {
                // Failure leaves the database untouched and reports false.
                L.d("下载计步 onFail = " + code);
                if (onOverListener != null)
                    onOverListener.over(false);
            }
        });
    }


    /**
     * 上传体型数据
     */
    public void uploadBody() throws Exception {
        L.d(TAG, "上传个人信息");
        // Reads the shared body data in place; it must be non-null, or this method throws before
        // anything is sent.
        BodyData bodyData = PersionUtis.persionData.getBodyData();
        JSONObject mJson = new JSONObject();
        // If one put fails, the fields after it are skipped, and the partial object is still saved
        // to the cloud.
        try {
            mJson.put("sex", bodyData.getSex());
            mJson.put("birth", bodyData.getBirth());
            mJson.put("height", bodyData.getHeight());
            mJson.put("weight", bodyData.getWeight());
            mJson.put("level", bodyData.getLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject payload = new JSONObject();
        try {
            // Key format is prefix, "_", user id, "_", personal type; getBody must build the
            // identical string to read the same entry.
            payload.put("key", "com.alvenix.fiyta_" + PersionUtis.persionData.getUserId() + "_" + getTypePersion());
            payload.put("value", mJson);
            Log.d(TAG, payload.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // kvSave takes an array of key/value objects; here it holds one entry, and the result is
        // only logged.
        CloudManager.instance().kvSave(new JSONArray().put(payload), new CallCloudCallback() {
            @Override
            public void onSuccess(String result) {
                L.d(TAG, "上传个人信息 onSuccess ：" + result);
            }

            @Override
            public void onFail(int code) {
                L.d(TAG, "上传个人信息 onFail ：" + code);
            }
        });

    }

    /**
     * 下载体型数据
     */
    public void getBody(final Context context, final OnOverListener onOverListener) throws Exception {
        L.d(TAG, "获取个人信息");
        // Final so the callback can use the key to pick the matching field out of the response.
        final String key = "com.alvenix.fiyta_" + PersionUtis.persionData.getUserId() + "_" + getTypePersion();
        List<String> keys = new ArrayList<>();
        keys.add(key);
        CloudManager.instance().kvGet(keys, new CallCloudCallback() {
            @Override
            public void onSuccess(String result) {
                L.d(TAG, "获取个人信息 onSuccess ：" + result);
                try {
                    // The response element is indexed by the key itself rather than by a "value"
                    // field, and its content is a JSON string that is parsed a second time.
                    String propertyValue = new JSONArray(result).getJSONObject(0).getString(key);
                    JSONObject jsonObject = new JSONObject(propertyValue);
                    BodyData bodyData = PersionUtis.persionData.getBodyData();
                    // Fields are written into the shared object one at a time; if a later field is
                    // missing, the earlier ones remain changed in memory but savePersionData is
                    // never reached.
                    bodyData.setBirth(jsonObject.getString("birth"));
                    bodyData.setHeight(jsonObject.getString("height"));
                    // Only level is trimmed, so stray whitespace around it is dropped before
                    // storing.
                    bodyData.setLevel(jsonObject.getString("level").trim());
                    bodyData.setSex(jsonObject.getString("sex"));
                    bodyData.setWeight(jsonObject.getString("weight"));
                    PersionUtis.savePersionData(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (onOverListener != null)
                    onOverListener.over(true);
            }

            @Override
            public void onFail(int code) {
                L.d(TAG, "获取个人信息 onFail ：" + code);
                if (onOverListener != null)
                    onOverListener.over(false);
            }
        });

    }

    /**
     * 上传设置数据
     */
    public void updateSet(final Context context) throws Exception {
        L.d(TAG, "上传个人设置");
        SettingData settingData = PersionUtis.persionData.getSettingData();
        PersonalData persiondata = PersionUtis.persionData;
        JSONObject mJsonSettings = new JSONObject();
        try {
            // Hardware, OS version, MAC, build time and app version are uploaded for the server's
            // use but are not read back by getSet.
            mJsonSettings.put("hardware", getDeviceModel());
            mJsonSettings.put("osversion", "1.7");
            mJsonSettings.put("mac", PersionUtis.persionData.getMacAdress());
            mJsonSettings.put("buildtime", "20170703");
            mJsonSettings.put("appversion", AppUtils.getVersionCode(context));
            JSONObject mJsonNotification = new JSONObject();
            // Each flag becomes "on" or "off"; getSet compares with "on", so any other stored
            // value reads back as false.
            mJsonNotification.put("all", settingData.isAll() ? "on" : "off");
            mJsonNotification.put("phonecall", settingData.isCall() ? "on" : "off");
            mJsonNotification.put("misscall", settingData.isMisscall() ? "on" : "off");
            mJsonNotification.put("message", settingData.isMessage() ? "on" : "off");
            mJsonNotification.put("wechat", settingData.isWechat() ? "on" : "off");
            mJsonNotification.put("qq", settingData.isQq() ? "on" : "off");
            mJsonNotification.put("taobao", settingData.isTaobao() ? "on" : "off");
            mJsonNotification.put("alipay", settingData.isAlipay() ? "on" : "off");
            mJsonNotification.put("others", settingData.isOther() ? "on" : "off");
            mJsonSettings.put("notification", mJsonNotification);
            mJsonSettings.put("vibrator", settingData.isVibrator() ? "on" : "off");
            mJsonSettings.put("stepon", settingData.isStepcount() ? "on" : "off");
            mJsonSettings.put("lost", settingData.isMissphone() ? "on" : "off");
            mJsonSettings.put("ring", settingData.isRing() ? "on" : "off");
            mJsonSettings.put("vibration", settingData.isVibration() ? "on" : "off");
            // The second time zone offset is sent as a string of the int, which getSet parses
            // back, treating an empty string as 0.
            mJsonSettings.put("dualtimeoffset", "" + persiondata.getSecondTime());
            // A missing city name is sent as an empty string, and others are URL-encoded so
            // non-ASCII names survive as %XX sequences.
            mJsonSettings.put("cityname", urlEncodeUtf8(TextUtils.isEmpty(persiondata.getSecondCityName()) ? "" : persiondata.getSecondCityName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("key", "com.alvenix.fiyta_" + PersionUtis.persionData.getUserId() + "_" + getTypeSet());
            payload.put("value", mJsonSettings);
            L.d(TAG, payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CloudManager.instance().kvSave(new JSONArray().put(payload), new CallCloudCallback() {
            @Override
            public void onSuccess(String result) {
                L.d(TAG, "上传个人设置 onSuccess ：" + result);
                try {
                    // The upload time is stamped and persisted only on success, so it records the
                    // last settings upload that the server accepted.
                    PersionUtis.persionData.setUpLoadTime(TimeProcess.getUploadTime());
                    PersionUtis.savePersionData(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFail(int code) {
                L.d(TAG, "上传个人设置 onFail ：" + code);
            }
        });

    }

    /**
     * 下载设置数据
     */
    public void getSet(final Context context, final OnOverListener onOverListener) throws Exception {
        L.d(TAG, "获取个人设置");
        final String key = "com.alvenix.fiyta_" + PersionUtis.persionData.getUserId() + "_" + getTypeSet();
        List<String> keys = new ArrayList<>();
        keys.add(key);
        CloudManager.instance().kvGet(keys, new CallCloudCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    L.d(TAG, "获取个人设置 onSuccess ：" + result);
                    String propertyValue = new JSONArray(result).getJSONObject(0).getString(key);
                    JSONObject jObject = new JSONObject(propertyValue);
                    // Notification flags are nested under "notification" while the other switches
                    // sit at the top level, mirroring the layout built in updateSet.
                    JSONObject jsonObject = jObject.getJSONObject("notification");
                    SettingData settingData = PersionUtis.persionData.getSettingData();
                    PersonalData persiondata = PersionUtis.persionData;
                    settingData.setAll("on".equals(jsonObject.getString("all")));
                    settingData.setMisscall("on".equals(jsonObject.getString("misscall")));
                    settingData.setAlipay("on".equals(jsonObject.getString("alipay")));
                    settingData.setTaobao("on".equals(jsonObject.getString("taobao")));
                    settingData.setCall("on".equals(jsonObject.getString("phonecall")));
                    settingData.setMessage("on".equals(jsonObject.getString("message")));
                    settingData.setQq("on".equals(jsonObject.getString("qq")));
                    settingData.setWechat("on".equals(jsonObject.getString("wechat")));
                    settingData.setOther("on".equals(jsonObject.getString("others")));
                    settingData.setMissphone("on".equals(jObject.getString("lost")));
                    settingData.setStepcount("on".equals(jObject.getString("stepon")));
                    settingData.setVibrator("on".equals(jObject.getString("vibrator")));
                    settingData.setRing("on".equals(jObject.getString("ring")));
                    settingData.setVibration("on".equals(jObject.getString("vibration")));
                    // Decoding reverses urlEncodeUtf8, so "New+York" becomes "New York".
                    persiondata.setSecondCityName(urlDecodeUtf8(jObject.getString("cityname")));
                    // An empty offset maps to 0; a non-numeric one throws NumberFormatException,
                    // caught below, leaving the flags already set changed in memory but unsaved.
                    if (TextUtils.isEmpty(jObject.getString("dualtimeoffset"))) {
                        persiondata.setSecondTime(0);
                    } else {
                        persiondata.setSecondTime(Integer.valueOf(jObject.getString("dualtimeoffset")));
                    }
                    PersionUtis.savePersionData(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reports true whenever the cloud call succeeded, even if parsing failed in the
                // catch above.
                if (onOverListener != null)
                    onOverListener.over(true);
            }

            @Override
            public void onFail(int code) {
                L.d(TAG, "获取个人设置 onFail ：" + code);
                if (onOverListener != null)
                    onOverListener.over(false);
            }
        });
    }


    /**
     * URL 编码（UTF-8）
     */
    public static String urlEncodeUtf8(String xml) {
        // A null argument is appended as the text "null" and then encoded; if encoding throws, the
        // empty initial value is returned.
        StringBuffer sb = new StringBuffer();
        sb.append(xml);
        String xmlUTF8 = "";
        try {
            // Round-tripping through UTF-8 bytes with new String uses the platform default
            // charset, UTF-8 on Android, so the text reaches the encoder unchanged; URLEncoder
            // then turns spaces into "+" and non-ASCII characters into %XX bytes.
            xmlUTF8 = URLEncoder.encode(new String(sb.toString().getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return xmlUTF8;
    }

    /**
     * URL 解码（UTF-8）
     */
    public static String urlDecodeUtf8(String xml) {
        StringBuffer sb = new StringBuffer();
        sb.append(xml);
        String xmlUTF8 = "";
        try {
            // URLDecoder turns "+" back into a space; a malformed % sequence throws
            // IllegalArgumentException, which is not caught here and reaches the caller.
            xmlUTF8 = URLDecoder.decode(new String(sb.toString().getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return xmlUTF8;
    }


    /**
     * Called once per download: true after the cloud call succeeded, false after onFail.
     */
    public interface OnOverListener {
        void over(boolean isSuccess);
    }
}
