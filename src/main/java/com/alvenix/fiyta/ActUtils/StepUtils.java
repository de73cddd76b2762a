/*
 * Merges watch step strings into the stored daily step record. Each hour is a fixed six-hex-digit
 * field holding a running total; the stored strings hold one field per hour elapsed today. The
 * hour and day entry points check that the payload is hex, build the full-day string, and pass it
 * to dealData. dealData checks the totals against the clock and the stored date, detects a watch
 * reset, and saves raw, per-hour baseline and per-hour displayed values in
 * PersionUtis.persionData. The helpers turn running totals into per-hour increments, e.g.
 * "000064"+"0000C8" (100, 200) becomes "000064000064" (100, 100).
 */
package com.alvenix.fiyta.ActUtils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.TimeProcess;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONObject;

/**
 * @Description: 步数累加计算
 */
public class StepUtils {
    private static final String TAG = "StepUtils";
    /**
     * Hex digits per hour field; every substring offset below is a multiple of this.
     */
    int span = 6;

    /**
     * 更新小时步数
     *
     * @param data
     */

    public boolean getDealWithHourData(Context context, String data) {
        // Returns false when the payload is rejected or dealData refuses the result. It returns
        // true for a warn payload, for an unexpected stored length and after any JSON exception.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject contentJson = jsonObject.getJSONObject("content");
            String nowHour = contentJson.getString("step");
            boolean isSave = true;//是否可存储，默认true，出现异常则置为false
            try {
                // Parses each character as a single hex digit only to validate it; any non-hex
                // character throws and marks the payload unsavable.
                for (int j = 0; j < nowHour.length(); j++) {
                    int value = Integer.parseInt(nowHour.substring(j, j + 1), 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isSave = false;
                // A payload carrying this text means the watch clock is unset, so an EventData
                // with code 0 is posted for subscribers.
                if (nowHour.indexOf("System Time no calibration") >= 0) {
                    EventBus.getDefault().post(new EventData(0, ""));
                }
            }
            if (isSave == false) {
                return false;
            }
            // An empty string passes the hex loop untouched, so it is rejected here instead.
            if (TextUtils.isEmpty(nowHour)) {
                return false;
            }
            // A payload with a warn field is accepted without touching stored data.
            if (!(jsonObject.getJSONObject("content").opt("warn") == null)) {
                return true;
            }

            String stepValue = PersionUtis.persionData.getDateStepValue();
            Time time = new Time();
            time.setToNow();
            int hour = time.hour;
            // At 14:xx with a stored length of 90 (15 fields), the last field is for the current
            // hour and is replaced. With a length of 84 (14 fields), the new field is appended
            // instead.
            if ((hour + 1) * span == stepValue.length()) {//当数据长度是当前小时越+1时，进行替换最后一小时的数据
                L.d(TAG, "替换前：" + stepValue);
                String stepHour = stepValue.substring(0, stepValue.length() - span);
                stepValue = stepHour + nowHour;
                L.d(TAG, "替换后：" + stepValue);
                return dealData(context, stepValue);
            } else if (hour * span == stepValue.length()) {//当数据长度等于当前小时数时，进行数据插入
                L.d(TAG, "插入");
                stepValue = stepValue + nowHour;
                return dealData(context, stepValue);
            } else {
                Log.d(TAG, "异常数据");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * 更新当天步数
     *
     * @param data
     */

    public void getDealWithDayData(Context context, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject contentJson = jsonObject.getJSONObject("content");
            String nowData = contentJson.getString("step");
            boolean isSave = true;//是否可存储，默认true，出现异常则置为false
            try {
                for (int j = 0; j < nowData.length(); j++) {
                    int value = Integer.parseInt(nowData.substring(j, j + 1), 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isSave = false;
                if (nowData.indexOf("System Time no calibration") >= 0) {
                    EventBus.getDefault().post(new EventData(0, ""));
                }
            }
            if (isSave == false) {
                return;
            }

            // The day payload is treated as a complete running-total string and goes straight to
            // dealData.
            dealData(context, nowData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用累计方法
     *
     * @param data 24小时原始数据，或某小时原始数据
     */
    private boolean dealData(Context context, String data) {
        if (!TextUtils.isEmpty(data)) {
            // Rejects data that lacks exactly one field per hour up to now or whose running totals
            // ever drop.
            if (!isNowStepOk(data)) {//数据存在超过当前时间的步数
                L.d(TAG, "数据异常");
            } else {
                // The stored date equals today's start, so today's record exists and is merged
                // rather than overwritten.
                if (!TextUtils.isEmpty(PersionUtis.persionData.getDateStep())
                        && TimeProcess.getTodayStartTime().equals(PersionUtis.persionData.getDateStep())) {
                    L.d(TAG, "基准数据:" + PersionUtis.persionData.getStandardStepValue());
                    // Must run before setDateStepValue, because it compares the new data with the
                    // raw string stored last time.
                    if (isDeviceRestart(data)) {
                        L.d(TAG, "手表已重置");
                        PersionUtis.persionData.setDeviceReset(true);
                        // On reset, the displayed per-hour values become the new baseline that
                        // combData adds the watch's post-reset counts onto.
                        PersionUtis.persionData.setStandardStepValue(PersionUtis.persionData.getRealStepValue());
                        PersionUtis.savePersionData(context);
                    } else {
                        L.d(TAG, "手表未重置");
                    }
                    PersionUtis.persionData.setDateStepValue(data);
                    PersionUtis.savePersionData(context);
                    if (PersionUtis.persionData.isDeviceReset()) {
                        // After a reset the baseline is left alone, and only the displayed values
                        // are recomputed as baseline plus new increments.
                        combData(context, data);
                    } else {
                        data = dealWithAccumulationData(data);
                        PersionUtis.persionData.setStandardStepValue(data);
                        PersionUtis.persionData.setRealStepValue(data);
                        PersionUtis.savePersionData(context);
                    }
                } else {
                    // A new day, or no record at all: the date, raw, baseline and displayed values
                    // are all reset from this data, and the reset flag is cleared.
                    L.d(TAG, "没有数据或者上一条记录是昨天的数据，覆盖");
                    PersionUtis.persionData.setDateStep(TimeProcess.getTodayStartTime());
                    PersionUtis.persionData.setDateStepValue(data);
                    data = dealWithAccumulationData(data);
                    PersionUtis.persionData.setStandardStepValue(data);
                    PersionUtis.persionData.setRealStepValue(data);
                    PersionUtis.persionData.setDeviceReset(false);
                    PersionUtis.savePersionData(context);
                }
                return true;
            }

        }

        return false;
    }

    /**
     * 检查步数是否有异常<br />
     * 1、查询当前小时步数，与上一个小时步数对比，如有减少则判定为异常<br />
     * 2、数据存在超过当前时间的步数<br />
     *
     * @param data 步数数据
     * @return
     */
    private boolean isNowStepOk(String data) {
        boolean isOk = false;
        Date d = new Date();
        int hours = d.getHours();//获取当前的小时数
        // At 9:xx the string must be exactly 60 characters. Any other length fails without
        // parsing.
        if ((hours + 1) * span == data.length()) {
            int lastStep = 0;
            for (int i = 0; i < data.length() / span; i++) {
                int iHour = Integer.parseInt(data.substring(span * i, (i + 1) * span), 16);
                // Totals are cumulative, so a field lower than the one before it makes the whole
                // string invalid.
                if (lastStep > iHour) {
                    return isOk;
                }
                lastStep = iHour;
            }
            isOk = true;
        } else {
            L.d(TAG, (hours) + " , " + data.length());
        }
        return isOk;
    }

    /**
     * 数据计算
     *
     * @return 计算后的数据值
     */
    private String dealWithAccumulationData(String data) {
        try {
            StringBuilder sb = new StringBuilder();
            int lastStep = 0;
            // Each field becomes the difference from the previous running total. On a parse error
            // the input is returned unchanged.
            for (int i = 0; i < data.length() / span; i++) {
                int iHour = Integer.parseInt(data.substring(span * i, (i + 1) * span), 16);
                int iNowHour = (iHour - lastStep);
                String hexHour = intToHexString(iNowHour);
                sb.append(hexHour);
                lastStep = iHour;
            }
            L.d(TAG, "dealWithAccumulationData : " + sb.toString());
            data = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 避免手表重置，做累计计算，让显示的数据正常
     *
     * @param data
     */
    private void combData(Context context, String data) {
        try {
            StringBuilder sb = new StringBuilder();
            int lastStep = 0;
            String realOldStepValue = PersionUtis.persionData.getStandardStepValue();
            for (int i = 0; i < data.length() / span; i++) {
                int iHour = Integer.parseInt(data.substring(span * i, (i + 1) * span), 16);
                int iNowHour = (iHour - lastStep);
                lastStep = iHour;
                // Hours covered by the baseline get baseline plus new increment, e.g. baseline
                // "0003E8" (1000) and new "000032" (50) give "00041A" (1050). Later hours use the
                // new increment alone.
                if (realOldStepValue.length() >= (i + 1) * span) {
                    int iHourRealOld = Integer.parseInt(realOldStepValue.substring(span * i, (i + 1) * span), 16);

                    int iNowHourReal = iNowHour + iHourRealOld;
                    String hexHour = intToHexString(iNowHourReal);
                    sb.append(hexHour);
                } else {
                    String hexHour = intToHexString(iNowHour);
                    sb.append(hexHour);
                }
            }

            PersionUtis.persionData.setRealStepValue(sb.toString());
            PersionUtis.savePersionData(context);

            L.d(TAG, "实际显示的数据：" + sb.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads to six digits. Longer output keeps only its last six digits, so a negative -1
     * ("ffffffff") becomes "ffffff".
     */
    private String intToHexString(int iNowHour) {
        String hexHour = Integer.toHexString(iNowHour);
        if (hexHour.length() > span) {
            hexHour = hexHour.substring(hexHour.length() - span, hexHour.length());
        } else if (hexHour.length() < span) {
            StringBuilder sbPre = new StringBuilder();
            for (int k = 0; k < (span - hexHour.length()); k++) {
                sbPre.append("0");
            }
            sbPre.append(hexHour);
            hexHour = sbPre.toString();
        }
        return hexHour;
    }

    /**
     * 判断手表是否重置
     *
     * @param data
     * @return
     */
    private boolean isDeviceRestart(String data) {
        try {
            L.d(TAG, "判断手表是否重置");
            L.d(TAG, data);
            L.d(TAG, PersionUtis.persionData.getDateStepValue());
            int lastStep = 0;
            int lastNowStep = 0;
            String realLastStepValue = PersionUtis.persionData.getDateStepValue();
            for (int i = 0; i < data.length() / span; i++) {
                int iHour = Integer.parseInt(data.substring(span * i, (i + 1) * span), 16);
                int iNowHour = (iHour - lastStep);
                lastStep = iHour;
                if (realLastStepValue.length() >= (i + 1) * span) {
                    int iHourRealLast = Integer.parseInt(realLastStepValue.substring(span * i, (i + 1) * span), 16);

                    // lastNowStep advances only for hours the stored string covers, so stored
                    // increments are computed from its own consecutive fields.
                    int iNowHourRealOld = (iHourRealLast - lastNowStep);
                    lastNowStep = iHourRealLast;

                    if (iNowHourRealOld > iNowHour) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
