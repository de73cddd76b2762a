/*
 * Shows a full-screen confirm popup from pop_sure_dialog, centered on the anchor view, with a
 * message and two buttons. The cancel button only dismisses; the confirm button, labelled by
 * sureId, dismisses and then calls delete. The title and message views are kept after show so that
 * setTitle and set can change them.
 */
package com.alvenix.fiyta.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvenix.fiyta.R;

public class PopSureDialog {
	PopupWindow mPopupWindow;
	OnClickListener onClickListener;
	TextView tvTitle;
	TextView tvContent;

	public void show(final Context context, View v, int strId, int sureId) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.pop_sure_dialog, null);
		tvContent = (TextView) view.findViewById(R.id.tvContent);
		tvContent.setText(strId);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);

		mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

		view.findViewById(R.id.tvCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopupWindow != null) {
							mPopupWindow.dismiss();
						}
					}
				});
		TextView tvDelete = ((TextView) view.findViewById(R.id.tvDelete));
		tvDelete.setText(sureId);
		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs a listener; otherwise confirm neither closes the popup nor calls anything.
				if (onClickListener != null && mPopupWindow != null) {
					mPopupWindow.dismiss();
					onClickListener.delete();
				}
			}
		});
	}

	/**
	 * 设置Title
	 * 
	 * @param strId
	 *            标题文本Id
	 */
	public void setTitle(int strId) {
		// tvTitle is assigned in show, so call this only afterwards.
		tvTitle.setText(strId);
	}

	public void set(int g) {
		// Sets the message alignment from a Gravity value; like setTitle, it needs show to have
		// run.
		tvContent.setGravity(g);
	}

	/**
	 * 设置点击监听
	 * 
	 * @param onClickListener
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Runs once per confirm click, after the popup is dismissed.
	 */
	public interface OnClickListener {
		public void delete();
	}
}
