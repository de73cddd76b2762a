package com.elterix.data.interaction;

import android.content.Context;

import java.util.Map;

/**
 * One request to a server: its URL, headers, the body (requestObj) and how it is sent
 * (requestType: 3 POST JSON, the kind callers set and ConfigUtil sends).
 */
public class RequesterParam<T> {
    private Map<String, String> headerParam;
    private int requestType;
    private T requestObj;
    private Context context;
    private String serverUrl;

    public Map<String, String> getHeaderParam() {
        return headerParam;
    }

    public void setHeaderParam(Map<String, String> headerParam) {
        this.headerParam = headerParam;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public T getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(T requestObj) {
        this.requestObj = requestObj;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
