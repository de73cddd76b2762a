package com.yunos.baseservice.cmns_client.message;

import android.content.Context;

import com.aliyun.mqtt.core.message.PublishMessage;
import com.yunos.baseservice.cmns_client.cache.FileCache;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.baseservice.cmns_client.client.LoginStatus;
import com.yunos.baseservice.cmns_client.sdk.ReceiveMessage;
import com.yunos.baseservice.cmns_client.utils.SystemTools;
import com.yunos.baseservice.cmns_client.utils.ZLibUtils;

import org.json.JSONObject;

/**
 * Handles one message that the push server pushed: the payload is compressed and encrypted with
 * the session's secret key, as the client's own uploads are, and holds
 * {"pro":"CMTP1.0","act":...,"dat":...}. "genDeviceToken" answers carry the device token in dat,
 * which is kept; "forward" messages carry JSON text for the apps, handed to each registered
 * ReceiveMessage.
 */
public class MessageHandler {

    public MessageHandler(PublishMessage message, Context context, String secretKey) {
        byte[] plain = ZLibUtils.decrypt(ZLibUtils.decompress(message.getPayload()), secretKey);
        if (plain == null) {
            SystemTools.DebugLog("undecodable push message on " + message.getTopic());
            return;
        }
        try {
            JSONObject msg = new JSONObject(new String(plain, "UTF-8"));
            String act = msg.optString("act");
            String dat = msg.optString("dat");
            if ("genDeviceToken".equals(act)) {
                LoginStatus.deviceToken = dat;
                new FileCache("devtok.cache", -1L).update(dat);
            } else if ("forward".equals(act) && CmnsService.receive_map != null) {
                for (ReceiveMessage receiver : CmnsService.receive_map.values()) {
                    receiver.onReceiveMessage(dat);
                }
            } else {
                SystemTools.DebugLog("push message not handled: " + act);
            }
        } catch (Exception e) {
            SystemTools.DebugLog("push message error: " + e);
        }
    }
}
