/*
 * Checks how ConfigUtil's requester reports the outcome of posting a body to a URL. It returns a
 * TaskResult whose own code describes the call and whose parsed ServerResponse carries the
 * server's code. CloudStandIn is started before each test, and both tests go through post.
 */
package com.elterix.business.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alvenix.fiyta.consts.Urls;
import com.elterix.business.bean.ServerResponse;
import com.elterix.common.bean.TaskResult;
import com.elterix.data.interaction.RequesterParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigUtilTest {

    @Before
    public void startCloud() throws Exception {
        CloudStandIn.start();
    }

    /**
     * Builds a request of type 3 with the body as its object and the application as context, then
     * runs it through the requester from ConfigUtil's singleton, which parses the reply into
     * ServerResponse.
     */
    private static TaskResult<ServerResponse> post(String url, String body) {
        RequesterParam<String> param = new RequesterParam<String>();
        param.setServerUrl(url);
        param.setRequestType(3);
        param.setRequestObj(body);
        param.setContext(RuntimeEnvironment.getApplication());
        return ConfigUtil.getInstance().instanceRequester().requestData(param, ServerResponse.class);
    }

    @Test
    public void orderSystemErrorCodeReachesCaller() {
        TaskResult<ServerResponse> answer = post(Urls.OUT_TRADE_NO,
                "{\"instance_id\":\"00\",\"txn_amt\":\"100\",\"cplc\":\"AB\",\"pay_type\":\"1\"}");
        // The outer code "0" with an error code inside the body shows that a server-side error
        // arrives as data in a completed call, not as a failed call.
        assertEquals("0", answer.getResult_code());
        assertEquals("400802", answer.getData().getResult_code());
    }

    @Test
    public void unreachableServerIsNetworkFailure() {
        // Nothing is expected to listen on port 1 of the loopback address, so the request fails
        // before any reply and only the outer code is checked.
        TaskResult<ServerResponse> answer = post("http://127.0.0.1:1/ordersystem/card/cardFee", "{}");
        assertEquals(ConfigUtil.CODE_NET_FAIL, answer.getResult_code());
    }
}
