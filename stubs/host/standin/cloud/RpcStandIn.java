/*
 * Stand-in for the Alibaba RPC gateway's targets that the SDK calls (shared/DESIGN.md), on
 * POST /rpc with {"target","version","params"} (what the Alibaba SDK stand-in's RpcService sends):
 * - "yunos-uuid-addandact": issues a uuid per hardware id ({"status":0,"uuid"}; 17 when that
 *   hardware id already has one).
 * - "yunos-iot-idc-handler" (and "-sandbox"): params {"context":{"function","params"},"system"};
 *   answers {"code":0,"values":[...]}, a non-zero code, or the session error text
 *   "account.get_account_by_sessionid" when the request has no session. The cloud.api managers'
 *   functions are CloudApiStandIn's. A notice (idc.notice.push, push2Device) is kept for
 *   idc.notice.messageList and pushed (PushStandIn) to the account the cuuid is bound to (its
 *   clients of receiverAppPackage, for push2Device).
 * - "yunos-iot-lifecard-get": the life cards (LifeCardStandIn).
 */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RpcStandIn {

    private final Map<String, String> uuids = new HashMap<String, String>();
    /** Notices per receiver cuuid. */
    private final Map<String, List<JSONObject>> notices = new HashMap<String, List<JSONObject>>();
    /** User info per session. */
    private final Map<String, JSONObject> userInfo = new HashMap<String, JSONObject>();
    private final CloudApiStandIn api;
    private final LifeCardStandIn cards = new LifeCardStandIn();
    private final PushStandIn push;
    private final IdcStandIn idc;

    private RpcStandIn(PushStandIn push, IdcStandIn idc) {
        this.push = push;
        this.idc = idc;
        api = new CloudApiStandIn(push);
    }

    public static void register(CloudStandIn cloud, PushStandIn push) {
        final RpcStandIn rpc = new RpcStandIn(push, cloud.idc);
        rpc.cards.register(cloud);
        cloud.route("/rpc", exchange -> {
            String reply;
            try {
                reply = rpc.handle(new JSONObject(new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                CloudStandIn.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            CloudStandIn.replyJson(exchange, reply);
        });
    }

    synchronized String handle(JSONObject request) throws Exception {
        String target = request.getString("target");
        JSONObject params = request.getJSONObject("params");
        if (target.equals("yunos-uuid-addandact")) {
            return addAndAct(new JSONObject(params.getString("requestJson")));
        }
        if (target.equals("yunos-iot-idc-handler") || target.equals("yunos-iot-idc-handler-sandbox")) {
            JSONObject context = params.getJSONObject("context");
            return idc(context.getString("function"), context.getJSONObject("params"));
        }
        if (target.equals(LifeCardStandIn.TARGET)) {
            return cards.query(params.getJSONObject("query"));
        }
        return new JSONObject().put("code", 1004).put("msg", "unknown target " + target).toString();
    }

    private String addAndAct(JSONObject req) throws Exception {
        String hardwareId = req.optString("hardwareId");
        if (hardwareId.isEmpty()) {
            return new JSONObject().put("status", 1).put("message", "hardwareId missing").toString();
        }
        String uuid = uuids.get(hardwareId);
        int status = uuid == null ? 0 : 17;
        if (uuid == null) {
            uuids.put(hardwareId, uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return new JSONObject().put("status", status).put("uuid", uuid).toString();
    }

    private String idc(String function, JSONObject par) throws Exception {
        String session = par.optString("sessionId");
        if (session.isEmpty() || session.equals("null") || session.endsWith("_null")) {
            return new JSONObject().put("code", 3011)
                    .put("msg", "account.get_account_by_sessionid: no session").toString();
        }
        JSONArray values = new JSONArray();
        switch (function) {
            case "idc.user.save":
                userInfo.put(session, par);
                break;
            case "idc.notice.push":
            case "idc.notice.push2Device":
                String cuuid = par.has("receiverCuuid") ? par.optString("receiverCuuid") : par.optString("cuuid");
                List<JSONObject> list = notices.get(cuuid);
                if (list == null) {
                    notices.put(cuuid, list = new ArrayList<JSONObject>());
                }
                JSONObject pushed = push.notice(cuuid, par.opt("content"));
                list.add(new JSONObject(par.toString()).put("noticeId", pushed.get("noticeId"))
                        .put("occurTime", pushed.get("occurTime")));
                push.forward(idc.boundAccounts().get(cuuid),
                        function.endsWith("2Device") ? par.optString("receiverAppPackage") : null, "_idcserver", pushed);
                break;
            case "idc.notice.messageList":
                List<JSONObject> found = notices.get(par.optString("cuuid"));
                for (JSONObject notice : found == null ? new ArrayList<JSONObject>() : found) {
                    values.put(notice);
                }
                break;
            default:
                try {
                    values = api.call(function, par, session);
                } catch (IdcStandIn.IdcError e) {
                    return new JSONObject().put("code", e.code).put("msg", e.getMessage()).toString();
                }
                if (values == null) {
                    return new JSONObject().put("code", 1004).put("msg", "unknown function " + function).toString();
                }
        }
        return new JSONObject().put("code", 0).put("values", values).toString();
    }
}
