/*
 * Runs the group, device-state, strategy, notice, user-info and sync calls over RPC against the
 * cloud. Every call takes the same Answers object, which turns each outcome into one text line in
 * a blocking queue. next waits for the oldest line and takes it, so answers are read in the order
 * the calls were made. Users are switched by calling signedIn again, and forgetInit runs after
 * each test.
 */
package com.yunos.cloudkit.cloud;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.api.callback.AddStrategyCallback;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.cloud.api.DeviceState;
import com.yunos.cloudkit.cloud.api.StrategyManager;
import com.yunos.cloudkit.group.api.GetGroupMembersCallback;
import com.yunos.cloudkit.group.api.GroupManager;
import com.yunos.cloudkit.group.api.GroupMember;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cloud.api managers and groups through the RPC path to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks, possibly from other threads, and drained by next one answer at a
     * time.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    /** Every callback shape, each answer as text: "ok <data>", "fail <code>", "result <code>". */
    private final class Answers extends CallCloudCallback implements OnResultCallback, AddStrategyCallback, GetGroupMembersCallback {
        public void onSuccess(String data) {
            answers.add("ok " + data);
        }

        public void onSuccess(long id) {
            answers.add("ok " + id);
        }

        public void onSuccess(List<GroupMember> members) {
            StringBuilder text = new StringBuilder("ok");
            for (GroupMember m : members) {
                text.append(' ').append(m.mCardName).append(m.mIsManager ? "*" : "").append(m.mIsCurrentUser ? "!" : "");
            }
            answers.add(text.toString());
        }

        public void onFail(int code) {
            answers.add("fail " + code);
        }

        public void onResult(int code) {
            answers.add("result " + code);
        }
    }

    private final Answers cb = new Answers();

    /**
     * Waits with the looper-idling await so callbacks posted to the main thread run; take then
     * returns at once.
     */
    private String next() throws Exception {
        SdkFixture.await(() -> !answers.isEmpty());
        return answers.take();
    }

    @After
    public void forgetInit() throws Exception {
        SdkFixture.forgetInit();
    }

    @Test
    public void groupOfADeviceWithAdminAndJoinRequest() throws Exception {
        SdkFixture.signedIn(app, "ann");
        GroupManager group = GroupManager.newInstance("cu-group");
        group.createGroup("home", "family", "Ann", "1390000", "", cb);
        assertEquals("result 0", next());
        group.addGroupMember("1391111", "Grandpa", cb);
        assertEquals("result 0", next());
        group.getGroupMembers(cb);
        // Ann created the group, so she is the manager and, being signed in, the current user.
        assertEquals("ok Ann*! Grandpa", next());

        SdkFixture.signedIn(app, "bob");
        group.requestAddMember(new JSONObject().put("cardName", "Bob"), cb);
        // Drops the "ok " prefix and reads requestId from the first element of the returned JSON
        // array.
        long request = new JSONArray(next().substring(3)).getJSONObject(0).getLong("requestId");
        group.deleteGroupMember(1, cb);
        assertEquals("result -42", next()); // only the manager may

        SdkFixture.signedIn(app, "ann");
        group.responseAddRequest(request, 1, cb);
        // The answer is discarded; what matters is that Bob then appears as a member, marked
        // current because Bob is signed in.
        next();
        SdkFixture.signedIn(app, "bob");
        group.getGroupMembers(cb);
        assertEquals("ok Ann* Grandpa Bob!", next());
    }

    @Test
    public void deviceStateAndStrategies() throws Exception {
        SdkFixture.signedIn(app, "cy");
        DeviceState.setDeviceState("cu-state", Collections.singletonMap("mode", "quiet"), cb);
        assertEquals("result 0", next());
        DeviceState.getDeviceState("cu-state", "mode", cb);
        assertEquals("ok quiet", next());
        DeviceState.getDeviceStateForKey("volume", cb);
        assertEquals("fail -4", next());

        // A strategy with one condition (temperature, compare type 1, value 30), an empty time
        // condition and one action, "fan".
        StrategyManager.StrategyParams hot = new StrategyManager.StrategyParams();
        hot.cuuid = "cu-state";
        hot.name = "fan on when hot";
        hot.conditions = new StrategyManager.StrategyConditions();
        hot.conditions.cells = new ArrayList<StrategyManager.StrategyConditionCell>();
        StrategyManager.StrategyConditionCell cell = new StrategyManager.StrategyConditionCell();
        cell.conditionKey = "temperature";
        cell.compareType = 1;
        cell.params = new JSONObject().put("value", 30);
        hot.conditions.cells.add(cell);
        hot.conditions.time = new StrategyManager.StrategyConditionTime();
        StrategyManager.OneAction fan = new StrategyManager.OneAction();
        fan.actionKey = "fan";
        fan.content = "{}";
        hot.actions.add(fan);
        StrategyManager.newStrategy(hot, cb);
        // newStrategy answers through onSuccess(long), so the line is "ok" followed by the new id.
        int id = Integer.parseInt(next().substring(3));
        StrategyManager.getStrategyList(new StrategyManager.GetStrategyParams("cu-state", 0, 10), cb);
        assertEquals(id, new JSONArray(next().substring(3)).getJSONObject(0).getInt("id"));
        // A reading of 35 is expected to satisfy the condition (result 0) and 20 not to (result
        // -10000); after removal the same judge fails with -42.
        StrategyManager.StrategyConditionJudge(id, "cu-state", "{\"temperature\":35}", cb);
        assertEquals("result 0", next());
        StrategyManager.StrategyConditionJudge(id, "cu-state", "{\"temperature\":20}", cb);
        assertEquals("result -10000", next());
        StrategyManager.removeStrategy(id, "cu-state", cb);
        assertEquals("result 0", next());
        StrategyManager.StrategyConditionJudge(id, "cu-state", "{\"temperature\":35}", cb);
        assertEquals("result -42", next());
    }

    @Test
    public void noticesUserInfoCheckCodesAndDataWash() throws Exception {
        SdkFixture.signedIn(app, "ida");
        // CloudManager is used only after the full init; forgetInit undoes it after the test.
        SdkFixture.initialized(app);
        CloudManager cloud = CloudManager.instance();
        cloud.pushNotice("cu-wash", "door", 1003016, new JSONObject().put("open", true), 1, 2, cb);
        assertEquals("result 0", next());
        cloud.getNoticeList("cu-wash", 1003016, 10, cb);
        assertEquals("door", new JSONArray(next().substring(3)).getJSONObject(0).getString("noticeName"));
        cloud.saveUserInfo("1390000", cb);
        assertEquals("result 0", next());
        com.yunos.cloudkit.cloud.api.DeviceSimCardManager.instance().checkVerificationCode("1390000", "wrong", cb);
        assertEquals("fail -42", next());

        DeviceState.setDeviceState("cu-wash", Collections.singletonMap("mode", "quiet"), cb);
        // Answers discarded; the check is that after clearAllDataByCuuid the earlier mode can no
        // longer be read, giving fail -1.
        next();
        cloud.clearAllDataByCuuid("cu-wash", cb);
        next();
        DeviceState.getDeviceState("cu-wash", "mode", cb);
        assertEquals("fail -1", next());
    }

    @Test
    public void withoutSignInCallsFail() throws Exception {
        // Signing in and then out leaves no open session, so the group call is refused; clearing
        // the active account then makes the sync fail with -25.
        SdkFixture.signedIn(app, "dee");
        SdkFixture.signOut(app);
        GroupManager.newInstance("cu-none").getGroupMembers(cb);
        assertEquals("fail -41", next()); // the cloud keeps refusing the session
        SharedPreferencesUtil.setActiveAccount("");
        CloudManager.instance().syncDatatoCloud("{}", "steps", "cu-none", 0L, cb);
        assertEquals("fail -25", next());
    }
}
