/*
 * Builds JSON request bodies for creating, editing, deleting, searching and condition-checking
 * strategies, and sends each one through the CloudDataCenter singleton's PushMessageToIdc under a
 * named cloud method. Every public method either rejects its input early through the caller's
 * callback or wraps that callback in an anonymous CallCloudCallback, which turns the cloud's
 * string response into a result code, an id or a pass-through string. makeParams and
 * makeSeachParams add the current session id from AccountManagerImpl and return null on a
 * JSONException. The class is stateless: all members are static.
 */
package com.yunos.cloudkit.cloud.impl;

import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.api.StrategyManager;
import com.yunos.cloudkit.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyManagerImpl {

    /**
     * Creates a strategy and reports the new id. A null body from makeParams fails at once with
     * FAIL_PARAM. Otherwise the response is parsed as a JSON array and the "id" of its first
     * element goes to onSuccess. A cloud failure code is passed on unchanged.
     */
    public static void newStrategy(StrategyManager.StrategyParams params, final AddStrategyCallback callback) {
        JSONObject jsonobj = makeParams(params);
        if (jsonobj == null) {
            callback.onFail(ResponseCode.FAIL_PARAM);
            return;
        }

        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.add", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                try {
                    JSONArray result = new JSONArray(data);
                    // An empty array carries no created record, so it is reported as -1, the same
                    // code used for a parse error.
                    if (result == null || result.length() <= 0) {
                        callback.onFail(-1);
                        return;
                    } else {
                        // Only the first element is read; any others are ignored.
                        JSONObject jsonobj = result.getJSONObject(0);
                        callback.onSuccess(jsonobj.getInt("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail(-1);
                }
            }

            public void onFail(int responseCode) {
                callback.onFail(responseCode);
            }
        });
    }

    /**
     * Sends the full create body plus "id" to the edit method. The response body is not read, so
     * any cloud success maps to SUCCESS.
     */
    public static void updateStrategy(int strategyId, StrategyManager.StrategyParams params, final OnResultCallback callback) {
        JSONObject jsonobj = makeParams(params);
        if (jsonobj == null) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        try {
            // The edit method picks the record by "id", which is the same key updateStrategyState
            // sends.
            jsonobj.put("id", strategyId);
        } catch (JSONException e) {
        }
        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.edit", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                callback.onResult(ResponseCode.SUCCESS);
            }

            public void onFail(int responseCode) {
                callback.onResult(responseCode);
            }
        });
    }

    /**
     * Maps StrategyParams onto the request layout: top-level identity fields, a
     * "strategyConditions" object (cells, repeat, time), an "actions" array and scalar settings.
     * Any JSONException during the build discards the partial object and returns null, which
     * newStrategy and updateStrategy report as FAIL_PARAM.
     */
    public static JSONObject makeParams(StrategyManager.StrategyParams params) {
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject();
            String sessionId = AccountManagerImpl.instance().getSessionId();
            jsonobj.put("sessionId", sessionId).put("cuuid", params.cuuid);
            jsonobj.put("strategyName", params.name);
            JSONArray cells = new JSONArray();
            // Each condition cell becomes an object with conditionKey, params and compareType,
            // kept in list order.
            for (StrategyManager.StrategyConditionCell cell : params.conditions.cells) {
                JSONObject cellJsonObject = new JSONObject();
                cellJsonObject.put("conditionKey", cell.conditionKey).put("params", cell.params).put("compareType", cell.compareType);
                cells.put(cellJsonObject);
            }
            JSONObject timeObj = new JSONObject().put("start", params.conditions.time.start)
                    .put("end", params.conditions.time.end);
            // The time object carries either "weeks" or "dates", never both. For example, an empty
            // date sends the weeks value; a non-empty date sends it as "dates" and leaves weeks
            // out.
            if (StringUtils.isEmpty(params.conditions.time.date)) {
                timeObj.put("weeks", params.conditions.time.weeks);
            } else {
                timeObj.put("dates", params.conditions.time.date);
            }
            JSONObject conditionJsonObject = new JSONObject().put("cells", cells).put("repeat", params.conditions.repeat).put("time", timeObj);
            jsonobj.put("strategyConditions", conditionJsonObject);
            JSONArray actions = new JSONArray();
            for (StrategyManager.OneAction one_action : params.actions) {
                JSONObject actionJsonObject = new JSONObject();
                // Each action body repeats the top-level cuuid, uses actionKey as the title and
                // sets a fixed receiverType of 2. content is parsed as JSON object text, so a
                // malformed string throws here and makes the whole method return null.
                actionJsonObject.put("strategyActionKey", one_action.actionKey).put(
                        "strategyActionBody",
                        new JSONObject().put("cuuid", params.cuuid).put("title", one_action.actionKey).put("receiverScope", one_action.receiverScope)
                                .put("receiverType", 2).put("content", new JSONObject(one_action.content)));
                actions.put(actionJsonObject);
            }
            jsonobj.put("actions", actions);
            // The remaining scalar settings are copied as they are.
            jsonobj.put("strategyType", params.strategyType);
            jsonobj.put("span", params.span);
            jsonobj.put("typeCode", params.typeCode).put("strategyKey",
                    params.strategyKey);
            jsonobj.put("strategyState", params.strategyState);
            jsonobj.put("strategySeq", params.strategySeq);
            jsonobj.put("isMutex", params.isMutex);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonobj = null;
        }
        return jsonobj;
    }

    /**
     * 删除策略
     * @param strategyId
     * @param cuuid
     * @param callback
     */
    public static void removeStrategy(int strategyId, String cuuid, final OnResultCallback callback) {
        // Deletes one strategy, identified by id and cuuid, and sends no session id.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("id", strategyId);
            jsonobj.put("cuuid", cuuid);
        } catch (JSONException e) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        // The response body is ignored; any cloud success becomes SUCCESS.
        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.delete", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                callback.onResult(ResponseCode.SUCCESS);
            }

            public void onFail(int responseCode) {
                callback.onResult(responseCode);
            }
        });
    }

    /**
     * 更新策略状态
     * @param strategyId
     * @param cuuid
     * @param state
     * @param callback
     */
    public static void updateStrategyState(int strategyId, String cuuid, int state, final OnResultCallback callback) {
        // Sends only id, state and cuuid to the same edit method that updateStrategy uses, so this
        // changes the state without rebuilding the whole strategy.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("id", strategyId).put("strategyState", state);
            jsonobj.put("cuuid", cuuid);
        } catch (JSONException e) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.edit", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                callback.onResult(ResponseCode.SUCCESS);
            }

            public void onFail(int responseCode) {
                callback.onResult(responseCode);
            }
        });
    }

    /**
     * 获取策略列表
     * @param searchParams
     * @param callback
     */
    public static void getStrategyList(StrategyManager.GetStrategyParams searchParams, final CallCloudCallback callback) {
        // The search body is passed straight on. On success the raw response string goes to the
        // caller unparsed, and the caller does its own decoding.
        JSONObject jsonobj = makeSeachParams(searchParams);
        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.search", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                callback.onSuccess(data);
            }

            public void onFail(int responseCode) {
                callback.onFail(responseCode);
            }
        });
    }

    /**
     * 远程策略条件联动判断
     * @param strategyId
     * @param cuuid
     * @param params
     * @param callback
     */
    public static void StrategyConditionJudge(int strategyId, String cuuid, String params, final OnResultCallback callback) {
        // An empty cuuid is rejected before any request is built.
        if (StringUtils.isEmpty(cuuid)) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }

        JSONObject jsonobj = new JSONObject();
        try {
            // params is sent as a plain string value and is not parsed into JSON.
            jsonobj.put("strategyId", strategyId).put("params", params).put("cuuid", cuuid);
        } catch (JSONException e) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.condition.judger", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    // Starts as false, so an empty response array gives FAIL_OTHER, just as a
                    // false flag does.
                    boolean isExecutable = false;// 默认不可执行
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                        // A missing "isExecutable" key makes getBoolean throw, which is caught
                        // below and reported as FAIL_OTHER.
                        isExecutable = jsonObj.getBoolean("isExecutable");
                    }
                    if (isExecutable) {
                        callback.onResult(ResponseCode.SUCCESS);
                    } else {
                        callback.onResult(ResponseCode.FAIL_OTHER);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(ResponseCode.FAIL_OTHER);
                }
            }

            public void onFail(int responseCode) {
                callback.onResult(responseCode);
            }
        });
    }

    /**
     * Uses the same delete method as removeStrategy but sends only cuuid, without an "id", after
     * rejecting an empty cuuid.
     */
    public static void deleteAllStrategies(String cuuid, final OnResultCallback callback) {
        if (StringUtils.isEmpty(cuuid)) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("cuuid", cuuid);
        } catch (JSONException e) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        // Results map the same way as in removeStrategy: SUCCESS on any cloud success, and the
        // cloud code on failure.
        CloudDataCenter.instance().PushMessageToIdc("yunos.idc.strategy.delete", jsonobj, new CallCloudCallback() {
            public void onSuccess(String data) {
                callback.onResult(ResponseCode.SUCCESS);
            }

            public void onFail(int responseCode) {
                callback.onResult(responseCode);
            }
        });
    }

    /**
     * Builds the search body from the session id, the filters and ordering (cuuid, typeCode,
     * strategyKey, orderType) and the paging values offset and limit. It returns null if a put
     * throws.
     */
    private static JSONObject makeSeachParams(StrategyManager.GetStrategyParams params) {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("sessionId", AccountManagerImpl.instance().getSessionId());
            result.put("cuuid", params.cuuid);
            result.put("typeCode", params.typeCode);
            result.put("orderType", params.orderType);
            result.put("strategyKey", params.strategyKey);
            result.put("offset", params.offset);
            result.put("limit", params.limit);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }
}
