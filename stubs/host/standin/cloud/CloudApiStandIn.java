/*
 * Stand-in for the IDC handler's functions behind the SDK's cloud.api managers (shared/DESIGN.md),
 * reached through RpcStandIn ("yunos-iot-idc-handler"). The caller is the account of the request's
 * sessionId (the sign-in stand-in's session ids read "<account>.<random>", after any "IDC_OPENACOUNT_TAG_",
 * "oat_" or "sid_" prefix). State: one group per device cuuid (members with user ids, phone,
 * attr, one manager) and its join requests; strategies per cuuid; device properties; SMS check
 * codes and SIM queries. Answers are the values array, or IdcError codes: 2001 group exists,
 * 2002 no group, 2003 not the group's manager, 2004 no such member or request, 2101 no such
 * strategy, 2201 wrong check code.
 * Results the SDK waits for as cloud pushes reach the asking client (PushStandIn: the request's
 * account and appPackage) after the call, from what the device reported: idc.sms.getDevicePhone
 * pushes idc.sms.pushPhone with the SIM number of its SIM queries; idc.sms.querysendcontent pushes
 * result.device.mobilePackage with the device's property named by the query's type;
 * yunos.idc.position.device.get pushes result.position.get with its properties lat and lng.
 * A strategy's condition judge: executable when the strategy exists, is not off (state 0), and
 * each condition cell holds for the judged params: params[conditionKey] compared with the cell's
 * params "value" by compareType 0 equal, 1 greater, 2 less.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudApiStandIn {

    private static final class Member {
        final int userId;
        String account;
        String phone;
        JSONObject attr;

        Member(int userId, String account, String phone, JSONObject attr) {
            this.userId = userId;
            this.account = account;
            this.phone = phone;
            this.attr = attr == null ? new JSONObject() : attr;
        }
    }

    private static final class Group {
        final JSONObject info;
        final List<Member> members = new ArrayList<Member>();
        final Map<Long, JSONObject> requests = new LinkedHashMap<Long, JSONObject>();
        int manager;

        Group(JSONObject info) {
            this.info = info;
        }
    }

    private final Map<String, Integer> userIds = new HashMap<String, Integer>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Map<Integer, JSONObject> strategies = new LinkedHashMap<Integer, JSONObject>();
    /** Properties by cuuid, then key. */
    private final Map<String, Map<String, String>> properties = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> checkCodes = new HashMap<String, String>();
    /** Phone numbers by cuuid, as the device reported them with its SIM queries. */
    private final Map<String, String> phones = new HashMap<String, String>();
    private final Map<String, List<JSONObject>> simQueries = new HashMap<String, List<JSONObject>>();
    private int nextId = 1;
    private final PushStandIn push;

    CloudApiStandIn(PushStandIn push) {
        this.push = push;
    }

    static String account(String sessionId) {
        String s = sessionId.replaceFirst("^(IDC_OPENACOUNT_TAG_|oat_|sid_)", "");
        return s.contains(".") ? s.substring(0, s.lastIndexOf('.')) : s;
    }

    private int userId(String account) {
        Integer id = userIds.get(account);
        if (id == null) {
            userIds.put(account, id = nextId++);
        }
        return id;
    }

    /** The values for function, null when it is none of these. */
    synchronized JSONArray call(String function, JSONObject par, String session) throws Exception {
        String account = account(session);
        String cuuid = par.optString("cuuid");
        JSONArray values = new JSONArray();
        if (function.startsWith("idc.group.") || function.startsWith("idc.request.")) {
            return group(function, par, account, cuuid);
        }
        if (function.startsWith("yunos.idc.strategy.")) {
            return strategy(function.substring("yunos.idc.strategy.".length()), par, cuuid);
        }
        switch (function) {
            case "idc.property.propertySave":
                Map<String, String> own = properties.get(cuuid);
                if (own == null) {
                    properties.put(cuuid, own = new LinkedHashMap<String, String>());
                }
                JSONArray list = par.getJSONArray("properties");
                for (int i = 0; i < list.length(); i++) {
                    own.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i).optString("value"));
                }
                return values;
            case "idc.property.propertySearch":
            case "idc.property.propertyDeviceSearch":
                for (Map.Entry<String, Map<String, String>> device : properties.entrySet()) {
                    String value = device.getValue().get(par.getString("key"));
                    if (value != null && (function.endsWith("DeviceSearch") || device.getKey().equals(cuuid))) {
                        values.put(new JSONObject().put("cuuid", device.getKey()).put("value", value));
                    }
                }
                return values;
            case "idc.sms.getCheckCode":
                String code = String.format("%06d", (int) (Math.random() * 1000000));
                checkCodes.put(par.getString("phone"), code);
                return values.put(new JSONObject().put("phone", par.getString("phone")).put("sent", true));
            case "idc.sms.validateCheckCode":
                if (!par.optString("checkCode").equals(checkCodes.get(par.optString("phone")))) {
                    throw new IdcStandIn.IdcError(2201, "wrong check code");
                }
                checkCodes.remove(par.optString("phone"));
                return values.put(new JSONObject().put("phone", par.getString("phone")).put("valid", true));
            case "idc.sms.querysendcontent":
                List<JSONObject> queries = simQueries.get(cuuid);
                if (queries == null) {
                    simQueries.put(cuuid, queries = new ArrayList<JSONObject>());
                }
                queries.add(par);
                phones.put(cuuid, par.optString("phonenum"));
                reported(account, par, "result.device.mobilePackage", par.optString("type"));
                return values;
            case "idc.sms.getDevicePhone":
                if (phones.containsKey(cuuid)) {
                    pushed(account, par, new JSONObject().put("cmd", "idc.sms.pushPhone").put("phone", phones.get(cuuid)));
                }
                return phones.containsKey(cuuid) ? values.put(new JSONObject().put("phone", phones.get(cuuid))) : values;
            case "yunos.idc.position.device.get":
                reported(account, par, "result.position.get", "lat", "lng");
                return values;
            case "idc.data.washByCuuid":
                properties.remove(cuuid);
                groups.remove(cuuid);
                for (Iterator<JSONObject> it = strategies.values().iterator(); it.hasNext(); ) {
                    if (cuuid.equals(it.next().optString("cuuid"))) {
                        it.remove();
                    }
                }
                return values;
            default:
                return null;
        }
    }

    /** Pushes cmd with the device's reported properties of keys to the asking client; nothing when it reported none. */
    private void reported(String account, JSONObject par, String cmd, String... keys) throws Exception {
        Map<String, String> own = properties.get(par.optString("cuuid"));
        JSONObject result = new JSONObject().put("cmd", cmd);
        for (String key : keys) {
            if (own != null && own.containsKey(key)) {
                result.put(key, own.get(key));
            }
        }
        if (result.length() > 1) {
            pushed(account, par, result);
        }
    }

    private void pushed(String account, JSONObject par, JSONObject result) throws Exception {
        push.forward(account, par.optString("appPackage"), "_idcserver", push.notice(par.optString("cuuid"), result));
    }

    private JSONArray group(String function, JSONObject par, String account, String cuuid) throws Exception {
        JSONArray values = new JSONArray();
        Group group = groups.get(cuuid);
        if (function.equals("idc.group.add")) {
            if (group != null) {
                throw new IdcStandIn.IdcError(2001, "group exists");
            }
            groups.put(cuuid, group = new Group(new JSONObject().put("cuuid", cuuid).put("name", par.optString("name"))
                    .put("description", par.optString("description")).put("groupType", par.optString("groupType"))));
            JSONObject attr = par.optJSONObject("attr");
            group.manager = userId(account);
            group.members.add(new Member(group.manager, account, attr == null ? "" : attr.optString("phoneNumber"), attr));
            return values;
        }
        if (function.equals("idc.group.groupList")) {
            for (Group g : groups.values()) {
                if (find(g, userId(account)) != null) {
                    values.put(g.info);
                }
            }
            return values;
        }
        if (group == null) {
            throw new IdcStandIn.IdcError(2002, "no group for " + cuuid);
        }
        int me = userId(account);
        if (function.equals("idc.request.add")) {
            long id = nextId++;
            group.requests.put(id, new JSONObject().put("requestId", id).put("account", account).put("attr", par.opt("attr")));
            return values.put(new JSONObject().put("requestId", id));
        }
        if (function.equals("idc.group.userExit")) {
            group.members.remove(member(group, me));
            return values;
        }
        if (function.equals("idc.group.userList")) {
            member(group, me);
            for (Member m : group.members) {
                values.put(new JSONObject().put("userId", m.userId).put("isManager", m.userId == group.manager)
                        .put("isCurrentUser", m.userId == me).put("phoneNumber", m.phone).put("attr", m.attr.toString()));
            }
            return values;
        }
        if (function.equals("idc.group.userEdit") && par.optInt("userId") == me) {
            member(group, me).attr = par.getJSONObject("attr");
            return values;
        }
        if (me != group.manager) {
            throw new IdcStandIn.IdcError(2003, "not the group's manager");
        }
        switch (function) {
            case "idc.group.adminAdduser":
                group.members.add(new Member(nextId++, null, par.optString("phone"), par.optJSONObject("attr")));
                return values;
            case "idc.group.userDelete":
                group.members.remove(member(group, par.getInt("userId")));
                return values;
            case "idc.group.userEdit":
                member(group, par.getInt("userId")).attr = par.getJSONObject("attr");
                return values;
            case "idc.group.adminChange":
                group.manager = member(group, par.getInt("userId")).userId;
                return values;
            case "idc.request.edit":
                JSONObject request = group.requests.remove(par.getLong("requestId"));
                if (request == null) {
                    throw new IdcStandIn.IdcError(2004, "no such request");
                }
                if (par.optInt("requestState") == 1) {
                    String who = request.getString("account");
                    JSONObject attr = request.optJSONObject("attr");
                    group.members.add(new Member(userId(who), who, attr == null ? "" : attr.optString("phoneNumber"), attr));
                }
                return values;
            default:
                return null;
        }
    }

    private static Member find(Group group, int userId) {
        for (Member m : group.members) {
            if (m.userId == userId) {
                return m;
            }
        }
        return null;
    }

    private static Member member(Group group, int userId) throws IdcStandIn.IdcError {
        Member m = find(group, userId);
        if (m == null) {
            throw new IdcStandIn.IdcError(2004, "no member " + userId);
        }
        return m;
    }

    private JSONArray strategy(String op, JSONObject par, String cuuid) throws Exception {
        JSONArray values = new JSONArray();
        JSONObject found = par.has("id") || par.has("strategyId")
                ? strategies.get(par.has("id") ? par.getInt("id") : par.getInt("strategyId")) : null;
        if ((op.equals("edit") || op.equals("condition.judger") || (op.equals("delete") && par.has("id"))) && found == null) {
            throw new IdcStandIn.IdcError(2101, "no such strategy");
        }
        switch (op) {
            case "add":
                int id = nextId++;
                strategies.put(id, new JSONObject(par.toString()).put("id", id));
                return values.put(new JSONObject().put("id", id));
            case "edit":
                for (Iterator<String> keys = par.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    found.put(key, par.get(key));
                }
                return values;
            case "delete":
                for (Iterator<JSONObject> it = strategies.values().iterator(); it.hasNext(); ) {
                    JSONObject s = it.next();
                    if (s == found || (found == null && cuuid.equals(s.optString("cuuid")))) {
                        it.remove();
                    }
                }
                return values;
            case "search":
                List<JSONObject> hits = new ArrayList<JSONObject>();
                for (JSONObject s : strategies.values()) {
                    if (cuuid.equals(s.optString("cuuid")) && (par.optInt("typeCode") == 0 || par.optInt("typeCode") == s.optInt("typeCode"))
                            && (par.optString("strategyKey").isEmpty() || par.optString("strategyKey").equals(s.optString("strategyKey")))) {
                        hits.add(s);
                    }
                }
                int limit = par.optInt("limit") > 0 ? par.optInt("limit") : hits.size();
                for (int i = par.optInt("offset"); i < hits.size() && i < par.optInt("offset") + limit; i++) {
                    values.put(hits.get(i));
                }
                return values;
            case "condition.judger":
                return values.put(new JSONObject().put("isExecutable", judge(found, new JSONObject(par.optString("params", "{}")))));
            default:
                return null;
        }
    }

    private static boolean judge(JSONObject strategy, JSONObject params) throws Exception {
        if (strategy.optInt("strategyState") == 0) {
            return false;
        }
        JSONObject conditions = strategy.optJSONObject("strategyConditions");
        JSONArray cells = conditions == null ? null : conditions.optJSONArray("cells");
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            String key = cell.getString("conditionKey");
            if (!params.has(key)) {
                return false;
            }
            Object want = cell.getJSONObject("params").opt("value");
            int cmp = want instanceof Number
                    ? Double.compare(params.getDouble(key), ((Number) want).doubleValue())
                    : params.getString(key).compareTo(String.valueOf(want));
            int type = cell.optInt("compareType");
            if ((type == 0 && cmp != 0) || (type == 1 && cmp <= 0) || (type == 2 && cmp >= 0)) {
                return false;
            }
        }
        return true;
    }
}
