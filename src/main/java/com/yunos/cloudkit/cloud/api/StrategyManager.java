/*
 * Exposes cloud-side strategy operations as static methods, each forwarding its arguments
 * unchanged to StrategyManagerImpl, which does the actual work and reports through the given
 * callback. The nested classes are plain public-field holders that callers fill in and pass to
 * these methods; they have no behaviour of their own beyond constructor defaults.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.impl.StrategyManagerImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class StrategyManager {

    public static void newStrategy(StrategyParams params, AddStrategyCallback listener) {
        StrategyManagerImpl.newStrategy(params, listener);
    }

    public static void updateStrategy(int strategyId, StrategyParams params, OnResultCallback listener){
        StrategyManagerImpl.updateStrategy(strategyId, params, listener);
    }

    public static void removeStrategy(int strategyId, String cuuid, OnResultCallback listener){
        StrategyManagerImpl.removeStrategy(strategyId, cuuid, listener);
    }

    public static void updateStrategyState(int strategyId, String cuuid, int state, OnResultCallback cb) {
        StrategyManagerImpl.updateStrategyState(strategyId, cuuid, state, cb);
    }

    /**
     * Passes the condition parameters as a raw string, not as a structured object, and the result
     * arrives as a single code through OnResultCallback.
     */
    public static void StrategyConditionJudge(int strategyId, String cuuid, String params, OnResultCallback cb) {
        StrategyManagerImpl.StrategyConditionJudge(strategyId, cuuid, params, cb);
    }

    public static void getStrategyList(GetStrategyParams param, CallCloudCallback listener){
        StrategyManagerImpl.getStrategyList(param, listener);
    }

    /**
     * get params from the StrategyParams
     *
     * @param params
     */
    public static JSONObject makeParams(StrategyParams params) {
        // The JSON layout of a strategy is decided entirely by StrategyManagerImpl; this only
        // exposes it so callers can inspect or reuse the same payload.
        return StrategyManagerImpl.makeParams(params);
    }

    public static class StrategyParams {
        public int typeCode;
        public String strategyKey;
        public int strategyType;
        public String cuuid;
        public String name;
        public int strategySeq;
        public int strategyState;
        public long span;
        public int isMutex;
        public StrategyConditions conditions;
        public ArrayList<OneAction> actions;

        /**
         * Starts with an empty actions list so callers can add actions without a null check, and
         * sets strategyState to 2 unless the caller overwrites it; conditions stays null until
         * assigned.
         */
        public StrategyParams() {
            this.actions = new ArrayList<OneAction>();
            this.strategyState = 2;
        }
    }

    public static class StrategyConditions {
        public int repeat;
        public ArrayList<StrategyConditionCell> cells;
        public StrategyConditionTime time;
    }

    public static class StrategyConditionCell {
        public int compareType;
        public String conditionKey;
        public JSONObject params;
    }

    public static class StrategyConditionTime {
        public String start;
        public String end;
        public String weeks;
        public String date;
    }

    public static class OneAction {
        public String actionKey;
        public String content;

        public int receiverScope;

    }

    public static class GetStrategyParams {
        public String cuuid;
        public int typeCode;
        public int offset;
        public int limit;
        public int orderType;
        public String strategyKey;

        /**
         * Only cuuid, offset and limit are set here; typeCode and orderType stay 0 and strategyKey
         * stays null unless the caller assigns them before the query.
         */
        public GetStrategyParams(String cuuid, int offset, int limit) {
            this.cuuid = cuuid;
            this.offset = offset;
            this.limit = limit;
        }
    }
}
