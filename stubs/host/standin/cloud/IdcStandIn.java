/*
 * Stand-in for the IDC cloud's D-Bus command handler (shared/DESIGN.md), fed by PushStandIn.
 * A command is {"con":{"id","sid","reqId",...},"fun":"yunos.idc.<function>","par":{...}}; the reply
 * is {"con":{"id":"idc","rspId":<reqId>},"fun","par":{"code":0,"values":[...]}} or a non-zero
 * code. It keeps users (per account: the sign-in stand-in's session id is "<userId>.<random>"),
 * devices, binds, uploaded data, kv, dkv and the biz list.
 * Codes: 3011 no session; 1001 user not registered; 1002 device not registered; 1003 device
 * bound to another user; 1004 unknown function. Add a function with one line in the constructor.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IdcStandIn {

    /** One IDC function: the values it answers, or an IdcError. */
    public interface Function {
        JSONArray call(User caller, JSONObject par) throws Exception;
    }

    public static final class IdcError extends Exception {
        final int code;

        public IdcError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final class User {
        public final long proxyId;
        public final String kp;
        final Map<String, String> kv = new HashMap<String, String>();

        User(long proxyId) {
            this.proxyId = proxyId;
            this.kp = "kp" + proxyId;
        }
    }

    private static final User NOBODY = new User(0);
    /** Account of the command being run: its sid without the account-type prefix and ".<random>". */
    private String session;
    private final Map<String, Function> functions = new HashMap<String, Function>();
    private final Map<String, User> users = new HashMap<String, User>();
    /** cuuid -> device info as registered. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    /** cuuid -> kp of the user it is bound to. */
    private final Map<String, String> binds = new HashMap<String, String>();
    /** cuuid -> its kv (dkv). */
    private final Map<String, Map<String, String>> dkv = new HashMap<String, Map<String, String>>();
    private final List<JSONObject> data = new ArrayList<JSONObject>();
    private final List<JSONObject> biz = new ArrayList<JSONObject>();

    public IdcStandIn() {
        functions.put("core.userRegister", this::userRegister);
        functions.put("core.deviceRegister", this::deviceRegister);
        functions.put("core.deviceBind", this::deviceBind);
        functions.put("core.deviceUnbind", this::deviceUnbind);
        functions.put("core.deviceInfoGet", this::deviceInfoGet);
        functions.put("core.bindInfoGet", this::bindInfoGet);
        functions.put("core.bindDeviceList", this::bindDeviceList);
        functions.put("core.dataUpload", this::dataUpload);
        functions.put("core.dataGet", this::dataGet);
        functions.put("kv.save", (u, par) -> save(registered(u).kv, par));
        functions.put("kv.search", (u, par) -> search(registered(u).kv, par));
        functions.put("kv.delete", this::kvDelete);
        functions.put("dkv.save", (u, par) -> save(deviceKv(u, par), par));
        functions.put("dkv.search", (u, par) -> search(deviceKv(u, par), par));
        functions.put("biz.list", this::bizList);
    }

    /** Adds an entry to the biz list (what the operator publishes, e.g. the offers config). */
    public synchronized void addBiz(String dataType, String value) throws Exception {
        biz.add(new JSONObject().put("dataType", dataType).put("value", value)
                .put("gmtModified", System.currentTimeMillis()));
    }

    /** Each bound device's cuuid -> the account it is bound to. */
    public synchronized Map<String, String> boundAccounts() {
        Map<String, String> owners = new HashMap<String, String>();
        for (Map.Entry<String, User> user : users.entrySet()) {
            for (Map.Entry<String, String> bind : binds.entrySet()) {
                if (bind.getValue().equals(user.getValue().kp)) {
                    owners.put(bind.getKey(), user.getKey());
                }
            }
        }
        return owners;
    }

    /** Runs one command; returns the reply text. */
    public synchronized String handle(JSONObject cmd) throws Exception {
        JSONObject con = cmd.optJSONObject("con");
        String fun = cmd.optString("fun");
        JSONObject par = cmd.optJSONObject("par");
        JSONObject result = new JSONObject();
        try {
            String sid = con == null ? "" : con.optString("sid");
            if (sid.isEmpty()) {
                throw new IdcError(3011, "session expired");
            }
            Function f = functions.get(fun.startsWith("yunos.idc.") ? fun.substring(10) : fun);
            if (f == null) {
                throw new IdcError(1004, "unknown function " + fun);
            }
            session = CloudApiStandIn.account(sid);
            User caller = users.get(session);
            result.put("code", 0).put("values", f.call(caller == null ? NOBODY : caller,
                    par == null ? new JSONObject() : par));
        } catch (IdcError e) {
            result.put("code", e.code).put("msg", e.getMessage());
        }
        return new JSONObject().put("con", new JSONObject().put("id", "idc")
                .put("rspId", con == null ? 0 : con.optInt("reqId")))
                .put("fun", fun).put("par", result).toString();
    }

    private JSONArray userRegister(User caller, JSONObject par) throws Exception {
        User u = users.get(session);
        if (u == null) {
            users.put(session, u = new User(10001 + users.size()));
        }
        return new JSONArray().put(new JSONObject().put("proxyId", String.valueOf(u.proxyId)).put("kp", u.kp));
    }

    private static User registered(User caller) throws IdcError {
        if (caller.proxyId == 0) {
            throw new IdcError(1001, "user not registered");
        }
        return caller;
    }

    private JSONArray deviceRegister(User caller, JSONObject par) throws Exception {
        JSONObject info = new JSONObject(par.getString("deviceInfo"));
        devices.put(info.getString("cuuid"), info);
        return new JSONArray();
    }

    private JSONObject device(String cuuid) throws IdcError {
        JSONObject info = devices.get(cuuid);
        if (info == null) {
            throw new IdcError(1002, "device not registered");
        }
        return info;
    }

    private JSONArray deviceBind(User caller, JSONObject par) throws Exception {
        registered(caller);
        String cuuid = par.getString("cuuid");
        device(cuuid);
        String owner = binds.get(cuuid);
        if (owner != null && !owner.equals(caller.kp)) {
            throw new IdcError(1003, "device bound to another user");
        }
        binds.put(cuuid, caller.kp);
        return new JSONArray();
    }

    private JSONArray deviceUnbind(User caller, JSONObject par) throws Exception {
        String cuuid = par.getString("cuuid");
        if (!registered(caller).kp.equals(binds.get(cuuid))) {
            throw new IdcError(1003, "device not bound to this user");
        }
        binds.remove(cuuid);
        return new JSONArray();
    }

    private JSONArray deviceInfoGet(User caller, JSONObject par) {
        String key = par.optString("searchKey");
        JSONArray values = new JSONArray();
        for (JSONObject info : devices.values()) {
            if (key.equals(info.optString("searchKey")) || key.equals(info.optString("cuuid"))) {
                values.put(info);
            }
        }
        return values;
    }

    private JSONArray bindInfoGet(User caller, JSONObject par) throws Exception {
        String cuuid = par.getString("cuuid");
        String kp = binds.get(cuuid);
        return kp == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("cuuid", cuuid).put("kp", kp));
    }

    /** The devices bound to the caller: [{cuuid, kp, deviceInfo: the info as registered}]. */
    private JSONArray bindDeviceList(User caller, JSONObject par) throws Exception {
        String kp = registered(caller).kp;
        JSONArray values = new JSONArray();
        for (Map.Entry<String, String> bind : binds.entrySet()) {
            if (bind.getValue().equals(kp)) {
                values.put(new JSONObject().put("cuuid", bind.getKey()).put("kp", kp)
                        .put("deviceInfo", device(bind.getKey()).toString()));
            }
        }
        return values;
    }

    private JSONArray dataUpload(User caller, JSONObject par) throws Exception {
        data.add(new JSONObject().put("kp", registered(caller).kp).put("cuuid", par.optString("cuuid"))
                .put("type", par.optString("type")).put("value", par.get("value").toString())
                .put("occurTime", par.optLong("occurTime")));
        return new JSONArray();
    }

    /** The caller's records of cuuid and type in [startTime, endTime] (0 = open), newest first for orderType 1. */
    private JSONArray dataGet(User caller, JSONObject par) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        long start = par.optLong("startTime");
        long end = par.optLong("endTime");
        for (JSONObject d : data) {
            long t = d.getLong("occurTime");
            if (d.getString("kp").equals(registered(caller).kp) && d.getString("cuuid").equals(par.optString("cuuid"))
                    && d.getString("type").equals(par.optString("type")) && t >= start && (end <= 0 || t <= end)) {
                found.add(d);
            }
        }
        if (par.optInt("orderType") == 1) {
            java.util.Collections.reverse(found);
        }
        return page(found, par.optInt("offset"), par.optInt("limit"));
    }

    private static JSONArray page(List<JSONObject> list, int offset, int limit) {
        JSONArray values = new JSONArray();
        for (int i = Math.max(0, offset); i < list.size() && (limit <= 0 || values.length() < limit); i++) {
            values.put(list.get(i));
        }
        return values;
    }

    private static JSONArray save(Map<String, String> kv, JSONObject par) throws Exception {
        JSONArray cells = par.getJSONArray("cells");
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            kv.put(cell.getString("key"), cell.get("value").toString());
        }
        return new JSONArray();
    }

    /** One {key: value} per key found. */
    private static JSONArray search(Map<String, String> kv, JSONObject par) throws Exception {
        JSONArray cells = par.getJSONArray("cells");
        JSONArray values = new JSONArray();
        for (int i = 0; i < cells.length(); i++) {
            String key = cells.getJSONObject(i).getString("key");
            if (kv.containsKey(key)) {
                values.put(new JSONObject().put(key, kv.get(key)));
            }
        }
        return values;
    }

    private JSONArray kvDelete(User caller, JSONObject par) throws Exception {
        JSONArray cells = par.getJSONArray("cells");
        for (int i = 0; i < cells.length(); i++) {
            registered(caller).kv.remove(cells.getJSONObject(i).getString("key"));
        }
        return new JSONArray();
    }

    private Map<String, String> deviceKv(User caller, JSONObject par) throws Exception {
        String cuuid = par.getString("cuuid");
        device(cuuid);
        if (!registered(caller).kp.equals(binds.get(cuuid))) {
            throw new IdcError(1003, "device not bound to this user");
        }
        Map<String, String> kv = dkv.get(cuuid);
        if (kv == null) {
            dkv.put(cuuid, kv = new HashMap<String, String>());
        }
        return kv;
    }

    /** Entries of dataType changed since startGmtModified; pageSize 0 gives all. */
    private JSONArray bizList(User caller, JSONObject par) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject b : biz) {
            if (b.optString("dataType").equals(par.optString("dataType"))
                    && b.optLong("gmtModified") >= par.optLong("startGmtModified")) {
                found.add(b);
            }
        }
        int size = par.optInt("pageSize");
        return page(found, par.optInt("pageIndex") * size, size);
    }
}
