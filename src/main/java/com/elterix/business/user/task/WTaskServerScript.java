package com.elterix.business.user.task;

import android.content.Context;

import com.elterix.apdu.bean.Content;
import com.elterix.business.bean.ServerResponse;
import com.elterix.business.inner.BusinessSe;
import com.elterix.business.util.ConfigUtil;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.exception.SnowballException;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.JsonUtil;
import com.elterix.common.util.ValueUtil;
import com.elterix.data.interaction.RequesterParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task whose commands come from the card server: the caller's input plus the SE's CPLC goes to
 * ConfigUtil.URL/cardissuer/{operation} ("applet" install or delete, "issue", "topup"), and the
 * script in the answer runs on the SE, and for a paid order (token) its outcome goes to
 * /cardissuer/result. The server's or the SE's error code reaches the caller.
 */
public class WTaskServerScript extends WTaskSe {
    private final String operation;

    public WTaskServerScript(String operation) {
        this.operation = operation;
    }

    @Override
    protected String run(BusinessSe se, TaskParam taskParam) throws SnowballException, JSONException {
        if (ValueUtil.isEmpty(taskParam.getInputParam())) {
            throw new SnowballException("inputParam参数为空", 410002);
        }
        JSONObject request = new JSONObject(taskParam.getInputParam());
        request.put("cplc", se.readCplc());
        ServerResponse response = post(operation, request);
        if (!"0".equals(response.getResult_code())) {
            throw new SnowballException(response.getResult_msg(), code(response.getResult_code()));
        }
        Content done;
        try {
            done = se.run(JsonUtil.getInstance().deSerializeString(response.getData(), Content.class));
        } catch (SnowballException e) {
            report(request, e.getCode());
            throw e;
        }
        report(request, 0);
        return new JSONObject().put("instance_id", request.optString("instance_id"))
                .put("channel_status", done.getChannel_status()).toString();
    }

    /** Tells the card server how the script of a paid order ended, so a failed write stays refundable. */
    private static void report(JSONObject request, int code) throws JSONException {
        if (request.has("token")) {
            try {
                post("result", new JSONObject().put("token", request.getString("token"))
                        .put("result_code", String.valueOf(code)));
            } catch (SnowballException e) {
                LogUtil.log("WTaskServerScript", "result not reported: " + e.getMessage());
            }
        }
    }

    private static ServerResponse post(String path, JSONObject body) throws SnowballException {
        RequesterParam<String> param = new RequesterParam<String>();
        param.setServerUrl(ConfigUtil.URL + "/cardissuer/" + path);
        param.setRequestType(3);
        param.setRequestObj(body.toString());
        TaskResult<ServerResponse> answer = ConfigUtil.getInstance().instanceRequester()
                .requestData(param, ServerResponse.class);
        if (!"0".equals(answer.getResult_code())) {
            throw new SnowballException(answer.getResult_msg(), code(answer.getResult_code()));
        }
        return answer.getData();
    }

    private static int code(String resultCode) {
        try {
            return Integer.parseInt(resultCode);
        } catch (NumberFormatException e) {
            return 499999;
        }
    }

    @Override
    public boolean isNeedNetWork(Context context) throws SnowballException {
        return true;
    }
}
