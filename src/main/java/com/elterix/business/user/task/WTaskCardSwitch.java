/*
 * Switches the active card for a wallet task and returns the outcome as a JSON TaskResult;
 * isNeedNetWork asks for network only when the card status cache is empty.
 */
package com.elterix.business.user.task;

import android.content.Context;

import com.elterix.business.inner.BusinessCardSetDefault;
import com.elterix.business.util.CardStatuCacheUtils;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.exception.SnowballException;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.JsonUtil;
import com.elterix.common.util.ValueUtil;

public class WTaskCardSwitch implements IWalletServiceTask {
    private String TAG = " cardSwitch ";

    @Override
    public String executeTask(TaskParam taskParam) throws SnowballException {

        // Empty input fails fast with code 410002, before timing or switching starts.
        if (ValueUtil.isEmpty(taskParam.getInputParam()))
            throw new SnowballException("inputParam参数为空", 410002);

        long startTime = System.currentTimeMillis();
        TaskResult<String> taskResult = new TaskResult<>();
        BusinessCardSetDefault businessCardSetDefault = new BusinessCardSetDefault(0);
        int rel = businessCardSetDefault.switchCard(taskParam.getContext(), taskParam.getInputParam());
        // The switch result becomes the code as text, so 3 gives "3"; a nonzero result leaves
        // result_msg unset.
        taskResult.setResult_code(rel + "");
        // 0 means the switch succeeded
        if (rel == 0) {
            taskResult.setResult_msg("success");
        }

        String result = JsonUtil.getInstance().serializeObject(taskResult);

        // The elapsed time covers both the switch and the serialization.
        LogUtil.log(TAG, TAG + " _call_api_response=  result =" + result + " costtime:" + (System.currentTimeMillis() - startTime) + " ms ");

        return result;
    }

    @Override
    public boolean isNeedNetWork(Context context) throws SnowballException {
        // True only when no cached card status string exists for this context.
        return ValueUtil.isEmpty(CardStatuCacheUtils.getInstance().getCardCacheByString(context));
    }
}
