/*
 * Keeps an in-memory list of the active account's devices. The list is rebuilt from
 * SharedPreferencesUtil on construction, on init and on an account switch, and add and remove
 * write through to that store. SyncDeviceList asks the IDC cloud for the bound devices, and
 * syncDevices reconciles the list with that answer. After init registers the receiver, each pushed
 * broadcast is parsed by dispatch into a cuuid, a command and content. These go first to the
 * observers registered for that command, then to every device whose cuuid matches. The list and
 * the observer map are guarded by the instance lock, but callbacks run outside it.
 */
package com.yunos.cloudkit.devices.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The devices of the active account, kept through SharedPreferencesUtil. It also takes the
 * commands that the cloud pushes (the DATA_DISPATCH broadcast of CmnsBridgeService) to the
 * observers registered for each command: the manager's, and those of the device the message is
 * about.
 */
public class DeviceManagerImpl extends DeviceManager {
    private static final String TAG = DeviceManagerImpl.class.getSimpleName();
    /** IDC function that lists the devices bound to the calling user. */
    static final String FUN_DEVICE_LIST = "yunos.idc.core.bindDeviceList";

    /**
     * Created lazily in instance(), under the class lock.
     */
    private static DeviceManagerImpl sInstance;

    /**
     * Guarded by this. Readers get copies, so callers never change the list itself.
     */
    private final List<DeviceImpl> mDevices = new ArrayList<DeviceImpl>();
    /**
     * Maps each command to its observers in registration order. Nothing removes duplicates, so an
     * observer registered twice is called twice.
     */
    private final Map<String, List<ServerDataObserver>> mObservers = new HashMap<String, List<ServerDataObserver>>();
    /**
     * Makes the receiver registration happen once; later init calls return at once.
     */
    private boolean mInited = false;

    public static synchronized DeviceManagerImpl instance() {
        if (sInstance == null) {
            sInstance = new DeviceManagerImpl();
        }
        return sInstance;
    }

    /** The stored devices are there before the push link is up (init). */
    private DeviceManagerImpl() {
        // Without a context the list stays empty until init or setActiveAccount loads it.
        if (CloudKitProfile.instance().getContext() != null) {
            loadDevices();
        }
    }

    /** Loads the active account's devices and starts taking the cloud's pushed commands. */
    public synchronized void init() {
        if (mInited) {
            return;
        }
        mInited = true;
        // Loads again even if the constructor already did, which covers a constructor that ran
        // before a context existed.
        loadDevices();
        IntentFilter filter = new IntentFilter(CmnsBridgeService.cmnsDataDispatch);
        Context context = CloudKitProfile.instance().getContext();
        // From Android 13 the exported flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mDispatchReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mDispatchReceiver, filter);
        }
    }

    /**
     * The account is switched first, so that loadDevices reads the new account's devices.
     */
    public synchronized void setActiveAccount(String userId) {
        SharedPreferencesUtil.setActiveAccount(userId);
        loadDevices();
    }

    private void loadDevices() {
        // The list is replaced outright. DeviceImpl objects that callers already hold are no
        // longer in it, so removeDevice ignores them, and lookups return new objects.
        mDevices.clear();
        ArrayList<String> addresses = SharedPreferencesUtil.getDeviceList();
        if (addresses != null) {
            for (String address : addresses) {
                // Each device's type comes from the store, one lookup per address.
                mDevices.add(new DeviceImpl(address, SharedPreferencesUtil.getDeviceType(address)));
            }
        }
    }

    @Override
    public synchronized List<Device> getAllDevices() {
        return new ArrayList<Device>(mDevices);
    }

    @Override
    public synchronized List<Device> getBindedDevices() {
        List<Device> binded = new ArrayList<Device>();
        for (DeviceImpl device : mDevices) {
            // Each device's binder decides; only devices whose binder reports bound are returned.
            if (device.getDeviceBinder().isBinded()) {
                binded.add(device);
            }
        }
        return binded;
    }

    @Override
    public synchronized Device getDevice(int index) {
        // An index out of range, negative ones included, gives null rather than an exception.
        return index >= 0 && index < mDevices.size() ? mDevices.get(index) : null;
    }

    @Override
    public synchronized Device getDeviceByAddr(String address) {
        for (DeviceImpl device : mDevices) {
            // An exact, case-sensitive match; the first device found wins.
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public synchronized Device addDevice(String address, BindType type) {
        // A known address returns the existing device unchanged, and the type argument is ignored.
        // For example, adding a BLE device at an address already stored as JSON-info keeps
        // JSON-info.
        Device known = getDeviceByAddr(address);
        if (known != null) {
            return known;
        }
        SharedPreferencesUtil.addDevice(address, type);
        // A JSON-info device with no stored QR JSON gets its address stored in its place, so its
        // DBus connection is handed a non-empty value.
        if (type == BindType.BINDER_JSONINFO && StringUtils.isEmpty(SharedPreferencesUtil.getQrcodejson(address))) {
            SharedPreferencesUtil.setQrcodejson(address, address);
        }
        DeviceImpl device = new DeviceImpl(address, type);
        mDevices.add(device);
        return device;
    }

    @Override
    public synchronized void removeDevice(Device device) {
        // DeviceImpl does not override equals, so removal is by identity: null, or an object from
        // before a reload, does nothing.
        if (device == null || !mDevices.remove(device)) {
            return;
        }
        // The device is disconnected before its stored data is erased. The cast holds because the
        // list only ever holds DeviceImpl objects.
        device.getDefaultDeviceConnection().disconnectFromDevice();
        SharedPreferencesUtil.removeDevice(device.getAddress(), ((DeviceImpl) device).getType());
    }

    /**
     * Asks the cloud for the devices bound to this account: each one is added (with its cuuid,
     * info and bind state), and a device stored as bound that the cloud no longer lists is
     * removed. The callback gets 0, or the failure code.
     */
    @Override
    public void SyncDeviceList(final OnResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("kp", CloudKitProfile.getKp());
        } catch (JSONException e) {
            // On this path the callback runs on the calling thread, before the method returns.
            callback.onResult(ResponseCode.FAIL_JSON);
            return;
        }
        // This method does not hold the manager lock, so syncDevices takes it itself when the
        // answer comes back.
        CmnsProxy.instance().sendDBusCommondToIdc(FUN_DEVICE_LIST, params, 0, 15000, new CallCloudCallback() {
            @Override
            public void onSuccess(String values) {
                try {
                    // values must be a JSON array. A malformed entry stops the sync part-way:
                    // entries before it are already applied, and the removal pass does not run.
                    syncDevices(new JSONArray(values));
                } catch (JSONException e) {
                    callback.onResult(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    return;
                }
                // Reported only after the whole list has been reconciled.
                callback.onResult(ResponseCode.SUCCESS);
            }

            @Override
            public void onFail(int code) {
                // The failure code from the cloud call is passed on unchanged.
                callback.onResult(code);
            }
        });
    }

    /** Each entry is {"cuuid", "deviceInfo": the info as registered (the search-key shape)}; its detail.qrcode.id is the address. */
    private synchronized void syncDevices(JSONArray list) throws JSONException {
        // Addresses seen in this answer, checked in the removal pass below.
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            // deviceInfo is a JSON string nested inside the entry, so it is parsed a second time
            // here.
            DeviceInfo info = CommonUtils.parseDeviceInfoBySearchKey(new JSONObject(entry.getString("deviceInfo")));
            JSONObject qrcode = new JSONObject(info.getDetail()).getJSONObject("qrcode");
            String address = qrcode.getString("id");
            // "con" equal to 1 means BLE. A missing "con" (optInt gives 0), or any other value,
            // means JSON-info.
            BindType type = qrcode.optInt("con") == 1 ? BindType.BINDER_BLE : BindType.BINDER_JSONINFO;
            String cuuid = entry.getString("cuuid");
            listed.add(address);
            // Stored before addDevice, so a newly built DeviceImpl's DBus connection gets this
            // JSON rather than the address fallback in addDevice.
            SharedPreferencesUtil.setQrcodejson(address, qrcode.toString());
            // addDevice takes the same lock again, which Java's reentrant monitors allow. A device
            // already known keeps its old type even if "con" has changed.
            DeviceImpl device = (DeviceImpl) addDevice(address, type);
            // Set both in memory and in the store, so a later reload keeps it.
            device.setCuuid(cuuid);
            SharedPreferencesUtil.setCuuid(address, cuuid);
            SharedPreferencesUtil.setDeviceInfo(address, info.toString());
            // The removal pass relies on this bound mark.
            SharedPreferencesUtil.setDeviceBindInfo(address, DeviceConnectListener.AUTH_BINDED);
        }
        // Iterates over a copy because removeDevice changes mDevices. Only unlisted devices stored
        // as bound are removed. For example, with A stored as bound, B not bound, and the cloud
        // listing only C: A goes, B stays and C is added.
        for (DeviceImpl device : new ArrayList<DeviceImpl>(mDevices)) {
            if (!listed.contains(device.getAddress())
                    && SharedPreferencesUtil.getDeviceBindInfo(device.getAddress()) == DeviceConnectListener.AUTH_BINDED) {
                removeDevice(device);
            }
        }
    }

    @Override
    public synchronized void registerServerDataObserver(ServerDataObserver observer, String cmd) {
        List<ServerDataObserver> list = mObservers.get(cmd);
        // The list for a command is made on its first registration.
        if (list == null) {
            mObservers.put(cmd, list = new ArrayList<ServerDataObserver>());
        }
        list.add(observer);
    }

    /**
     * A cloud notice ("p2pServer": {cuuid, content, noticeId, occurTime}, content being
     * {"cmd":...}) or a device's request ("dbus": {from, pkg, reqId, method, par}).
     */
    void dispatch(Intent intent) throws JSONException {
        String cuuid;
        String cmd;
        String content;
        String occurTime;
        // When both extras are present, the server notice wins.
        if (intent.hasExtra(CmnsBridgeService.cmnsIdcServerPayloadKey)) {
            JSONObject notice = new JSONObject(intent.getStringExtra(CmnsBridgeService.cmnsIdcServerPayloadKey));
            cuuid = notice.optString("cuuid");
            content = notice.optString("content");
            // content must itself be JSON, or the JSONException ends the dispatch and the receiver
            // logs it. A missing "cmd" gives "", which reaches only observers registered under "".
            cmd = new JSONObject(content).optString("cmd");
            occurTime = notice.optString("occurTime");
        } else if (intent.hasExtra(CmnsBridgeService.cmnsDBUSPayloadKey)) {
            JSONObject request = new JSONObject(intent.getStringExtra(CmnsBridgeService.cmnsDBUSPayloadKey));
            // For a device's request, the sender id is used where a notice has its cuuid.
            cuuid = request.optString("from");
            cmd = request.optString("method");
            content = request.optString("par");
            // Requests carry no time, so the moment of receipt, in epoch milliseconds as a string,
            // is passed on.
            occurTime = String.valueOf(System.currentTimeMillis());
        } else {
            // Broadcasts with neither payload are ignored.
            return;
        }
        List<ServerDataObserver> observers;
        List<DeviceImpl> devices = new ArrayList<DeviceImpl>();
        // Observers and devices are copied under the lock and called after it is released. This
        // lets callbacks call back into the manager, and lets registrations made meanwhile leave
        // the loop undisturbed.
        synchronized (this) {
            List<ServerDataObserver> list = mObservers.get(cmd);
            observers = list == null ? new ArrayList<ServerDataObserver>() : new ArrayList<ServerDataObserver>(list);
            for (DeviceImpl device : mDevices) {
                // An empty cuuid matches no device, and neither does a device with no cuuid.
                if (!StringUtils.isEmpty(cuuid) && cuuid.equals(device.getCuuid())) {
                    devices.add(device);
                }
            }
        }
        for (ServerDataObserver observer : observers) {
            // Observers always get SUCCESS as the code.
            observer.onReceiveData(cmd, content, ResponseCode.SUCCESS);
        }
        // Several devices can share a cuuid, and each of them gets the message.
        for (DeviceImpl device : devices) {
            ((DeviceConnectionImplBase) device.getDefaultDeviceConnection()).mDataDispatch.dispatch(content, cmd, occurTime);
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the app's main thread.
     */
    private final BroadcastReceiver mDispatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dispatch(intent);
            } catch (JSONException e) {
                // A malformed payload is only logged; no observer or device hears of it.
                CKLOG.Error(TAG, "pushed data is not JSON: " + e.getMessage());
            }
        }
    };
}
