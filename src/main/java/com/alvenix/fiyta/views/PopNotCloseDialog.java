/*
 * Shows a full-screen popup from pop_not_close_dialog with a message and a single button, centered
 * on the anchor view. The button calls the listener's delete but leaves the popup open, so callers
 * close it themselves with close.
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

public class PopNotCloseDialog {
	PopupWindow mPopupWindow;
	OnClickListener onClickListener;

	public void show(final Context context, View v, int strId, int sureId) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.pop_not_close_dialog, null);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		tvContent.setText(strId);

		mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

		view.findViewById(R.id.tvDelete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				
						// There is no dismiss here, and without a listener the click has no
						// effect.
						if (onClickListener != null ) {
							onClickListener.delete();
						}
					}
				});

	}

	public void close() {
		// Only the popup from the latest show is dismissed; before any show this does nothing.
		if(mPopupWindow!= null)
			mPopupWindow.dismiss();
	}
	
	

	/**
	 * 设置点击监听
	 * 
	 * @param onClickListener
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public interface OnClickListener {
		public void delete();
	}
}
