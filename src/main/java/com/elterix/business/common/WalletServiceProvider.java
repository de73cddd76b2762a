package com.elterix.business.common;

import android.content.Context;

import com.elterix.business.user.task.IWalletServiceTask;
import com.elterix.business.user.task.TaskParam;
import com.elterix.business.user.task.WTaskCardListQuery;
import com.elterix.business.user.task.WTaskCardQuery;
import com.elterix.business.user.task.WTaskCardSwitch;
import com.elterix.business.user.task.WTaskCardTransactionQuery;
import com.elterix.business.user.task.WTaskGetCplc;
import com.elterix.business.user.task.WTaskServerScript;
import com.elterix.business.util.ConfigUtil;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.exception.SnowballException;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.JsonUtil;
import com.yunos.baseservice.cmns_client.utils.SystemTools;

/**
 * The wallet calls the app makes. Each runs its task on the calling thread (they block on the
 * watch and the card server) and returns a TaskResult's JSON: result_code "0" on success, else
 * the error's code and message.
 */
public class WalletServiceProvider {
    private static final String TAG = "WalletServiceProvider";
    private final Context context;

    WalletServiceProvider(Context context) {
        this.context = context;
    }

    public String getCplc() {
        return execute(new WTaskGetCplc(), null);
    }

    public String cardListQuery() {
        return execute(new WTaskCardListQuery(), null);
    }

    /** {"instance_id"} */
    public String cardQuery(String param) {
        return execute(new WTaskCardQuery(), param);
    }

    /** {"instance_id"}; data {"transaction_list": [{transaction_time, _amount, _status, _type}]}. */
    public String cardTransactionQuery(String param) {
        return execute(new WTaskCardTransactionQuery(), param);
    }

    /** The instance id that becomes the default card. */
    public String cardSwitch(String instanceId) {
        return execute(new WTaskCardSwitch(), instanceId);
    }

    /** {"instance_id", "category": "loadinstall" or "deleteapp"[, "extra_info"]} */
    public String appletManage(String param) {
        return execute(new WTaskServerScript("applet"), param);
    }

    /** {"instance_id", "category", "token": "sp_id=..&device_id=..&biz_serial_no=<paid order>"} */
    public String issueCard(String param) {
        return execute(new WTaskServerScript("issue"), param);
    }

    /** {"instance_id", "token"} of a paid top-up order. */
    public String cardTopup(String param) {
        return execute(new WTaskServerScript("topup"), param);
    }

    private String execute(IWalletServiceTask task, String param) {
        TaskResult<String> failure = new TaskResult<String>();
        try {
            if (task.isNeedNetWork(context) && !SystemTools.isNetworkAvailable(context)) {
                failure.setResult_code(ConfigUtil.CODE_NET_FAIL);
                failure.setResult_msg("network unavailable");
            } else {
                return task.executeTask(new TaskParam(context, param));
            }
        } catch (SnowballException e) {
            failure.setResult_code(String.valueOf(e.getCode()));
            failure.setResult_msg(e.getMessage());
        } catch (RuntimeException e) {
            LogUtil.log(TAG, "task failed " + e);
            failure.setResult_code("499999");
            failure.setResult_msg(String.valueOf(e.getMessage()));
        }
        return JsonUtil.getInstance().serializeObject(failure);
    }
}
