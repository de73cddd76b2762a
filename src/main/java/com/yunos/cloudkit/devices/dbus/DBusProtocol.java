package com.yunos.cloudkit.devices.dbus;

import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packs a D-Bus command for the IDC cloud: {"con":{...},"fun":method,"par":params}. "con" names
 * the sender (id = the phone's uuid, sid = its session), the target (dst, pkg), the privilege,
 * the request id (reqId = seq) and, for a response, the request answered (rspId). A reply comes
 * back in the same shape with con.rspId set to this command's reqId.
 */
public class DBusProtocol {
    private static final String TAG = "DBusProtocol";

    /** Returns the command text, or null when it cannot be packed. */
    public static String packDbusCommond(String uuid, String token, String destId, String destPackage,
            String method, JSONObject params, int privilege, int seq, int rspId) {
        try {
            JSONObject con = new JSONObject();
            con.put("id", uuid == null ? "" : uuid);
            con.put("sid", token == null ? "" : token);
            con.put("dst", destId == null ? "" : destId);
            con.put("pkg", destPackage == null ? "" : destPackage);
            con.put("pri", privilege);
            con.put("reqId", seq);
            con.put("rspId", rspId);
            JSONObject cmd = new JSONObject();
            cmd.put("con", con);
            cmd.put("fun", method);
            cmd.put("par", params == null ? new JSONObject() : params);
            return cmd.toString();
        } catch (JSONException e) {
            CKLOG.Error(TAG, "packDbusCommond: " + e);
            return null;
        }
    }
}
