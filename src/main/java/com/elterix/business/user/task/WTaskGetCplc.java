/*
 * Reads the secure element's CPLC and returns it wrapped under "cplc"; the input is never read, so
 * it may be empty.
 */
package com.elterix.business.user.task;

import com.elterix.business.inner.BusinessSe;
import com.elterix.common.exception.SnowballException;

import org.json.JSONException;
import org.json.JSONObject;

/** data: {"cplc": the SE's CPLC in hex}. */
public class WTaskGetCplc extends WTaskSe {
    @Override
    protected String run(BusinessSe se, TaskParam taskParam) throws SnowballException, JSONException {
        return new JSONObject().put("cplc", se.readCplc()).toString();
    }
}
