/*
 * Parses the byte response of a synchronous MTOP POST into T for ApiRequestMgr.syncConnect, which
 * reads its target from getApiUrl and passes the body to syncPaser. Parsing follows the same rules
 * as the helper's async listener.
 */
package com.cyrarex.kakalib.api;

import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ConnectorHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

public class MopPostConnector<T> implements ConnectorHelper {
    String apiUrl;
    Class<T> beanClazz;
    TypeReference<?> typeReference;

    public MopPostConnector(String url, Class<T> beanClazz, TypeReference<?> typeReference) {
        this.apiUrl = url;
        this.beanClazz = beanClazz;
        this.typeReference = typeReference;
    }

    @Override
    public String getApiUrl() {
        return this.apiUrl;
    }

    @Override
    public T syncPaser(byte[] data) {
        T result = null;
        try {
            if(data != null) {
                String responseString = new String(data, "UTF-8");
                ApiResponse response = new ApiResponse();
                response.parseResult(responseString);
                String dataStr;
                if (response.success) {
                    dataStr = response.data.toString();
                } else {
                    throw new KakaLibMTopRequestException(response.errCode, response.errInfo);
                }
                if (beanClazz != null) {
                    result = JSON.parseObject(dataStr, beanClazz);
                } else if (typeReference != null) {
                    result = (T) JSON.parseObject(dataStr, typeReference, new Feature[0]);
                }
                
            }
        } catch (Exception e1) {}
        return result;
    }

}
