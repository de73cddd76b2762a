package com.elterix.business.user.task;

import android.content.Context;

import com.elterix.business.inner.BusinessSe;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.exception.SnowballException;
import com.elterix.common.util.JsonUtil;

import org.json.JSONException;

/**
 * A task that reads or writes the secure element: its data, as JSON text, goes into a TaskResult
 * with result_code "0"; failures throw with their code.
 */
public abstract class WTaskSe implements IWalletServiceTask {

    protected abstract String run(BusinessSe se, TaskParam taskParam) throws SnowballException, JSONException;

    @Override
    public String executeTask(TaskParam taskParam) throws SnowballException {
        TaskResult<String> taskResult = new TaskResult<String>();
        try {
            taskResult.setData(run(new BusinessSe(taskParam.getContext()), taskParam));
        } catch (JSONException e) {
            throw new SnowballException("bad json " + e.getMessage(), 410002);
        }
        taskResult.setResult_code("0");
        taskResult.setResult_msg("success");
        return JsonUtil.getInstance().serializeObject(taskResult);
    }

    @Override
    public boolean isNeedNetWork(Context context) throws SnowballException {
        return false;
    }
}
