/*
 * Handles a push broadcast addressed to a known device. The uuid extra is mapped to a stored
 * address, and the push is acted on only when that uuid equals the client uuid stored for the
 * address. It then asks RemindHaveUpdateService to show an update reminder and starts a
 * FotaQuiteDownloader for the same address. onReceive sets mContext and address, which the later
 * helpers read, so those helpers must run after it. The JSON helpers compare push fields with
 * local type lists and the local firmware version.
 */
package com.yunos.cloudkit.fota.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.yunos.cloudkit.fota.FotaSetting;
import com.yunos.cloudkit.fota.Items;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    private final String TAG = "PushReceiver";
    private final String UUID_PARAM = "uuid";
    private final String VERSION_PARAM = "systemVersion";
    private final String PARAM_UPDATETYPE = "updateType";
    private final String PARAM_MUSTPHONE = "mustPhone";
    private final String PARAM_ROMMESSAGE = "romMessage";
    private final String PARAM_PRODUCTTYPE = "productType";
    private final String PARAM_PHONETYPE = "phoneType";
    private final String PARAM_BASETYPE = "baseType";
    private final String PARAM_BSPTYPE = "bspType";
    private final String PARAM_KERNELTYPE = "kernelType";
    private final String PARAM_FIRMWAREVERSION = "firmwareVersion";
    private final String PARAM_TIMESTAMP = "TimeStamp";

    private Context mContext;

    private String mUpdateRom = null;
    private final int TYPE_FOTA = 0x8000;
    private final int TYPE_COPONENT = 0x9000;

    private String address;
    private FotaQuiteDownloader downloader;

    /**
     * Scans linearly, comparing each element as a string; an element that cannot be read as a
     * string is logged and skipped, so the result is true only if some readable element equals
     * search.
     */
    private boolean findStrFromJSON(JSONArray array, String search) {
        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.getString(i).equals(search)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * A null or empty list means a match when useDefault is set and no match otherwise; e.g.
     * matchType(null, "x", true) is true, while an empty list with useDefault false is false.
     */
    private boolean matchType(JSONArray jsonArray, String search, boolean useDefault) {
        if (useDefault && (jsonArray == null || jsonArray.length() == 0)) {
            return true;
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            return false;
        }

        return findStrFromJSON(jsonArray, search);
    }

    private boolean parserMustPhone(JSONObject json) {
        return true;
    }

    /**
     * check the romMessage key:firmwareVersion if the format is Higher, or return false
     */
    private boolean parserRomMessage(JSONObject json) throws JSONException {
        // A missing firmwareVersion key throws JSONException to the caller.
        String romVersion = json.getString(PARAM_FIRMWAREVERSION);
        if (romVersion == null)
            return false;
        mUpdateRom = romVersion;
        String currentVersion;

        // Common-format versions are compared with the common FOTA version and other versions with
        // the firmware version, so both sides of the comparison share one format.
        if (Items.isCommonFotaVersion(romVersion)) {
            currentVersion = FotaSetting.getCommonFotaVersion();
        } else {
            currentVersion = FotaSetting.getFirmwareVersion();
        }
        return Items.isHigherRomVersion(romVersion, currentVersion);
    }

    /**
     * Finds this package's launcher activity so the notification can open it; returns an empty
     * string when the package is not found or has no launcher activity.
     */
    private String getMainActivityName() {

        String packageName = mContext.getPackageName();

        CKLOG.Error(TAG, packageName);
        try {

            PackageManager pm = mContext.getPackageManager();

            PackageInfo pi = pm.getPackageInfo(packageName, 0);

            Intent resolveIntent = new Intent("android.intent.action.MAIN", null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            resolveIntent.setPackage(pi.packageName);

            PackageManager pManager = mContext.getPackageManager();
            List<ResolveInfo> apps = pManager.queryIntentActivities(resolveIntent, 0);

            // When several launcher activities exist, only the first one returned is used.
            ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
            if (ri != null) {
                String activityPackage = ri.activityInfo.packageName;
                String activityName = ri.activityInfo.name;
                CKLOG.Error(TAG, activityPackage + "--" + activityName);
                return activityName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return "";
    }

    /**
     * Builds an explicit request to RemindHaveUpdateService of type PUSH_MESSAGE, carrying this
     * package, its launcher activity and the address; the newest version is copied only when the
     * push carried systemVersion.
     */
    private void sendPushUpdateMessageFota(Context context, Intent intent) {
        Intent pushIntent = new Intent(mContext, RemindHaveUpdateService.class);
        pushIntent.setAction("com.aliyun.fota.push.REMIND_HAVE_UPDATE");
        pushIntent.putExtra(RemindHaveUpdateService.MESSAGE_TYPE, RemindHaveUpdateService.PUSH_MESSAGE);
        pushIntent.putExtra(RemindHaveUpdateService.MESSAGE_PACKAGE, context.getPackageName());
        pushIntent.putExtra(RemindHaveUpdateService.MESSAGE_ACTIVITY, getMainActivityName());
        pushIntent.putExtra("address", address);
        if (intent.getExtras().containsKey(VERSION_PARAM)) {
            pushIntent.putExtra(RemindHaveUpdateService.NEWEST_FIRMWARE_VERSION, intent.getExtras()
                    .getString(VERSION_PARAM));
        }
        context.startService(pushIntent);
    }

    private void receivedUpdateMessage(Context context, Intent intent) {
        // The reminder request is sent before the quiet download begins; both happen for every
        // matching push.
        sendPushUpdateMessageFota(context, intent);
        // actively download
        startQuiteDownload(context);
    }

    private void startQuiteDownload(Context context) {
        // Each matching push creates a new downloader; the field keeps only the latest one.
        downloader = new FotaQuiteDownloader(context, address);
        downloader.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        CKLOG.Debug(TAG, "action receive: " + action);
        String targetUUID = getUUIDInPara(intent);
        CKLOG.Debug(TAG, "receive targetUUID: " + targetUUID);
        // A uuid with no stored address (including an absent uuid) ends handling at the empty
        // check below.
        address = SharedPreferencesUtil.getAddress(targetUUID);
        if (TextUtils.isEmpty(address)) {
            return;
        }

        CKLOG.Debug(TAG, "receive address: " + address);

        // Acts only when the incoming uuid equals the client uuid stored for that address.
        if (targetUUID.equals(SharedPreferencesUtil.getCuuid(address))) {
            receivedUpdateMessage(context, intent);
        }
    }

    private String getUUIDInPara(Intent intent) {
        // A missing extra becomes an empty string, so the lookup and the equals call never see
        // null.
        String para = intent.getStringExtra(UUID_PARAM);
        if (para == null)
            para = "";
        return para;
    }
}
