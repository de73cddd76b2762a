/*
 * Syncs life cards from the cloud to a watch through CardManager.syncCardToDevice and checks the
 * first result code of each sync. Cards are posted over HTTP to the cloud server's /lifecard/cards
 * under a kp, and WatchStandIn records what reaches the watch. A single test runs in order through
 * a full sync, a changed card sent alone, a page size of 1 with a locally inserted card, a watch
 * that never answers, and a signed-out user. Each step builds on the sync state the previous steps
 * left.
 */
package com.yunos.cloudkit.lifecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.lifecard.api.CardManager;
import com.yunos.cloudkit.lifecard.inter.LifeCardInter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** Life cards from the cloud to the watch (category 19), and the results callers branch on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardManagerTest {
    private static final String MAC = "C0:FF:EE:00:11:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * sync() clears this list and returns only its first entry, so any code reported after that
     * one is ignored.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<Integer>();
    private final OnResultCallback result = new OnResultCallback() {
        public void onResult(int code) {
            results.add(code);
        }
    };

    private static void publish(String kp, String cardId, long modified) throws Exception {
        // The expiry is 86400000 ms (one day) after now, so the card is still valid when synced;
        // gmtModify is what tells a later change from an earlier one.
        JSONObject card = new JSONObject().put("cardId", cardId).put("serviceId", CardManager.LOGISTICS_CARD)
                .put("title", "parcel " + cardId).put("gmtModify", modified)
                .put("gmtExpire", System.currentTimeMillis() + 86400000L);
        HttpURLConnection http = (HttpURLConnection) new URL(CloudStandIn.baseUrl() + "/lifecard/cards").openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(new JSONObject().put("kp", kp).put("card", card).toString().getBytes("UTF-8"));
        out.close();
        // A 200 response confirms the server took the card before the next sync runs.
        assertEquals(200, http.getResponseCode());
    }

    private int sync() throws Exception {
        results.clear();
        // A new mutable list holding only the logistics service id is passed on each call.
        CardManager.instance().syncCardToDevice(new ArrayList<String>(Arrays.asList(CardManager.LOGISTICS_CARD)), result);
        // Waits through SdkFixture until a code arrives, then returns the first one.
        SdkFixture.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void cloudCardsReachTheWatchAndAreMarkedSynced() throws Exception {
        SdkFixture.signedIn(app, "cara");
        publish("kp-cara", "card-1", 1000);
        publish("kp-cara", "card-2", 2000);
        WatchStandIn watch = WatchStandIn.install(MAC);
        DeviceConnection conn = SdkFixture.connect(MAC);
        CardManager.instance().registerDevice(conn);

        assertEquals(0, sync());
        assertEquals("[card-1, card-2]", watch.cards.keySet().toString());
        assertEquals("parcel card-2", watch.cards.get("card-2").getString("title"));
        // After a successful sync, queryvalid() returns null.
        assertNull(LifeCardInter.queryvalid());

        // A card changed later comes alone (S_MODIFY after the last sync).
        publish("kp-cara", "card-2", 3000);
        watch.cards.clear();
        assertEquals(0, sync());
        assertEquals("[card-2]", watch.cards.keySet().toString());

        // A card still unsynced here goes along with a cloud page, and paging counts only the
        // cloud's cards: a full page asks for the next one.
        CloudCardDataCenter.instance().setCount(1);
        LifeCardInter.insert(new JSONArray().put(new JSONObject().put("cardId", "card-0")
                .put("serviceId", CardManager.LOGISTICS_CARD).put("gmtExpire", System.currentTimeMillis() + 86400000L)));
        publish("kp-cara", "card-3", 3500);
        watch.cards.clear();
        assertEquals(OnResultCallback.SUCCESS_PARTLY, sync());
        assertEquals(0, sync());
        assertEquals("[card-0, card-3]", watch.cards.keySet().toString());
        CloudCardDataCenter.instance().setCount(20);

        // A watch that does not answer times out.
        publish("kp-cara", "card-3", 4000);
        // A category-19 handler that returns null leaves the watch silent. The loop then advances
        // the main looper by DEFAULT_TIMEOUT seconds per round, for at most 10 seconds of real
        // time, so the timeout fires without waiting it out.
        watch.on(19, c -> null);
        results.clear();
        CardManager.instance().syncCardToDevice(new ArrayList<String>(Arrays.asList(CardManager.LOGISTICS_CARD)), result);
        for (long end = System.currentTimeMillis() + 10000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SendDataCallback.DEFAULT_TIMEOUT));
            Thread.sleep(20);
        }
        // Exactly one code must arrive, and it must be FAIL_TIMEOUT.
        assertEquals("[" + ResponseCode.FAIL_TIMEOUT + "]", results.toString());

        SdkFixture.signOut(app);
        // After sign-out, the sync's first code is -25.
        assertEquals(-25, sync());
        conn.disconnectFromDevice();
    }
}
