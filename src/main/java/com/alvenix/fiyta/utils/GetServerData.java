/*
 * Sends one HTTP request through the ConfigUtil requester and turns the reply into a
 * ServerResponse. The class is used as a lazily created singleton that holds a single
 * RequesterParam. buildParam fills that object with URL, headers, body and context, then
 * requestServer sends it and unwraps the TaskResult. On result code "0" requestServer returns the
 * payload; on any other code it returns a new ServerResponse carrying only that code and message.
 */
package com.alvenix.fiyta.utils;

import android.content.Context;

import com.elterix.business.bean.ServerResponse;
import com.elterix.business.util.ConfigUtil;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.exception.SnowballException;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.JsonUtil;
import com.elterix.data.interaction.RequesterParam;

import java.util.Map;

/**
 * 服务器请求的承接类
 */
public class GetServerData {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile GetServerData instance;
    private final String TAG = "elterix_getServer";

    ConfigUtil serverRequest;

    public GetServerData() {
        serverRequest = ConfigUtil.getInstance();
    }

    /**
     * The lock is taken only while no instance exists yet; later calls return the cached object
     * without locking.
     */
    public static GetServerData getInstance() {
        if (instance == null) {
            synchronized (SetBean.class) {
                if (instance == null) {
                    instance = new GetServerData();
                }
            }
        }
        return instance;
    }

    private RequesterParam<String> requesterParam;

    public RequesterParam<String> getRequesterParam() {
        return requesterParam;
    }

    public void setRequesterParam(RequesterParam<String> requesterParam) {
        this.requesterParam = requesterParam;
    }

    /**
     * Uses whatever requesterParam holds at call time, so buildParam (or setRequesterParam) has to
     * run first. Requester failures surface as SnowballException.
     */
    public ServerResponse requestServer() throws SnowballException {
        TaskResult<ServerResponse> taskServer;
        ServerResponse response = null;
        taskServer = serverRequest.instanceRequester().requestData(requesterParam, ServerResponse.class);
        LogUtil.log(TAG, "taskServer is + " + JsonUtil.getInstance().serializeObject(taskServer));
        // "0" is the success code: the payload object from the TaskResult is returned as is.
        if (taskServer.getResult_code().equals("0")) {
            if (taskServer == null) {
                LogUtil.log(TAG, "1111");
            }
            else {
                LogUtil.log(TAG, "2222");
                LogUtil.log(TAG, "taskServer data is + " + JsonUtil.getInstance().serializeObject(taskServer.getData()));
                response = taskServer.getData();
            }
        } else {
            LogUtil.log(TAG, "3333");
            // Other codes yield a fresh response with only code and message, so callers check
            // getResult_code rather than null.
            response = new ServerResponse();
            response.setResult_code(taskServer.getResult_code());
            response.setResult_msg(taskServer.getResult_msg());
            L.d(TAG,"3333" + response.toString());
        }
        return response;
    }


    /**
     * Reuses the existing RequesterParam and overwrites every field it sets, so values from an
     * earlier request do not carry over for these fields. Because the singleton holds one such
     * object, callers on different threads share it between building and sending.
     */
    public void buildParam(String url,Map<String, String> heardmap, String requestPram, Context context) {
        if(requesterParam == null) {
            requesterParam = new RequesterParam<String>();
        }
        requesterParam.setHeaderParam(heardmap);
        requesterParam.setRequestType(3);
        requesterParam.setRequestObj(requestPram);
        requesterParam.setContext(context);
        requesterParam.setServerUrl(url);
                LogUtil.log(TAG, " request header is ==" +JsonUtil.getInstance().serializeObject(requesterParam.getHeaderParam()));

      }
}
