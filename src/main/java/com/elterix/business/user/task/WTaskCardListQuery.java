package com.elterix.business.user.task;

import com.elterix.business.inner.BusinessSe;
import com.elterix.business.util.CardStatuCacheUtils;
import com.elterix.common.exception.SnowballException;

import org.json.JSONException;
import org.json.JSONObject;

/** data: {"card_list": the SE's applets}; the list is also cached for tasks that need only it. */
public class WTaskCardListQuery extends WTaskSe {
    @Override
    protected String run(BusinessSe se, TaskParam taskParam) throws SnowballException, JSONException {
        String data = new JSONObject().put("card_list", se.listCards()).toString();
        CardStatuCacheUtils.getInstance().setCardCache(taskParam.getContext(), data);
        return data;
    }
}
