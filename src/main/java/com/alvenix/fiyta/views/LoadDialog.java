/*
 * Builds non-cancelable loading dialogs with the CustomDialog style: one with a title and message,
 * and one from a layout without text. The message view of the first kind is kept in a static
 * field, so setContent can change its text later while that dialog is shown.
 */
package com.alvenix.fiyta.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenix.fiyta.R;

public class LoadDialog {
	/**
	 * Holds only the content view of the most recently created loading dialog. It is null until
	 * createLoadingDialog runs and again once that dialog leaves its window, and setContent does
	 * nothing while it is null.
	 */
	static TextView contentTextView;

	public static Dialog createLoadingDialog(Context context, String title,
			String content) {

		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_loading, null);
		TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
		titleTextView.setText(title);

		contentTextView = (TextView) v.findViewById(R.id.contentTextView);
		contentTextView.setText(content);
		// On attach, the view is picked up again only if the field was cleared. On detach, the
		// field is cleared only if it still points at this dialog's view, so a newer dialog's text
		// view is kept.
		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				if (contentTextView == null) {
					contentTextView = (TextView) view.findViewById(R.id.contentTextView);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				if (contentTextView == view.findViewById(R.id.contentTextView)) {
					contentTextView = null;
				}
			}
		});
		Dialog loadingDialog = new Dialog(context, R.style.CustomDialog);
		loadingDialog.addContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Back does not close it, so callers must dismiss it.
		loadingDialog.setCancelable(false);
		return loadingDialog;

	}
	
	public static Dialog createLoadingNoTextDialog(Context context, String title,
			String content) {


		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_loading_no_text, null);
		Dialog loadingDialog = new Dialog(context, R.style.CustomDialog);
		loadingDialog.addContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setCancelable(false);
		return loadingDialog;

	}

	public static void setContent(String content) {
		// Does nothing when no loading dialog with text is attached.
		if (contentTextView == null) {
			return;
		}
		contentTextView.setText(content);
	}
}
