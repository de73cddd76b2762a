/*
 * A loading dialog whose content depends on KaKaLibConfig.useSystemProgressDialog: either a plain
 * ProgressBar or a library layout with a frame-animated image. newInstance builds a new fragment
 * with an empty arguments bundle on every call. When the library layout is used, onResume starts
 * its animation.
 */
package com.cyrarex.kakalib.views;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.alvenix.fiyta.R;

public class KakaLibLoadingDialogFragment extends KaDialogFragment {
	public static KakaLibLoadingDialogFragment newInstance() {
		KakaLibLoadingDialogFragment fragment = new KakaLibLoadingDialogFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v;
		if (KaKaLibConfig.useSystemProgressDialog) {
			v = new ProgressBar(getActivity());
		} else {
			v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_loading_progress", R.layout.kakalib_loading_progress), container, false);
		}
		return v;
	}

	@Override
	public void onResume() {
		// Only the library layout has loadingImageView; a plain ProgressBar animates by itself.
		if (!KaKaLibConfig.useSystemProgressDialog) {
			ImageView loadingImageView = (ImageView) getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "loadingImageView", R.id.loadingImageView));
			// The cast expects the layout's image drawable to be an AnimationDrawable; frame
			// animation stays still until start is called, which is why it runs here once the view
			// exists.
			AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
			animationDrawable.start();
		}
		super.onResume();
	}
}
