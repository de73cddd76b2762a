/*
 * JUnit tests run under Robolectric. Each one builds a fresh AppHost that drives the app's real
 * screens against CloudStandIn and WatchStandIn. A test moves from screen to screen through
 * host.next() or host.started(), reads toasts and dialogs through Robolectric shadows, and polls
 * with host.await until an asynchronous result arrives. Signed-in state is read straight from the
 * SDK's AccountManager. The version page is shared state, so the test that publishes a newer
 * version puts the old one back in a finally block.
 */
package com.alvenix.fiyta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.activity.AboutActivity;
import com.alvenix.fiyta.activity.AddBankCardActivity;
import com.alvenix.fiyta.activity.AfterRepairingActivity;
import com.alvenix.fiyta.activity.ContactUsActivity;
import com.alvenix.fiyta.activity.FindDeviceActivity;
import com.alvenix.fiyta.activity.GeneralActivity;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.activity.LoginActivity;
import com.alvenix.fiyta.activity.QuestionInfoActivity;
import com.alvenix.fiyta.activity.StartActivity;
import com.alvenix.fiyta.activity.WelcomeActivity;
import com.alvenix.fiyta.bean.ValueData;
import com.yunos.baseservice.cmns_client.utils.ZLibUtils;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.devices.dbus.DBusProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudStandIn;
import standin.cloud.VersionPage;
import standin.watch.WatchStandIn;

/** The app's jobs from its start, as a user meets them: its BaseApplication, the cloud and watch stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Stays null until a test assigns it, which is why stop() checks for null before stopping it.
     */
    private AppHost host;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Asks the SDK for the OpenAccount account, so the result reflects the app's real session and
     * not any screen state.
     */
    private static boolean signedIn() {
        return AccountManager.instance(AccountManager.AccountType.OpenAccount).isLogin();
    }

    @Test
    public void firstRunShowsTheGuideOnceThenSignIn() throws Exception {
        host = new AppHost();
        // On a first run the launcher lands on the welcome guide. After host.guide has walked
        // through it, a second launch skips the guide and goes straight to sign-in.
        Activity welcome = host.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertEquals(LoginActivity.class, host.guide(welcome).getClass());
        assertEquals(LoginActivity.class, host.launch().getClass());
    }

    @Test
    public void signInRefusesAnEmptyAccount() throws Exception {
        host = new AppHost();
        Activity login = host.start(new Intent(host.app, LoginActivity.class));
        // An empty account must fail: the login_fail toast arrives asynchronously, so it is polled
        // rather than read at once.
        host.signIn(login, "");
        host.await(() -> host.toast().equals(login.getString(R.string.login_fail)));
        assertFalse(signedIn());
        // The same screen then accepts a real account and moves on to the device search screen.
        host.signIn(login, "carol");
        assertEquals(FindDeviceActivity.class, host.next().getClass());
        assertTrue(signedIn());
    }

    /**
     * A new user binds the watch and fills the profile; home offers the newer app that the version
     * page names; the next start goes straight home. General: about, feedback to the cloud, sign out.
     */
    @Test
    public void boundUserGoesStraightHomeSeesAboutAndSignsOut() throws Exception {
        host = new AppHost();
        WatchStandIn watch = host.watch("C0:FF:EE:00:08:02");
        Activity login = host.guide(host.launch());
        host.signIn(login, "dave");
        // Published before sign-in so that home's version check sees a newer version. The finally
        // block restores the older version, so later tests see no update.
        VersionPage.publish("1.1", "fiyta_1.1.apk");
        try {
            final Activity home = host.profile(host.bind(host.next()));
            assertEquals(HomeActivity.class, home.getClass());
            host.await(() -> home.findViewById(R.id.appUpdateImageView).getVisibility() == View.VISIBLE);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(home.getString(R.string.is_update_app), ((TextView) offer.findViewById(R.id.tvContent)).getText());
            // Confirming the update dialog starts a viewer intent whose data is the APK's address
            // under the cloud's base URL.
            offer.findViewById(R.id.tvDelete).performClick();
            assertEquals(CloudStandIn.baseUrl() + "/in/app/fiyta_1.1.apk",
                    shadowOf(host.app).getNextStartedActivity().getDataString());
        } finally {
            VersionPage.publish("1.0", "fiyta_1.0.apk");
        }
        host.start(new Intent(host.app, StartActivity.class));
        // Gives StartActivity time to pass its delay. A bound user is then sent straight to
        // HomeActivity without the guide or sign-in.
        host.wait(2000);
        assertEquals(HomeActivity.class.getName(), host.started().getComponent().getClassName());

        Activity general = host.start(new Intent(host.app, GeneralActivity.class));
        general.findViewById(R.id.tvAbout).performClick();
        final Activity about = host.next();
        final ListView rows = about.findViewById(R.id.lvInfo);
        // The about list shows the watch name, model, address, OS version and app version, in that
        // order.
        assertEquals("[FIYTA · 0802, A1001, C0:FF:EE:00:08:02, " + watch.osVersion + ", V1.0]", values(rows).toString());
        // Six taps on the content area reveal extra rows, so the count rises from 5 to 7. Rows 5
        // and 6 hold the watch's cuuid and a value containing the address's hashCode as eight
        // uppercase hex digits, for example 255 as 000000FF.
        for (int tap = 0; tap < 6; tap++) {
            about.findViewById(R.id.contentLL).performClick();
        }
        host.await(() -> rows.getCount() == 7);
        assertEquals(watch.cuuid, values(rows).get(5));
        assertTrue(values(rows).get(6).contains(String.format("%08X", watch.address.hashCode())));

        general.findViewById(R.id.tvFeedback).performClick();
        Activity feedback = host.next();
        SdkFixture.submit(feedback, "The strap is too short");
        // Waits for the feedback screen to finish, then checks that CloudStandIn actually received
        // the text.
        host.await(feedback::isFinishing);
        assertTrue(CloudStandIn.start().feedback.contains("The strap is too short"));

        general.findViewById(R.id.btnLogout).performClick();
        // Signing out needs a confirming tap in the dialog. Once confirmed, the user is returned
        // to sign-in with the session cleared.
        host.confirm();
        assertEquals(LoginActivity.class, host.next().getClass());
        assertFalse(signedIn());
    }

    /**
     * Reads each row's ValueData value through the adapter, not through the drawn child views, so
     * rows that are off screen count too.
     */
    private static List<String> values(ListView rows) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            values.add(((ValueData) rows.getAdapter().getItem(i)).getValue());
        }
        return values;
    }

    /** A second phone signs in as account: its push client registers the user with the cloud. */
    private void secondPhoneSignsIn(String account) throws Exception {
        // A second MQTT client connects to the cloud's broker under its own client id and
        // credentials, standing for another phone.
        MqttClient phone = new MqttClient("tcp://" + CloudStandIn.HOST + ":" + CloudStandIn.MQTT_PORT, "02second-phone",
                new MemoryPersistence());
        MqttConnectOptions login = new MqttConnectOptions();
        login.setUserName("second-phone");
        login.setPassword("key".toCharArray());
        phone.connect(login);
        // Packs a userRegister DBus command for the same account, wraps it in JSON with the app's
        // package name and the schedule-center tag, then zlib-compresses it and publishes it to
        // the server topic at QoS 1 without retaining it.
        String register = DBusProtocol.packDbusCommond("second-phone", "oat_" + account + ".2", "", "", "yunos.idc.core.userRegister",
                new JSONObject(), 0, 1, 0);
        phone.publish("$client/server", ZLibUtils.compress(new JSONObject().put("packageName", host.app.getPackageName())
                .put("tag", "yunos.idc.schedule.center").put("dat", register).toString().getBytes(StandardCharsets.UTF_8)), 1, false);
        phone.disconnect();
        phone.close();
    }

    @Test
    public void signingInOnASecondPhoneSignsTheFirstOutToTheLoginScreen() throws Exception {
        host = new AppHost();
        host.signIn(host.start(new Intent(host.app, LoginActivity.class)), "erin");
        Activity find = host.next();
        // The cloud's reaction to the second registration reaches the first phone and makes it
        // start the login screen.
        secondPhoneSignsIn("erin");
        Intent login = host.started();
        assertTrue(find.isFinishing());
        // The login intent carries isLoginOut true. The session is only dropped once that screen
        // actually starts, which the next two lines check.
        assertTrue(login.getBooleanExtra("isLoginOut", false));
        host.start(login);
        assertFalse(signedIn());
    }

    @Test
    public void afterSalesContactUsAndBankCardForm() throws Exception {
        host = new AppHost();
        ListView questions = host.start(new Intent(host.app, AfterRepairingActivity.class)).findViewById(R.id.lvInfo);
        // Tapping row 1 opens its answer screen with the matching title from the array and the
        // bluetooth_connect text.
        questions.performItemClick(questions.getChildAt(1), 1, 1);
        Activity answer = host.next();
        assertEquals(QuestionInfoActivity.class, answer.getClass());
        String[] titles = answer.getResources().getStringArray(R.array.after_repairing_list);
        assertEquals(titles[1], ((TextView) answer.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(answer.getString(R.string.bluetooth_connect), ((TextView) answer.findViewById(R.id.tvInfo)).getText().toString());

        // The last row is built through getView and clicked directly, because it runs its own
        // click listener instead of the list's item click.
        questions.getAdapter().getView(questions.getCount() - 1, null, questions).performClick();
        Activity contact = host.next();
        assertEquals(ContactUsActivity.class, contact.getClass());
        // Tapping QQ copies the number to the clipboard. Tapping the phone number asks for
        // confirmation first and then starts ACTION_DIAL with a tel: URI.
        contact.findViewById(R.id.tvQQ).performClick();
        assertEquals("100000000", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        contact.findViewById(R.id.tvPhone).performClick();
        host.confirm();
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        Activity card = host.start(new Intent(host.app, AddBankCardActivity.class));
        // Each tap on the same button advances the form by one step, or shows a toast naming the
        // first missing input. With no card picked, it refuses to go on.
        card.findViewById(R.id.sureBtn).performClick();
        assertEquals("请选择卡", host.toast());
        card.findViewById(R.id.addBank_cardName2).performClick();
        card.findViewById(R.id.sureBtn).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.step2Layout).getVisibility());
        ((EditText) card.findViewById(R.id.addBank_cardNum_et)).setText("6222000011112222");
        // A card number without an expiry date stops at step 2 with its own toast.
        card.findViewById(R.id.sureBtn).performClick();
        assertEquals("有效期不能为空", host.toast());
        ((EditText) card.findViewById(R.id.addBank_expiryDate_et)).setText("12/30");
        ((EditText) card.findViewById(R.id.addBank_CVN2_et)).setText("123");
        card.findViewById(R.id.sureBtn).performClick();
        ((EditText) card.findViewById(R.id.addBank_phone_et)).setText("13800000000");
        ((EditText) card.findViewById(R.id.addBank_yzm_et)).setText("123456");
        card.findViewById(R.id.sureBtn).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.step4Layout).getVisibility());
        // On step 4 the same button closes the form.
        card.findViewById(R.id.sureBtn).performClick();
        assertTrue(card.isFinishing());
    }
}
