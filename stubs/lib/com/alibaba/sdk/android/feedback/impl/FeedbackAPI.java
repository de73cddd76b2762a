/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * User feedback: a plain screen with a text field and a send button. What is sent is kept on the
 * phone (SharedPreferences "alibabasdk_feedback"); the feedback service itself is not rebuilt.
 */
public final class FeedbackAPI {
    private static String appKey;
    private static Map<String, String> uiInfo = new HashMap<String, String>();

    private FeedbackAPI() {
    }

    public static void initAnnoy(Application application, String key) {
        appKey = key;
    }

    /** "pageTitle" titles the feedback screen. */
    public static void setUICustomInfo(Map<String, String> info) {
        uiInfo = info == null ? new HashMap<String, String>() : new HashMap<String, String>(info);
    }

    public static void openFeedbackActivity(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class).putExtra("title", uiInfo.get("pageTitle"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class FeedbackActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(getIntent().getStringExtra("title"));
            LinearLayout form = new LinearLayout(this);
            form.setOrientation(LinearLayout.VERTICAL);
            final EditText text = new EditText(this);
            text.setHint("Feedback");
            Button send = new Button(this);
            send.setText("Send");
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String feedback = text.getText().toString().trim();
                    if (!feedback.isEmpty()) {
                        getSharedPreferences("alibabasdk_feedback", MODE_PRIVATE).edit()
                                .putString(appKey + "." + System.currentTimeMillis(), feedback).apply();
                        finish();
                    }
                }
            });
            form.addView(text);
            form.addView(send);
            setContentView(form);
        }
    }
}
