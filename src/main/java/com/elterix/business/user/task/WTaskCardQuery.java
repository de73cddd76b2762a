package com.elterix.business.user.task;

import com.elterix.business.inner.BusinessSe;
import com.elterix.common.exception.SnowballException;

import org.json.JSONException;
import org.json.JSONObject;

/** Input {"instance_id"}; data: that card with its number, validity and balance. */
public class WTaskCardQuery extends WTaskSe {
    @Override
    protected String run(BusinessSe se, TaskParam taskParam) throws SnowballException, JSONException {
        String aid = new JSONObject(taskParam.getInputParam()).getString("instance_id");
        return se.queryCard(aid).toString();
    }
}
