/*
 * Builds MTOP api3 requests that carry shared parameters, sends them through the ApiRequestMgr
 * singleton as an async GET, an async POST or a sync POST, and turns the response's data field
 * into a bean with fastjson. Every send path first calls getCommonApiRequest and then copies the
 * caller's params in as data params. The async paths give a CustomAsyncDataListener to the
 * manager, which reports start, progress, success or failure to the HttpRequstCallback. The sync
 * path gives a MopPostConnector, which returns the parsed bean. When both a bean class and a
 * TypeReference are given, the bean class wins. A static block registers BaseCardDeserializer
 * globally, so BaseCard values are built as the subclass that their cardNo selects.
 */
package com.cyrarex.kakalib.api;

import android.content.Context;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.apirequest.TaoApiRequest;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.cyrarex.kakalib.api.beans.BaseCard;
import com.cyrarex.kakalib.api.beans.CommentCard;
import com.cyrarex.kakalib.api.beans.ExtensionCard;
import com.cyrarex.kakalib.api.beans.PriceCard;
import com.cyrarex.kakalib.api.beans.ProductCard;
import com.cyrarex.kakalib.api.beans.PropertyCard;
import com.cyrarex.kakalib.api.beans.TaoItemCard;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KakaLibMTopParserHelper {
    
    protected static final String TAG = "KakaLibMTopParserHelper";
    /**
     * Base URL with a trailing '?', which a system property can override. GET requests append
     * their query to it, while POST paths pass it to generatePostByte only as a prefix that is
     * stripped off to leave the form body.
     */
    public static final String MTOP_API3BASE = System.getProperty("KakaLibMTopParserHelper.MTOP_API3BASE", "https://api.m.taobao.com/rest/api3.do?");
    /**
     * POST target with no query part, since the POST paths send the parameters in the body
     * instead.
     */
    private static final String mtopApi = System.getProperty("KakaLibMTopParserHelper.mtopApi", "https://api.m.taobao.com/rest/api3.do");

    static {
        // Registering on the global ParserConfig affects every fastjson parse in the process, not
        // just this class. Catching NoClassDefFoundError lets the class still load without
        // fastjson on the classpath, and the listener then hands back the raw data string with a
        // null bean.
        try {
            /* 添加全局的自定义反序列化类 */
            ParserConfig.getGlobalInstance().putDeserializer(BaseCard.class, new BaseCardDeserializer());
        } catch (NoClassDefFoundError e) {
            // do nothing
        }
    }

    /**
     * 异步发送http请求方法
     * @param context
     * @param api 符合mtop的api接口url
     * @param v mtop v值
     * @param params 参数键值对
     * @param requestCallback 回调接口,引为{@link HttpRequstCallback}
     * @param beanClazz 数据模型Bean类
     * @return 返回mtop的api类,可以根据这个类取消请求
     */
    public static <T> ApiID requestMTopApi(Context context, final String api, String v,
            final HashMap<String, String> params,
            final HttpRequstCallback<T> requestCallback, final Class<T> beanClazz) {
        // Passes null headers and a null TypeReference, so beanClazz alone decides how the data is
        // parsed.
        return requestMTopApi(context, api, v, params, null, requestCallback, beanClazz,null);
    }
    
    /**
     * 异步发送http请求方法
     * @param context
     * @param api 符合mtop的api接口url
     * @param v mtop v值
     * @param params 参数键值对
     * @param requestCallback 回调接口,引为{@link HttpRequstCallback}
     * @param typeReference 数据模型类型
     * @return 返回mtop的api类,可以根据这个类取消请求
     */
    public static <T> ApiID requestMTopApi(Context context, final String api, String v,
            final HashMap<String, String> params,
            final HttpRequstCallback<T> requestCallback, final TypeReference<?> typeReference) {
        // A null bean class makes the listener skip to the TypeReference branch when it parses.
        return requestMTopApi(context, api, v, params, null, requestCallback, null,typeReference);
    }
    
    /**
     * 异步发送http请求方法
     * @param context 待发送方法的context
     * @param api 符合mtop的api接口url
     * @param v mtop v值
     * @param params 参数键值对
     * @param headMap 暂时不需要设置 http请求的head,k-v格式的map
     * @param requestCallback 回调接口,引为{@link HttpRequstCallback}
     * @param beanClazz 数据模型Bean类
     */
    public static <T> ApiID requestMTopApi(Context context, final String api, String v,
            final HashMap<String, String> params, final HashMap<String, String> headMap,
            final HttpRequstCallback<T> requestCallback, final Class<T> beanClazz) {
        return requestMTopApi(context, api, v, params, headMap, requestCallback, beanClazz,null);
    }
    
    /**
     * 异步发送http请求方法
     * @param context 待发送方法的context
     * @param api 符合mtop的api接口url
     * @param v mtop v值
     * @param params 参数键值对
     * @param headMap 暂时不需要设置 http请求的head,k-v格式的map
     * @param requestCallback 回调接口,引为{@link HttpRequstCallback}
     * @param beanClazz 数据模型Bean类
     */
    public static <T> ApiID requestMTopApi(Context context, final String api, String v,
            final HashMap<String, String> params, final HashMap<String, String> headMap,
            final HttpRequstCallback<T> requestCallback, final Class<T> beanClazz,final TypeReference<?> typeReference) {
        
        // The api name is kept by the listener only for its error log line.
        AsyncDataListener callback = new CustomAsyncDataListener<T>(api, requestCallback, beanClazz,typeReference);
        
        ApiID currentRequestId = null;

        // --- 1. 准备Request
        TaoApiRequest taoApiRequest = getCommonApiRequest(context, api, v);

        // With null or empty params, only the common parameters from getCommonApiRequest are sent.
        if (params != null && !params.isEmpty()) {
            Set<Map.Entry<String, String>> entryset = params.entrySet();
            for (Map.Entry<String, String> entry : entryset) {
                taoApiRequest.addDataParam(entry.getKey(), entry.getValue());
            }
        }
        
        // --- 2. 发送请求
        String requestUrl = generalRequestUrl(taoApiRequest);
        // Started is signalled before asyncConnect is called, so callers see it even for a request
        // the manager never delivers.
        if (requestCallback != null) {
            requestCallback.onHttpLoadingStarted();
        }
        // The returned ApiID is what a caller uses to cancel this request.
        currentRequestId = ApiRequestMgr.getInstance().asyncConnect(requestUrl, callback);
        
        return currentRequestId;
    }

    /**
     * 异步发送http post请求方法
     * @param <T>
     * @param context 待发送方法的context
     * @param api 符合mtop的api接口url
     * @param v mtop v值
     * @param params 参数键值对
     * @param requestCallback 回调接口,引为{@link HttpRequstCallback}
     * @param beanClazz 数据模型Bean类
     */
    public static <T> ApiID postMTopApi(Context context, final String api, String v, final HashMap<String, String> params,
            final HttpRequstCallback<T> requestCallback, final Class<T> beanClazz) {
      // Passes null headers and a null TypeReference, so parsing is driven by beanClazz.
      return postMTopApi(context, api, v, params,null,requestCallback, beanClazz,null);
    }
    /**
     * 异步发送http post请求方法
     * @param context
     * @param api 符合mtop的api接口url
     * @param v mtop v值
     * @param params 参数键值对
     * @param requestCallback 回调接口,引为{@link HttpRequstCallback}
     * @param beanClazz 数据模型Bean类
     * @return 返回mtop的api类,可以根据这个类取消请求
     */
    public static <T> ApiID postMTopApi(Context context, final String api, String v, final HashMap<String, String> params,
            final HashMap<String, String> headMap,final HttpRequstCallback<T> requestCallback, final Class<T> beanClazz,
            final TypeReference<?> typeReference) {
        
        AsyncDataListener callback = new CustomAsyncDataListener<T>(api, requestCallback, beanClazz,typeReference);
        ApiID currentRequestId = null;

        // --- 1. 准备Request
        TaoApiRequest taoApiRequest = getCommonApiRequest(context, api, v);

        if (params != null && !params.isEmpty()) {
            Set<Map.Entry<String, String>> entryset = params.entrySet();
            for (Map.Entry<String, String> entry : entryset) {
                taoApiRequest.addDataParam(entry.getKey(), entry.getValue());
            }
        }
        
        ApiProperty prop = new ApiProperty();
        
        // The body is the query string that a GET to MTOP_API3BASE would have carried.
        byte[] postData = generatePostByte(taoApiRequest, MTOP_API3BASE);
        // A null or one-byte body is treated as nothing to send: no callback fires and null is
        // returned.
        if(postData != null && postData.length > 1) {
            prop.setPost(true);
            prop.setPostData(postData);
            
            HashMap<String, String> httpHeader = new HashMap<String, String>();
            // The declared charset matches the UTF-8 encoding used in generatePostByte.
            httpHeader.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            
            prop.setConnectionHeader(httpHeader);
            
            if (requestCallback != null) {
                requestCallback.onHttpLoadingStarted();
            }
            KakaLibLog.Logd("_p", "sync req start...");

           // Posts to mtopApi, the URL without '?', because the parameters travel in the POST
           // body.
           currentRequestId = ApiRequestMgr
                    .getInstance().asyncConnect(mtopApi, callback, prop);
        }else {
            currentRequestId = null;
        }
        
        return currentRequestId;
    }

    /**
     * 同步post请求方法
     * @param <T>
     * @param context
     * @param api
     * @param v
     * @param params
     * @param beanClazz
     * @return
     */
    public static <T> T syncPostMTopApi(Context context, final String api, String v, final HashMap<String, String> params, final Class<T> beanClazz){
        return syncPostMTopApi(context, api, v, params, beanClazz,null);
    }
    
    public static <T> T syncPostMTopApi(Context context, final String api, String v, final HashMap<String, String> params, final Class<T> beanClazz,final TypeReference<?> typeReference){
        // Stays null when no body is built or when the connector's parse yields null.
        T result = null;
        // --- 1. 准备Request
        TaoApiRequest taoApiRequest = getCommonApiRequest(context, api, v);

        if (params != null && !params.isEmpty()) {
            Set<Map.Entry<String, String>> entryset = params.entrySet();
            for (Map.Entry<String, String> entry : entryset) {
                taoApiRequest.addDataParam(entry.getKey(), entry.getValue());
            }
        }
        
        ApiProperty prop = new ApiProperty();
        
        byte[] postData = generatePostByte(taoApiRequest, MTOP_API3BASE);
        if(postData != null && postData.length > 1) {
            prop.setPost(true);
            prop.setPostData(postData);
            
            HashMap<String, String> httpHeader = new HashMap<String, String>();
            httpHeader.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            
            prop.setConnectionHeader(httpHeader);
            
            MopPostConnector<T> connectHelper = new MopPostConnector<T>(mtopApi, beanClazz, typeReference);
           // syncConnect blocks the calling thread and hands the response bytes to
           // MopPostConnector.syncPaser. The result is cast to T without a check.
           result=(T) ApiRequestMgr.getInstance().syncConnect(connectHelper, prop);
        }
        
        return result;
    }
    
    private static byte[] generatePostByte(TaoApiRequest taoApiRequest, String defaultUrl){
        String requestUrl = taoApiRequest.generalRequestUrl(defaultUrl);
        // Keeps everything after the first '?', for example "…api3.do?api=x&v=1" becomes
        // "api=x&v=1". If there is no '?', indexOf gives -1, the offset becomes 0, and the whole
        // string is kept.
        String requestUrlParams = requestUrl.substring(requestUrl.indexOf("?")+1);
        byte[] bytes = null;
        try {
            // If encoding throws, bytes stays null, and both POST callers then skip sending.
            bytes = requestUrlParams.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return bytes;
    }

    // ------------------------------------------------------------------------------------------------
    // MTOP-M统一BaseJson结构接口处理
    // ------------------------------------------------------------------------------------------------

    /**
     * 获取带通用参数的TaoApiRequest
     * 
     * @param context
     * @param apiString
     * @return
     */
    public static TaoApiRequest getCommonApiRequest(Context context, String apiString, String v) {
        // Sets timeouts on the shared manager singleton on every request build, so the values
        // apply to all requests it handles.
        ApiRequestMgr.getInstance().setTimeout(5000, 1000, 10000);
        TaoApiRequest taoApiRequest = new TaoApiRequest();
        taoApiRequest.addParams("api" ,apiString);
        taoApiRequest.addParams("v",v);
        // A null context leaves out the imei and imsi parameters but still produces a usable
        // request.
        if (context != null) {
            taoApiRequest.addParams("imei",KaKaLibApiProcesser.getBase64Encrypt(KaKaLibUtils.getIMEI(context)));
            taoApiRequest.addParams("imsi",KaKaLibApiProcesser.getBase64Encrypt(KaKaLibUtils.getIMSI(context)));
        }
        String locationString = KaKaLibApiProcesser.getLoactionGpsString();
        // gps is always sent, falling back to "0,0" when no location string is available.
        if (!TextUtils.isEmpty(locationString)) {
            taoApiRequest.addDataParam("gps", locationString);
        } else {
            taoApiRequest.addDataParam("gps", "0,0");
        }
        return taoApiRequest;
    }

    /**
     * Mtop url拼装
     * 
     * @param taoApiRequest
     * @return
     */
    public static String generalRequestUrl(TaoApiRequest taoApiRequest) {
        return taoApiRequest.generalRequestUrl(MTOP_API3BASE);
    }

    /**
     * Adapts ApiRequestMgr's async results to an HttpRequstCallback. It decodes the response,
     * checks success, parses data into T, and routes every exception to onHttpLoadingFailed.
     */
    private static class CustomAsyncDataListener<T> implements AsyncDataListener {

        private String url;
        private HttpRequstCallback<T> requestCallback;
        private Class<T> beanClazz;
        private TypeReference<?> typeReference;

        public CustomAsyncDataListener(String url, HttpRequstCallback<T> requestCallback, Class<T> beanClazz,TypeReference<?> typeReference) {
            this.url = url;
            this.requestCallback = requestCallback;
            this.beanClazz = beanClazz;
            this.typeReference = typeReference;
        }

        /**
         * Forwards progress unchanged when a callback is present.
         */
        public void onProgress(String tag, int progress, int size) {
            if (requestCallback != null) {
                requestCallback.onProgress(tag, progress, size);
            }
        }

        @Override
        public void onDataArrive(ApiResult arg0) {
            try {
                String responseString = new String(arg0.bytedata, "UTF-8");
                ApiResponse response = new ApiResponse();
                response.parseResult(responseString);
                T resultObj = null;
                String dataStr;
                boolean fastJsonParser = true;
                // A non-success response is turned into an exception that the outer catch reports,
                // with its errCode and errInfo, through onHttpLoadingFailed.
                if(response.success){
                    dataStr = response.data.toString();
                }else{
                    throw new KakaLibMTopRequestException(response.errCode, response.errInfo);
                }
                try {
                    // beanClazz is checked first. If both it and typeReference are null, resultObj
                    // stays null.
                    if (beanClazz != null) {
                        resultObj = JSON.parseObject(dataStr, beanClazz);
                    }else if(typeReference!=null){
                        resultObj=(T) JSON.parseObject(dataStr,typeReference,new Feature[0]);
                    }
                } catch (NoSuchMethodError e) {
                    fastJsonParser = false;
                } catch (NoClassDefFoundError e) {
                    fastJsonParser = false;
                }
                if(requestCallback!=null){
                    // With fastjson available, a null bean is reported as a failure. For example,
                    // data "null" or no bean type at all gives "resultNull".
                    if (resultObj == null && fastJsonParser) {
                        requestCallback.onHttpLoadingFailed(new KakaLibMTopRequestException("error","resultNull"));
                    } else {
                        requestCallback.onHttpLoadingEnded(resultObj, dataStr);
                    }
                }
            } catch (Exception e1) {
                // Also catches the exception thrown for a non-success response, together with
                // decoding errors and fastjson parse errors.
                KakaLibLog.Logd(TAG, url + "apiDataparseError" + e1.getLocalizedMessage());
                if (requestCallback != null) {
                    requestCallback.onHttpLoadingFailed(e1);
                }
            }
        }
    }

    /**
     * BaseCard的自定义反序列化类
     *
     */
    public static class BaseCardDeserializer implements ObjectDeserializer {

        @Override
        public BaseCard deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            // Reads the whole object first, so cardNo can be read before the target class is
            // chosen.
            JSONObject baseCardJObj = parser.parseObject();
            int cardNo = baseCardJObj.getInteger("cardNo");
            BaseCard resultObj;
            // Chooses the subclass by cardNo. For example, {"cardNo":7,…} becomes a PriceCard, as
            // do 4, 8 and 9.
            switch (cardNo) {
                case 11:
                    resultObj = JSON.toJavaObject(baseCardJObj, TaoItemCard.class);
                    break;
                case 41:
                    resultObj = JSON.toJavaObject(baseCardJObj, ExtensionCard.class);
                    break;
                case 1:
                    resultObj = JSON.toJavaObject(baseCardJObj, ProductCard.class);
                    break;
                case 4:
                case 7:
                case 8:
                case 9:
                    resultObj = JSON.toJavaObject(baseCardJObj, PriceCard.class);
                    break;
                case 6:
                    resultObj = JSON.toJavaObject(baseCardJObj, PropertyCard.class);
                    break;
                case 2:
                    resultObj = JSON.toJavaObject(baseCardJObj, CommentCard.class);
                    break;
                // Any unmapped cardNo is built as a plain BaseCard.
                default:
                    resultObj = JSON.toJavaObject(baseCardJObj, BaseCard.class);
                    break;
            }
            return resultObj;
        }

        @Override
        public int getFastMatchToken() {
            // Tells fastjson that this value is expected to begin with '{'.
            return JSONToken.LBRACE;
        }

    }
}
