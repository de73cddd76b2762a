/*
 * Stand-in for the watch (shared/DESIGN.md): a BLE peer on Robolectric's Bluetooth shadows. It
 * advertises a name with "Fiyta" in it, accepts the GATT link (service FEE9: commands written to
 * ...9600, replies notified on ...9601 once the app enables them), reads each command in the
 * SDK's framing (AliBluetoothManager.Frames) and answers it from its own state: clock, settings,
 * battery, steps, bind state, device info, cuuid, address, log and life cards. Answers go by category
 * through on(category, command); other stand-ins and tests add theirs the same way. A command it has no
 * answer for stays unanswered, as a real watch's would.
 */
package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid.AliBLEUuid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class WatchStandIn {

    /** One answer: the reply's content for a command's content, or null for no reply. */
    public interface Command {
        JSONObject answer(JSONObject content) throws JSONException;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final UUID SERVICE = UUID.fromString(AliBLEUuid.NOTIFICATION_SERVICE);
    private static final UUID WRITE = UUID.fromString(AliBLEUuid.NOTIFICATION_CHARACTERISTIC);
    private static final UUID NOTIFY = UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC);
    private static final UUID CCCD = UUID.fromString(AliBLEUuid.UUIDDes);
    private static final long ADVERTISE_EVERY_MS = 1000;
    private static final Map<String, WatchStandIn> WATCHES = new HashMap<String, WatchStandIn>();

    // The watch's state; tests and the other stand-ins read and set it.
    public final String address;
    public final BluetoothDevice device;
    public String name = "Fiyta A1001";
    public String cuuid;
    public String manufacturer = "Fiyta";
    public String deviceModel = "A1001";
    public String osVersion = "1.0.3";
    public String osInnerVersion = "1.0.3.20170703";
    public String bleVersion = "1.2";
    /** The firmware update service of the last GATT connection. */
    public OtaPeer ota;
    public int battery = 80;
    public boolean charging;
    /** The kp of the account the watch is bound to, or null. */
    public String boundKp;
    /** The payment app's bind auth info the phone last set (category 15, "bindauth"). */
    public JSONObject authInfo;
    /** Set by category 1001 as yyyyMMddHHmmss; null until the phone sets the clock. */
    public String time;
    public String weekday;
    public JSONObject settings = new JSONObject();
    public final List<JSONObject> notifications = new ArrayList<JSONObject>();
    public boolean handsStopped;
    public String handsPosition;
    public boolean otaRequested;
    /** Log lines not yet collected; the phone's "ack" drops those it was last given. */
    public String log = "";
    /** Life cards shown on the watch, by card id (category 19). */
    public final Map<String, JSONObject> cards = new TreeMap<String, JSONObject>();
    /** Steps per hour, by day (yyyyMMdd). */
    public final Map<String, int[]> steps = new TreeMap<String, int[]>();

    private final Map<Integer, Command> commands = new HashMap<Integer, Command>();
    public final SecureElement secureElement;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String logSent = "";

    /**
     * Turns the phone's Bluetooth on and puts a watch in range at this address, replacing any
     * watch installed there before.
     */
    public static synchronized WatchStandIn install(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        WatchStandIn watch = new WatchStandIn(adapter.getRemoteDevice(address));
        WATCHES.put(watch.address, watch);
        watch.advertise(adapter);
        return watch;
    }

    public static synchronized WatchStandIn get(String address) {
        return WATCHES.get(address.toUpperCase(Locale.US));
    }

    private WatchStandIn(BluetoothDevice device) {
        this.device = device;
        address = device.getAddress();
        cuuid = "WATCH" + address.replace(":", "");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        answerDefaults();
        secureElement = new SecureElement(this);
    }

    public void on(int category, Command command) {
        commands.put(category, command);
    }

    /** The hourly steps of a day (yyyyMMdd), made empty on first use. */
    public int[] stepsOn(String day) {
        int[] hours = steps.get(day);
        if (hours == null) {
            hours = new int[24];
            steps.put(day, hours);
        }
        return hours;
    }

    private void advertise(final BluetoothAdapter adapter) {
        byte[] nameBytes = name.getBytes(UTF8);
        final byte[] record = new byte[3 + 2 + nameBytes.length + 4];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + nameBytes.length);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        int at = 5 + nameBytes.length;
        record[at] = 3;
        record[at + 1] = 0x03;
        record[at + 2] = (byte) 0xE9;
        record[at + 3] = (byte) 0xFE;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Each scan result here carries a fixed RSSI of -50, and so do the repeated legacy
            // callbacks below. A real scanner reports the signal strength it measures for each
            // advertisement.
            shadowOf(scanner).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50,
                    SystemClock.elapsedRealtimeNanos()));
        }
        // The legacy scan API hears the watch once a second while it is installed.
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (WatchStandIn.class) {
                    if (WATCHES.get(address) != WatchStandIn.this) {
                        return;
                    }
                }
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    callback.onLeScan(device, -50, record);
                }
                main.postDelayed(this, ADVERTISE_EVERY_MS);
            }
        });
    }

    // A phone opens GATT: offer the service, watch what it writes, and come up.
    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final OtaPeer ota = new OtaPeer(this);
        WatchStandIn.this.ota = ota;
        shadow.addDiscoverableService(ota.service);
        shadow.allowCharacteristicNotification(ota.notify);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            private final AliBluetoothManager.Frames in = new AliBluetoothManager.Frames();
            private boolean notifying;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CCCD)) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getUuid().equals(WRITE) ? in.add(c.getValue()) : null;
                phone.onCharacteristicWrite(g, c, status);
                ota.written(gatt, c, phone);
                String reply = frame == null ? null : reply(new String(frame, UTF8));
                if (reply == null || !notifying) {
                    return;
                }
                Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
                Handler sender = new Handler(looper);
                for (final byte[] packet : AliBluetoothManager.Frames.split(reply.getBytes(UTF8))) {
                    sender.post(new Runnable() {
                        @Override
                        public void run() {
                            if (shadow.isConnected()) {
                                notify.setValue(packet);
                                phone.onCharacteristicChanged(gatt, notify, packet);
                            }
                        }
                    });
                }
            }
        });
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
            }
        });
    }

    // One whole command frame in, the reply frame's text out (null: no reply).
    private synchronized String reply(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            int category = frame.getInt("catigory");
            Command command = commands.get(category);
            JSONObject content = command == null ? null : command.answer(frame.optJSONObject("content"));
            if (content == null) {
                return null;
            }
            return new JSONObject().put("catigory", category).put("tid", frame.getInt("tid"))
                    .put("content", content).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject ack() throws JSONException {
        return new JSONObject().put("ack", "success");
    }

    private JSONObject deviceInfo() throws JSONException {
        return new JSONObject().put("deviceType", "watch").put("manufacturer", manufacturer)
                .put("model", deviceModel).put("deviceModel", deviceModel).put("osVersion", osVersion)
                .put("osInnerVersion", osInnerVersion).put("internal_name", "fiyta_" + deviceModel.toLowerCase(Locale.US))
                .put("osType", "rtos").put("bleVersion", bleVersion).put("btmac", address);
    }

    private void answerDefaults() {
        on(8, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                String type = c.optString("type");
                if ("device_info".equals(type)) {
                    return deviceInfo();
                } else if ("cuuid".equals(type)) {
                    return new JSONObject().put("cuuid", cuuid);
                } else if ("mac_address".equals(type)) {
                    return new JSONObject().put("mac_address", address);
                } else if ("track".equals(type)) {
                    if ("ack".equals(c.optString("msg"))) {
                        log = log.substring(logSent.length());
                        logSent = "";
                    } else {
                        logSent = log;
                    }
                    return new JSONObject().put("interface", "get_track").put("log", logSent);
                }
                return null;
            }
        });
        on(6, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                return "battery".equals(c.optString("type")) ? new JSONObject().put("battery", battery) : null;
            }
        });
        on(15, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                String action = c.optString("action");
                String kp = c.optString("kp");
                if ("bind".equals(action)) {
                    if (battery <= 5) {
                        return new JSONObject().put("ack", "bindfail").put("code", 102);
                    }
                    if (boundKp != null && !boundKp.equals(kp)) {
                        return new JSONObject().put("ack", "bindfail").put("code", 101);
                    }
                    boundKp = kp;
                    return new JSONObject().put("ack", "bindsuccess");
                } else if ("bindauth".equals(action)) {
                    authInfo = c;
                    return ack();
                } else if ("unbind".equals(action)) {
                    boundKp = null;
                    return new JSONObject().put("ack", "unbindsuccess");
                }
                return null;
            }
        });
        on(19, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                JSONArray list = c.optJSONArray("CardList");
                if (!"set".equals(c.optString("cmd")) || list == null) {
                    return null;
                }
                JSONArray ids = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject card = list.getJSONObject(i);
                    cards.put(card.getString("cardId"), card);
                    ids.put(card.getString("cardId"));
                }
                return new JSONObject().put("result", "ok").put("cardIds", ids);
            }
        });
        on(1001, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                time = c.getString("time");
                weekday = c.optString("weekday");
                return ack();
            }
        });
        on(1002, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                settings = c;
                return ack();
            }
        });
        on(1003, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                notifications.add(c);
                return ack();
            }
        });
        on(1004, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                return new JSONObject().put("batlevel", String.valueOf(battery))
                        .put("chargestatus", charging ? "charging" : "nocharge");
            }
        });
        on(1005, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                return new JSONObject().put("step", steps(c.getString("starttime")));
            }
        });
        on(1006, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                if (c.has("cmd")) {
                    handsStopped = "1".equals(c.getString("cmd"));
                } else {
                    handsPosition = c.getString("data");
                }
                return ack();
            }
        });
        on(1007, new Command() {
            @Override
            public JSONObject answer(JSONObject c) throws JSONException {
                otaRequested = "ota".equals(c.optString("cmd"));
                return otaRequested ? ack() : null;
            }
        });
    }

    /**
     * Steps since starttime (yyyyMMddHHmmss), six hex digits each: from a day before today, each
     * day's total up to today; from today, the running total since midnight at each hour up to
     * now. A watch whose clock was never set says so instead.
     */
    private String steps(String start) {
        if (time == null) {
            return "System Time no calibration";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar now = Calendar.getInstance();
        String today = format.format(now.getTime());
        StringBuilder out = new StringBuilder();
        if (start.substring(0, 8).compareTo(today) < 0) {
            Calendar day = Calendar.getInstance();
            try {
                day.setTime(format.parse(start.substring(0, 8)));
            } catch (ParseException e) {
                return "";
            }
            for (; format.format(day.getTime()).compareTo(today) <= 0; day.add(Calendar.DAY_OF_MONTH, 1)) {
                int total = 0;
                for (int n : stepsOn(format.format(day.getTime()))) {
                    total += n;
                }
                out.append(String.format(Locale.US, "%06X", total));
            }
            return out.toString();
        }
        int[] hours = stepsOn(today);
        int fromHour = Integer.parseInt(start.substring(8, 10));
        for (int h = 0, total = 0; h <= now.get(Calendar.HOUR_OF_DAY); h++) {
            total += hours[h];
            if (h >= fromHour) {
                out.append(String.format(Locale.US, "%06X", total));
            }
        }
        return out.toString();
    }
}
