package com.alvenix.fiyta.views;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The watch firmware update's progress: a dialog with a title, a message and a horizontal bar.
 */
public class OTAProgressDialog extends ProgressDialog {
    public OTAProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }
}
