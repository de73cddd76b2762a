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
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * User feedback: a plain screen with a text field and a send button. Send posts the text to the
 * feedback service (the cloud stand-in at the setting FeedbackAPI.URL, with the app key); the
 * screen closes once the service took it, else it stays with a toast.
 */
public final class FeedbackAPI {
    static final String FEEDBACK_URL = System.getProperty("FeedbackAPI.URL",
            "http://127.0.0.1:" + Integer.getInteger("standin.http.port", 18080) + "/feedback");
    private static String appKey;
    private static Map<String, String> uiInfo = new HashMap<String, String>();

    private FeedbackAPI() {
    }

    /**
     * Only the key is kept and the application is ignored, so no SDK setup runs, whereas the SDK's
     * own call sets up its feedback service with it.
     */
    public static void initAnnoy(Application application, String key) {
        appKey = key;
    }

    /** "pageTitle" titles the feedback screen. */
    public static void setUICustomInfo(Map<String, String> info) {
        // Only the "pageTitle" entry is ever read (for the screen title), so the SDK's other look
        // settings, such as colours, have no effect here.
        uiInfo = info == null ? new HashMap<String, String>() : new HashMap<String, String>(info);
    }

    public static void openFeedbackActivity(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class).putExtra("title", uiInfo.get("pageTitle"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A text box and a send button built in code take the place of the SDK's web-based feedback
     * page.
     */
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
                    final String feedback = text.getText().toString().trim();
                    if (!feedback.isEmpty()) {
                        new Thread("feedback") {
                            @Override
                            public void run() {
                                final boolean sent = post(feedback);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sent) {
                                            finish();
                                        } else {
                                            Toast.makeText(FeedbackActivity.this, "Feedback not sent", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                }
            });
            form.addView(text);
            form.addView(send);
            setContentView(form);
        }
    }

    private static boolean post(String feedback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(FEEDBACK_URL + "?appKey=" + appKey).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(feedback.getBytes("UTF-8"));
                out.close();
                return connection.getResponseCode() == 200;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
