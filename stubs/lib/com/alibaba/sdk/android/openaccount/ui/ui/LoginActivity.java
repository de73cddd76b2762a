/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount.ui.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.session.SessionStore;
import com.alibaba.sdk.android.session.model.Session;

/**
 * The sign-in screen: one account field and a button. A non-empty account signs in as that user
 * id; an empty one fails, and so does leaving the screen. Screens derived from it outside the SDK
 * add their own views (see onCreate).
 */
public class LoginActivity extends Activity {
    public static final int ERROR_EMPTY_ACCOUNT = 10002;
    public static final int ERROR_CANCELED = 10003;

    /** Told the outcome of the sign-in that the screen was opened for. */
    public interface Result {
        void onSignedIn(Session session);

        void onFailed(int code, String msg);
    }

    private static SessionStore pendingStore;
    private static Result pendingResult;

    public static synchronized void open(Activity from, Class<? extends LoginActivity> screen,
                                         SessionStore store, Result result) {
        pendingStore = store;
        pendingResult = result;
        from.startActivity(new Intent(from, screen));
    }

    private static synchronized Result take() {
        Result result = pendingResult;
        pendingResult = null;
        return result;
    }

    private EditText account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        account = new EditText(this);
        account.setHint("Account");
        account.setSingleLine(true);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        form.addView(account);
        form.addView(signIn);
        // A screen derived from this one elsewhere brings its own views: the layout named after
        // its class in snake case (AuthCodeLoginActivity: auth_code_login_activity), under the form.
        if (getClass().getPackage() != LoginActivity.class.getPackage()) {
            String name = getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.US);
            int extra = getResources().getIdentifier(name, "layout", getPackageName());
            if (extra != 0) {
                form.addView(getLayoutInflater().inflate(extra, form, false));
            }
        }
        setContentView(form);
    }

    void submit() {
        String userId = account.getText().toString().trim();
        Result result = take();
        finish();
        if (result == null) {
            return;
        }
        if (userId.isEmpty()) {
            result.onFailed(ERROR_EMPTY_ACCOUNT, "account is empty");
        } else {
            result.onSignedIn(pendingStore.signIn(userId));
        }
    }

    @Override
    public void onBackPressed() {
        Result result = take();
        super.onBackPressed();
        if (result != null) {
            result.onFailed(ERROR_CANCELED, "sign-in canceled");
        }
    }
}
