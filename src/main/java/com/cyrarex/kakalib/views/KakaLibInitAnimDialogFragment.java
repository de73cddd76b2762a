/*
 * A splash dialog shown during initialisation, kept as one shared static instance. newInstance
 * creates that instance lazily, and show refuses to show it again while it is visible.
 * onCreateView picks the library animation layout when KaKaLibConfig.needInitAnim is set,
 * otherwise a caller-supplied layout id, otherwise no view. startAnimAndDismisDialog closes the
 * dialog. It dismisses at once when the animation is off, or plays three animations and dismisses
 * when the icon animation ends.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.alvenix.fiyta.R;

public class KakaLibInitAnimDialogFragment extends KaDialogFragment {
	/**
	 * This is the one object that newInstance hands out and that show checks; nothing in this
	 * class clears it.
	 */
	private static KakaLibInitAnimDialogFragment instance = null;

	public KakaLibInitAnimDialogFragment() {
	}

	public static KakaLibInitAnimDialogFragment newInstance() {
		if (instance == null) {
			instance = new KakaLibInitAnimDialogFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if(KaKaLibConfig.needInitAnim){
			return inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_init_anim_dialog", R.layout.kakalib_init_anim_dialog), container, false);
		}else{
			// An id of zero or less means no custom layout was configured.
			if(KaKaLibConfig.initLayoutId>0){
				try {
					return inflater.inflate(KaKaLibConfig.initLayoutId, container, false);
				} catch (Exception e) {
					// A failed inflation is only logged; control falls through to return null, and
					// the dialog then has no content view.
					KakaLibLog.Loge("Init", e.getLocalizedMessage());
				}
			}
			return null;
		}
	}

	/**
	 * Empty override, so clicks on this dialog do not run the base class click handling.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	public synchronized void show(FragmentManager manager, String tag) {
		// A null manager means nothing is shown, and no exception is thrown.
		if (manager != null) {
			show(manager.beginTransaction(), tag);
		}
	}

	@Override
	public synchronized int show(FragmentTransaction transaction, String tag) {
		KakaLibLog.Logd("TAG", "####### KakaLibInitAnimDialogFragment show");
		// Checks the shared instance rather than this; a second show while it is visible returns
		// -1 and commits nothing.
		if (instance.isVisible()) {
			KakaLibLog.Logd("TAG", "####### kakaLibProductMsgDialogFragment 已存在");
			return -1;
		} else {
			// Removes the shared instance in the same transaction before the base show adds it, so
			// an earlier attachment is dropped first.
			remove(transaction, instance);
			return super.show(transaction, tag);
		}
	}

	/**
	 * 开始播放动画，结束之后就关闭dialog尼
	 * 
	 */
	public void startAnimAndDismisDialog() {
		// With animation off there is nothing to play; the isAdded check skips dismissing a
		// fragment that was never shown.
		if (!KaKaLibConfig.needInitAnim) {
			if (this != null && this.isAdded()) {
				dismiss();
			}
		} else {
			// Skipped when no view exists yet, for example if the dialog was never shown.
			if (getView() != null && this!=null&&!this.isDetached()) {
				// Colour 0 is fully transparent, so clearing the backdrop lets the animated pieces
				// reveal what lies beneath.
				getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "rlAnimBg", R.id.rlAnimBg)).setBackgroundColor(0);
				View viewInitDown = getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "viewInitDown", R.id.viewInitDown));
				View imageViewInitUp = getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "imageViewInitUp", R.id.imageViewInitUp));
				Animation animInitUp = AnimationUtils.loadAnimation(getActivity(), KakaLibResourceUtil.getAnimByName(getActivity(), "kakalib_anim_init_up", R.layout.activity_bind_device));
				imageViewInitUp.startAnimation(animInitUp);
				Animation animInitDown = AnimationUtils.loadAnimation(getActivity(), KakaLibResourceUtil.getAnimByName(getActivity(), "kakalib_anim_init_down", R.layout.activity_add_bank_card));
				viewInitDown.startAnimation(animInitDown);
				Animation animInitIcon = AnimationUtils.loadAnimation(getActivity(), KakaLibResourceUtil.getAnimByName(getActivity(), "kakalib_anim_init_icon", R.layout.activity_after_repairing));
				View imageViewInitIcon = getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "imageViewInitIcon", R.id.imageViewInitIcon));
				imageViewInitIcon.startAnimation(animInitIcon);
				// Only the icon animation's end closes the dialog, so its duration sets how long
				// the splash stays; the other two animations are not waited for.
				animInitIcon.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						KakaLibInitAnimDialogFragment.this.dismiss();
					}
				});
			}
		}
	}
	/**
	 * Failures of transaction.remove are caught and logged so that show can still go on.
	 */
	private void remove(FragmentTransaction transaction, Fragment prev) {
		if (transaction != null && prev != null) {
			try {
				KakaLibLog.Logd("TAG", "#####remove  prev initDialog");
				transaction.remove(prev);
			} catch (Exception e) {
				KakaLibLog.Loge("TAG", "#####remove  prev initDialog erro"+e.getLocalizedMessage());
			}
		}
	}
}
