/*
 * Keeps account and device records in two SharedPreferences files. One is a flat settings file
 * holding the active account id, a uuid and arbitrary values. The other maps each user id to a
 * JSON string with a "kp" field and a "devices" array. Nearly every device accessor reads the
 * active account with getActiveAccount and parses its JSON into Account and Device objects through
 * readAccount. It then acts on the first device matching by address or cuuid, and after any change
 * rewrites the whole record through writeAccount. An id must be stored by addAccount before
 * setActiveAccount accepts it. Until then, device methods do nothing or return null or a default.
 * Most public methods are static synchronized, so their read-modify-write sequences do not
 * interleave with each other.
 */
package com.yunos.cloudkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * save device info to sharedpreferences, per account
 */
public class SharedPreferencesUtil {
    /**
     * Tag for the debug log in writeToLocal.
     */
    private final static String TAG = SharedPreferencesUtil.class.getSimpleName();

    /**
     * Flat settings file; every value in it is stored as a string by writeToLocal, which is why
     * all getters below read with getString.
     */
    private final static String params_file = "cloudkit_kv"; // sp file
    /**
     * Account file: keys are user ids, values are the JSON text built by writeAccount.
     */
    private final static String account_file = "cloudkit_devices"; // sp file

    public final static String key_active_account = "active_account";
    public final static String key_uuid = "uuid";
    /**
     * Keys 35 to 43 name the fields of each object in the "devices" array; bind state is stored
     * under the upper-case key "BINDSTATE".
     */
    private final static String key_device_json = "device_json";
    private final static String key_addr = "addr";
    private final static String key_addr_type = "addr_type";
    private final static String key_cuuid = "cuuid";
    private final static String key_device_info = "device_info";
    private final static String key_qrcode_json = "qrcode_json";
    private final static String key_bind_state = "BINDSTATE";
    private final static String key_package_name = "package_name";
    private final static String key_device_token = "device_token";
    public final static String key_card_refreshtime = "card_refreshtime";
    public final static String key_userbind_proxyId = "userbind_proxyId";

    /**
     * Rejects null, empty, or an id that already has a stored record, so calling it twice cannot
     * wipe an account's devices or kp.
     */
    public synchronized static void addAccount(String userId){
        if(userId == null ||
                userId.equals("") ||
                !findAccount(userId).equals("")) {
            CKLOG.Error("fail to add account, userId = " + userId);
            return;
        }

        // A fresh Account has a null kp and no devices, so the stored record is {"devices":[]}
        // because JSONObject.put drops a key whose value is null.
        Account account = new Account();
        writeAccount(userId, account);
    }

    public static synchronized void setActiveAccount(String userId) {
        // only an empty id or an already added account can become active
        if(userId == null ||
                userId.equals("") ||
                !findAccount(userId).equals("")) {
            Map<String,Object> params = new HashMap<String,Object>();
            // Storing "" for null clears the active account; getActiveAccount then returns "" and
            // device methods find no record. An unknown non-empty id is ignored, leaving the
            // previous active account in place.
            params.put(key_active_account,userId == null ? "" : userId);
            writeToLocal(params_file, params, Context.MODE_PRIVATE);
        }
    }
    /**
     * Returns "" when no account has been made active.
     */
    public static synchronized String getActiveAccount() {
        SharedPreferences sharedPreferences = CloudKitProfile.instance().getContext().getSharedPreferences(params_file,Context.MODE_PRIVATE);
        return sharedPreferences.getString(key_active_account, "");
    }

    public static synchronized void saveUuid(String uuid){
        // Null or empty input is ignored, so a stored uuid cannot be cleared through this method.
        if(uuid == null || uuid.equals("")) {
            return;
        }

        Map<String,Object> params = new HashMap<String,Object>();
        params.put(key_uuid,uuid);
        writeToLocal(params_file, params, Context.MODE_PRIVATE);
    }
    public static synchronized String getUuid(){
        SharedPreferences sharedPreferences = CloudKitProfile.instance().getContext().getSharedPreferences(params_file,Context.MODE_PRIVATE);
        return sharedPreferences.getString(key_uuid, "");
    }
    /**
     * @return KeyProtect of the active account
     */
    public static synchronized String getKp(){
        Account account = readAccount(getActiveAccount());
        return account != null ? account.kp : null;
    }

    /**
     * save/update KP of the active account
     * @param keyProtect
     */
    public static synchronized void setKp(String keyProtect) {
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null) {
            account.kp = keyProtect;
            writeAccount(userId, account);
        } else {
            CKLOG.Error("can't find account, userId = " + userId);
        }
    }

    /**
     * Null when there is no active record, and an empty list when the record has no devices. The
     * same address can appear twice if it was added with two different BindTypes.
     */
    public static synchronized ArrayList<String> getDeviceList(){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        ArrayList<String> devicelist = null;
        if(account != null){
            devicelist = new ArrayList<String>();
            for (Device device : account.devices){
                devicelist.add(device.deviceAddr);
            }
        }
        return devicelist;
    }

    /**
     * Uniqueness is on address plus type. An exact duplicate returns without writing, and a new
     * entry starts with bind state 0. With no active account nothing happens.
     */
    public static synchronized void addDevice(String address,BindType addrType){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) &&
                        device.addrType == addrType) {
                    return;
                }
            }
            Device device = new Device();
            device.deviceAddr = address;
            device.addrType = addrType;
            device.bindState = 0;
            account.devices.add(device);
            writeAccount(userId, account);
        }
    }
    /**
     * Removes only the first device matching both address and type.
     */
    public static synchronized void removeDevice(String address,BindType addrType){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) &&
                        device.addrType == addrType) {
                    // Returning right after the remove means the iterator is never advanced over
                    // the changed list.
                    account.devices.remove(device);
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }
    /**
     * Matches on cuuid. A device that never got one reads back as "" through optString, so passing
     * "" removes the first such device.
     */
    public static synchronized void removeDevice(String cuuid){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.cuuid.equals(cuuid)) {
                    account.devices.remove(device);
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }

    /**
     * Matches on address alone, ignoring type, so the first device in list order with that address
     * gets the cuuid.
     */
    public static synchronized void setCuuid(String address, String cuuid){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    device.cuuid = cuuid;
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }
    /**
     * Returns "" for a matched device that has no cuuid, and null when nothing matches or there is
     * no active record.
     */
    public static synchronized String getCuuid(String address){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    return device.cuuid;
                }
            }
        }
        return null;
    }

    /**
     * Reverse of getCuuid: the first device whose cuuid equals the argument supplies the address.
     */
    public static synchronized String getAddress(String cuuid){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.cuuid.equals(cuuid) ) {
                    return device.deviceAddr;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to BINDER_BT both when the address is unknown and when there is no active record,
     * so those cases look like a Bluetooth device to callers.
     */
    public static synchronized BindType getDeviceType(String address){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    return device.addrType;
                }
            }
        }
        return BindType.BINDER_BT;
    }

    /**
     * @param address
     * @param deviceinfo device info json
     */
    public static synchronized void setDeviceInfo(String address, String deviceinfo){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    device.deviceInfo = deviceinfo;
                    writeAccount(userId, account);
                    return;
                }
            }
        } else {
            CKLOG.Error("fail to save deviceinfo, account is null");
        }
    }

    /**
     * Parsing is left to CommonUtils.parseDeviceInfo on the stored string, which is "" if
     * setDeviceInfo was never called for this device.
     */
    public static synchronized DeviceInfo getDeviceInfo(String address){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    return CommonUtils.parseDeviceInfo(device.deviceInfo);
                }
            }
        }
        return null;
    }

    /**
     * set&get qrcode json from local sp file
     * @param address
     * @param qrcode
     */
    public static synchronized void setQrcodejson(String address, String qrcode){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    device.qrcodeJson = qrcode;
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }
    /**
     * Returns "" for a matched device with no stored QR code, and null when there is no match.
     */
    public static synchronized String getQrcodejson(String address){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    return device.qrcodeJson;
                }
            }
        }
        return null;
    }
    /**
     * Token lookups and updates are keyed by cuuid, so setCuuid must run first for a device to be
     * found here.
     */
    public static synchronized String getDeviceToken(String cuuid){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.cuuid.equals(cuuid) ) {
                    return device.deviceToken;
                }
            }
        }
        return null;
    }

    /**
     * Silently does nothing when no device carries this cuuid.
     */
    public static synchronized void setDeviceToken(String cuuid, String token){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.cuuid.equals(cuuid) ) {
                    device.deviceToken = token;
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }

    /**
     * Same cuuid lookup as getDeviceToken, returning the stored package name, or null when nothing
     * matches.
     */
    public static synchronized String getPackageName(String cuuid){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.cuuid.equals(cuuid) ) {
                    return device.packageName;
                }
            }
        }
        return null;
    }

    /**
     * Updates the first device with this cuuid and writes the whole account back.
     */
    public static synchronized void setPackageName(String cuuid, String pkgName){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.cuuid.equals(cuuid) ) {
                    device.packageName = pkgName;
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }
    /**
     * Sets the int saved under "BINDSTATE"; addDevice initialises it to 0.
     */
    public static synchronized void setDeviceBindInfo(String address, int bindinfo){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    device.bindState = bindinfo;
                    writeAccount(userId, account);
                    return;
                }
            }
        }
    }

    /**
     * Returns -1 when the address is unknown or there is no active record, which separates "not
     * found" from the initial state 0.
     */
    public static synchronized int getDeviceBindInfo(String address){
        String userId = getActiveAccount();
        Account account = readAccount(userId);
        if(account != null){
            Iterator<Device> iterator = account.devices.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                if(device.deviceAddr.equals(address) ) {
                    return device.bindState;
                }
            }
        }
        return -1;
    }

    /**
     * Returns "" for an unknown id; callers treat "" as "no record". Not synchronized itself, so
     * it relies on its callers for locking.
     */
    static String findAccount(String userId) {
        SharedPreferences sharedPreferences = CloudKitProfile.instance().getContext().getSharedPreferences(account_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(userId, "");
    }

    /**
     * Builds new objects on every call, so edits to the returned Account persist only once they
     * are passed to writeAccount.
     */
    private static Account readAccount(String userId) {
        String info = findAccount(userId);
        if(info.equals("")) {
            return null;
        }

        Account account = new Account();
        account.userId = userId;
        try {
            JSONTokener jsonParser = new JSONTokener(info);
            // The stored text must be a JSON object; getJSONArray on the next step throws
            // JSONException if "devices" is missing.
            JSONObject jsonobj = (JSONObject) jsonParser.nextValue();
            account.kp = jsonobj.optString("kp");
            JSONArray jsonarry = jsonobj.getJSONArray("devices");
            for (int i = 0; i < jsonarry.length(); i++) {
                JSONObject obj = (JSONObject) jsonarry.get(i);
                Device individul = new Device();
                // optString yields "" for absent keys, so string fields skipped as null by
                // writeAccount read back as "", never null.
                individul.deviceInfo = obj.optString(key_device_info);
                individul.cuuid = obj.optString(key_cuuid);
                individul.deviceToken = obj.optString(key_device_token);
                individul.packageName = obj.optString(key_package_name);
                individul.addrType = BindType.valueOf(obj.optString(key_addr_type));
                individul.deviceAddr = obj.optString(key_addr);
                // optInt defaults to 0 when "BINDSTATE" is missing.
                individul.bindState = obj.optInt(key_bind_state);
                individul.qrcodeJson = obj.optString(key_qrcode_json);
                individul.deviceJson = obj.optString(key_device_json);
                account.devices.add(individul);
            }
        } catch (JSONException e) {
        }
        // If parsing throws partway, the account returns holding only the devices read before the
        // failure.
        return account;
    }
    /**
     * Serializes the whole account and replaces the string stored under userId. Records of other
     * user ids in the file are untouched. The Account.userId field is not used here; the key comes
     * from the parameter.
     */
    static void writeAccount(final String userId, Account account) {
        JSONObject top = new JSONObject();
        try {
            JSONArray devices = new JSONArray();
            for (Device device : account.devices){
                JSONObject item = new JSONObject();
                // Null fields are left out of the object, which readAccount then turns into "".
                if (device.deviceInfo != null)
                    item.put(key_device_info, device.deviceInfo);
                if (device.qrcodeJson != null)
                    item.put(key_qrcode_json, device.qrcodeJson);
                if (device.cuuid != null)
                    item.put(key_cuuid, device.cuuid);
                if (device.deviceToken != null)
                    item.put(key_device_token, device.deviceToken);
                if (device.packageName != null)
                    item.put(key_package_name, device.packageName);
                if (device.deviceAddr != null)
                    item.put(key_addr, device.deviceAddr);
                if (device.addrType != null)
                    item.put(key_addr_type, device.addrType.toString());
                item.put(key_bind_state, device.bindState);
                item.put(key_device_json, device.deviceJson);
                // Putting at index devices.length() appends, so the stored order matches the list
                // order that all lookups scan.
                devices.put(devices.length(), item);
            }
            top.put("devices", devices);
            // A null kp removes the key, matching the getKp behaviour of returning "".
            top.put("kp", account.kp);
        } catch (JSONException ex) {
            // should never happen
            throw new RuntimeException(ex);
        }

        // WRITE
        Map<String, Object> params = new HashMap<String,Object>();
        params.put(userId, top.toString());
        writeToLocal(account_file, params, Context.MODE_PRIVATE);
    }

    /**
     * save a value to the kv file
     * @param key
     * @param value
     */
    public static synchronized void saveValue(String key,Object value){
        Map<String,Object> params = new HashMap<String,Object>();
        params.put(key,value);
        writeToLocal(params_file, params, Context.MODE_PRIVATE);
    }

    /**
     *
     * @param key
     * @return
     */
    public static synchronized String getValue(String key) {
        SharedPreferences sharedPreferences = CloudKitProfile.instance().getContext().getSharedPreferences(params_file,Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    /**
     *
     * @param key
     * @return
     */
    public static synchronized long getIntValue(String key) {
        SharedPreferences sharedPreferences = CloudKitProfile.instance().getContext().getSharedPreferences(params_file, Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, "-1");
        return Long.parseLong(value);
    }

    /**
     * 获取bool值，防止出现ClassCastExecption
     * @param key
     * @return
     */
    public static synchronized boolean getBooleanValue(String key) {
        SharedPreferences sharedPreferences = CloudKitProfile.instance().getContext().getSharedPreferences(params_file,Context.MODE_PRIVATE);
        // key对应的值，或者为"true"，或者为"false"
        String v = sharedPreferences.getString(key, "");
        // parseBoolean is true only for "true", ignoring case; a missing key reads as "" and gives
        // false.
        return Boolean.parseBoolean(v);
    }

    /***
     * 清除所有的SharedPreference
     */
    public static void cleanSharedPreference() {
        Context context = CloudKitProfile.instance().getContext();
        context.getSharedPreferences(params_file, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(account_file, Context.MODE_PRIVATE).edit().clear().commit();
        // shared_prefs lives in the app data dir, next to files
        deleteFilesByDirectory(new File(context.getFilesDir().getParent() + "/shared_prefs"));
    }

    /**
     * delete文件下所有文件
     *
     * @param directory
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null) {
            if (!directory.exists()) {
                return;
            }
            if (directory.exists() && directory.isDirectory()) {
                for (File item : directory.listFiles()) {
                    item.delete();
                }
            }
        }
    }

    /**
     * All map entries go into one editor and are committed synchronously together. Values are
     * converted with String.valueOf, and only keys, never values, are logged.
     */
    static void writeToLocal(String spName, Map<String, Object> params, int mode) {
        Context context = CloudKitProfile.instance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, mode);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        for (String key : params.keySet()) {
            String p = String.valueOf(params.get(key));
            CKLOG.Debug(TAG,"key=" + key);
            edit.putString(key, p);
        }
        edit.commit();
    }

    /**
     * In-memory form of one account record; the device list starts empty and is never null.
     */
    static class Account {
        public String kp;
        public String userId;
        public ArrayList<Device> devices = new ArrayList<Device>();
    }

    /**
     * One entry of an account's "devices" array; each field maps to one of the keys declared at
     * the top.
     */
    static class Device {
        public String deviceAddr;
        public BindType addrType;
        public String deviceToken;
        public String packageName;
        public String cuuid;
        public String deviceInfo;
        public String deviceJson;
        public int bindState;
        public String qrcodeJson;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Device{");
            builder.append("deviceAddr='").append(deviceAddr).append('\'');
            builder.append(", addrType=").append(addrType);
            builder.append(", deviceToken='").append(deviceToken).append('\'');
            builder.append(", packageName='").append(packageName).append('\'');
            builder.append(", cuuid='").append(cuuid).append('\'');
            builder.append(", info=").append(deviceInfo);
            builder.append(", BindedKP=").append(bindState);
            builder.append('}');
            return builder.toString();
        }
    }

}
