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
	 * createLoadingDialog runs, so setContent called before that throws.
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
		Dialog loadingDialog = new Dialog(context, R.style.CustomDialog);
		loadingDialog.addContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The back key cannot close it, so the caller must dismiss it.
		loadingDialog.setCancelable(false);
		return loadingDialog;

	}
	
	/**
	 * title and content are ignored here.
	 */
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
		contentTextView.setText(content);
	}
}
