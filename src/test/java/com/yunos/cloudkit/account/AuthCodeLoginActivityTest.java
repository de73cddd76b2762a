/*
 * Checks that the Taobao sign-in offered on AuthCodeLoginActivity ends with the account signed in.
 * A sign-in followed by a sign-out leaves the SDK and session stores set up but no session open.
 * The button click starts the sign-in form; the form is built from that intent and submitted,
 * after which AccountManager must report the user.
 */
package com.yunos.cloudkit.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.account.api.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The code sign-in screen offers the Taobao sign-in, which signs the account in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthCodeLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void taobaoLinkSignsIn() throws Exception {
        SdkFixture.signedIn(app, "gus");
        SdkFixture.signOut(app);
        AccountManager.setInstanceType(AccountManager.AccountType.TaobaoAccount);
        AuthCodeLoginActivity screen = Robolectric.buildActivity(AuthCodeLoginActivity.class).setup().get();
        screen.findViewById(R.id.taobao_login).performClick();
        final Intent[] started = new Intent[1];
        // The form may start after the click returns, so the shadow is polled until an intent
        // appears, which is kept in the array for the next line.
        SdkFixture.await(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        SdkFixture.submit(form, "gus");
        // Checked right after submit with no wait, so the sign-in has to complete during the
        // click.
        assertTrue(AccountManager.instance().isLogin());
        assertEquals("gus", AccountManager.instance().getUserId());
    }
}
