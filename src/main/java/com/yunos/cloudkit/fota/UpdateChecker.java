/*
 * Asks a remote update service for an update manifest and hands the result, or null on any
 * exception, to UpdateService.setUpdateInfo. Each check queues its fetch on the handler inherited
 * from AbstractHandlerThread. checkWatchUpdate sends parameters taken from the stored information
 * of the watch at the current address. The other check methods send fixed, hard-coded parameter
 * sets, some of them to other endpoints.
 */
package com.yunos.cloudkit.fota;

import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.fotasdk.api.IOsUpdateXmlService;
import com.yunos.fotasdk.httpxml.OsUpdateXmlService;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateChecker extends AbstractHandlerThread {

    private final String TAG = "UpdateChecker";

    /**
     * Each URL can be overridden by a JVM system property with the same key; otherwise the
     * built-in default is used.
     */
    static final String MANIFEST_URL = System.getProperty("UpdateChecker.MANIFEST_URL", "https://osupdate.example/update/manifest");
    static final String MANIFEST_URL2 = System.getProperty("UpdateChecker.MANIFEST_URL2", "http://203.0.113.10/update/manifest");

    private UpdateService context;

    /**
     * Device address used to look up stored device info and the cuuid; setAddress can change it,
     * and buildDeviceParams reads it when the queued task runs, not when the check is requested.
     */
    private String address;

    private IOsUpdateXmlService osUpdateXmlService = null;

    public UpdateChecker(UpdateService context, String address) {
        super("UpdateChecker");
        this.context = context;

        this.address = address;

        // The service is built once and shared by all queued checks.
        osUpdateXmlService = new OsUpdateXmlService(null);
    }

    /**
     * Records the "ck_fota_check" usage event at once, then does the network fetch in the queued
     * runnable. A failed fetch still calls setUpdateInfo, with null.
     */
    public void checkWatchUpdate() {
        UTMini.sendUTData("ck_fota_check");

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                FotaRootXmlInfo manifest = null;
                try {
                    manifest = osUpdateXmlService.getUpdateInfoFromRemote(
                            MANIFEST_URL,
                            buildDeviceParams());
                } catch (Exception e) {
                    CKLOG.Error(TAG, e.getMessage());
                }
                context.setUpdateInfo(manifest);
            }
        });
    }

    /**
     * Sends phone, system, aliyun and uuid from stored device info, plus "base" and "kernel" fixed
     * to "unnecessary". productType is only logged, never sent. When no device info is stored, all
     * four values stay empty strings.
     */
    private Map<String, String> buildDeviceParams() {
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, String> map = new LinkedHashMap<String, String>();

        DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(address);

        CKLOG.Debug("", "get update info:" + address);

        String productType = "";
        String phone = "";
        String aliyun = "";
        String system = "";
        String uuid = "";

        if (deviceInfo != null) {
            system = deviceInfo.getVersion();
            aliyun = deviceInfo.getInternalVersion();
            phone = deviceInfo.getDeviceModel();

            // The phone value gets the second dash-separated part of the system version appended;
            // for example, model "C217" and version "2.1.0-E1-20130730.1430" give "C217E1".
            String[] strTemps = system.split("-");
            if(strTemps != null && strTemps.length > 1) {
                phone += (strTemps[1]);
            }
            // The uuid is looked up only when device info exists, so it is empty whenever the
            // other fields are.
            uuid = SharedPreferencesUtil.getCuuid(address);
        }

        CKLOG.Debug("", "info:productType=" + productType
                + ";phone="+phone+";aliyun=" + aliyun
                + ";system=" + system + ";uuid=" + uuid);
        CKLOG.Verbose(TAG, "Get watch uuid " + uuid);

        map.put("phone", phone);
        map.put("system", system);
        map.put("aliyun", aliyun);
        map.put("uuid", uuid);
        map.put("base", "unnecessary");
        map.put("kernel", "unnecessary");

        return map;
    }

    /**
     * Same flow as checkWatchUpdate, but against MANIFEST_URL with the fixed buildParams set
     * instead of device data.
     */
    private void check() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                FotaRootXmlInfo manifest = null;
                try {
                    manifest = osUpdateXmlService.getUpdateInfoFromRemote(
                            MANIFEST_URL,
                            buildParams());
                } catch (Exception e) {
                    CKLOG.Error(TAG, "Exception:" + e.getMessage());
                }
                context.setUpdateInfo(manifest);
            };
        });

    }

    /**
     * Uses MANIFEST_URL2 with the buildParams2 set, which also carries an "applist" JSON array
     * string.
     */
    protected void check2() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                FotaRootXmlInfo manifest = null;
                try {
                    manifest = osUpdateXmlService.getUpdateInfoFromRemote(
                            MANIFEST_URL2, buildParams2());
                } catch (Exception e) {
                    CKLOG.Error(TAG, "Exception:" + e.getMessage());
                }
                context.setUpdateInfo(manifest);
            }
        });
    }

    /**
     * Uses an endpoint written inline rather than one of the URL constants, together with the
     * buildParams3 set.
     */
    private void check3() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                FotaRootXmlInfo manifest = null;
                try {
                    manifest = osUpdateXmlService.getUpdateInfoFromRemote(
                            "http://203.0.113.11:7002/update/manifest", buildParams3());
                } catch (Exception e) {
                    CKLOG.Error(TAG, "Exception:" + e.getMessage());
                }
                context.setUpdateInfo(manifest);
            }
        });
    }
    /**
     * Same endpoint as checkWatchUpdate, but with the fixed buildParams4 set.
     */
    private void check4() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                FotaRootXmlInfo manifest = null;
                try {
                    manifest = osUpdateXmlService.getUpdateInfoFromRemote(
                            MANIFEST_URL, buildParams4());
                } catch (Exception e) {
                    CKLOG.Error(TAG, "Exception:" + e.getMessage());
                }
                context.setUpdateInfo(manifest);
            }
        });
    }

    /**
     * Fixed values; unlike buildDeviceParams this set has productType and imei and no uuid.
     */
    private Map<String, String> buildParams() {

        Map<String, String> map = new LinkedHashMap<String, String>();

        map.put("productType", "WASU_A200");
        map.put("phone", "K-Touch W65010RT");
        map.put("imei", "999456789010000111");
        map.put("system", "1.5.1.12-RT-20120425.170658");
        map.put("base", "591310_8370_WCDMA_V3000,591310_8370_WCDMA_V3000");
        map.put("aliyun", "TBW591314_8374_V90051");
        map.put("kernel", "2.6.38.6");
        return map;
    }

    private Map<String, String> buildParams2() {
        Map<String, String> map = new LinkedHashMap<String, String>();

        map.put("phone", "MagicBox_beta17R");
        map.put("imei", "1709A9F23CD942065501AA4D15F5C27D");
        map.put("system", "1.0.0-R-20131213.1612");
        map.put("base", "780914yy");
        map.put("aliyun", "rrr");
        map.put("kernel", "2.6.38.6");
        map.put("applist", "[{\"com.yunos.fotamanager\":\"0\"}]");

        return map;
    }

    /**
     * This set is the only one here that adds an "updateType" entry.
     */
    private Map<String, String> buildParams3() {
        Map<String, String> map = new LinkedHashMap<String, String>();

        map.put("phone", "C217E1");
        map.put("imei", "869881000283443");
        map.put("system",
                "2.1.0-E1-20130730.1430");
        map.put("base",
                "MOLY.WR8.W1248.MD.WG.MP.V7.P1,+2013/04/10+00:41");
        map.put("aliyun", "C2+20130730-143328");
        map.put("updateType", "0x8000");
        map.put("productType", "C2");
        map.put("uuid", "5C6657F3D3376274A7558A4B60EEE393");
        map.put("kernel", "3.4.5");
        map.put("applist", "[{\"com.aliyun.wireless.vos.appstore\":\"20130729\"}]");

        return map;
    }

    private Map<String, String> buildParams4() {

        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("productType", "MagicBox");
        map.put("phone", "MagicBox17R");
        map.put("imei", "847A44B1C2322654276A720365208486");
        map.put("system", "1.5.0-R-20131231.1040");
        map.put("base",
                "unknown");
        map.put("aliyun", "JDQ39.20131231");
        map.put("kernel", "3.0.50");

        return map;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
}
