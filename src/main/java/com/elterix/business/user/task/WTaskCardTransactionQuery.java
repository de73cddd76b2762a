/*
 * Reads one card's transaction list from the secure element and wraps it under "transaction_list"
 * for WTaskSe's TaskResult.
 */
package com.elterix.business.user.task;

import com.elterix.business.inner.BusinessSe;
import com.elterix.common.exception.SnowballException;

import org.json.JSONException;
import org.json.JSONObject;

/** Input {"instance_id"}; data: {"transaction_list": the card's top-ups and payments, newest first}. */
public class WTaskCardTransactionQuery extends WTaskSe {
    @Override
    protected String run(BusinessSe se, TaskParam taskParam) throws SnowballException, JSONException {
        // A missing instance_id or unparsable input throws JSONException, which WTaskSe reports as
        // code 410002.
        String aid = new JSONObject(taskParam.getInputParam()).getString("instance_id");
        return new JSONObject().put("transaction_list", se.readTransactions(aid)).toString();
    }
}
