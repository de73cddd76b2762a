package com.cyrarex.kakalib.views;

import android.support.v4.app.DialogFragment;
import android.taobao.imagebinder.ImageBinder;
import android.view.View;

/** Base of the library's dialogs. */
public class KaDialogFragment extends DialogFragment {

    /** A tap on a dialog that takes taps closes it. */
    public void onClick(View v) {
        dismiss();
    }

    /** Dialogs that show pictures fetch them through the binder. */
    public void setImageBinder(ImageBinder imageBinder) {
    }
}
