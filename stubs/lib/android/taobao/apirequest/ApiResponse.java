/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The gateway's answer: {"success":true,"data":{...}} or
 * {"success":false,"errCode":"...","errInfo":"..."}.
 */
public class ApiResponse {
    public boolean success;
    public Object data;
    public String errCode;
    public String errInfo;

    public void parseResult(String json) {
        JSONObject answer = JSON.parseObject(json);
        success = answer.getBooleanValue("success");
        data = answer.get("data");
        errCode = answer.getString("errCode");
        errInfo = answer.getString("errInfo");
    }
}
