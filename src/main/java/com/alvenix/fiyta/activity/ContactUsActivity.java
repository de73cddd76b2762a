/*
 * Shows a contact screen with a title, a back arrow and two entries. Tapping the phone entry opens
 * a confirmation popup whose confirm action opens the dialer with a fixed number filled in.
 * Tapping the other entry copies a fixed account number to the clipboard and reports it with a
 * string resource.
 */
package com.alvenix.fiyta.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.PopSureDialog;

/**
 * Description：联系我们
 */
public class ContactUsActivity extends BaseActivity {

    private TextView tvTitle;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initUi();
        initValue();
    }

    private void initUi() {

        tvTitle = ((TextView) findViewById(R.id.tvTitle));
        tvTitle.setText(R.string.contact_us);

        ivBack = ((ImageView) findViewById(R.id.ivBack));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUsActivity.this.finish();
            }
        });

        // The dial intent is started only from the popup's confirm callback, so the user confirms
        // before leaving the app. ACTION_DIAL only fills in the number and does not place the
        // call.
        findViewById(R.id.tvPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopSureDialog popSureDialog = new PopSureDialog();
                popSureDialog.show(ContactUsActivity.this, view, R.string.customer_service_time, R.string.sure);
                popSureDialog.setTitle(R.string.customer_service);
                // The callback method is named delete, but here it is the popup's confirm action.
                popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
                    @Override
                    public void delete() {
                        Uri uri = Uri.parse("tel:400-000-0000");
                        Intent it = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(it);
                    }
                });
            }
        });

        findViewById(R.id.tvQQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copy("100000000");
            }
        });
    }

    private void initValue() {
    }

    /**
     * Public, so any caller can copy an arbitrary string. setText replaces whatever text the
     * clipboard held, then the copy_qq string is shown via T.
     */
    public void copy(String msg) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(msg);
        T.show(getString(R.string.copy_qq));
    }
}
