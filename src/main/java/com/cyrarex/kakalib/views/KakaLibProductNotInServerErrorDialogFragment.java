/*
 * An error dialog that shows a product title and reports its lifecycle to UserTrackHelper under
 * one fixed page name. newInstance stores a title and a product code in the arguments, but
 * onCreateView reads only the title into the layout.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.alvenix.fiyta.R;

public class KakaLibProductNotInServerErrorDialogFragment extends KaDialogFragment {
	/**
	 * The same name is passed to all four tracking calls, so the create, resume, pause and destroy
	 * events share one page name.
	 */
	private String pageName = "huoyansdk_barcode_nosearch";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserTrackHelper.onCreatePage(pageName);
	}

	@Override
	public void onResume() {
		// Each lifecycle override runs the base method first, then the tracking call.
		super.onResume();
		UserTrackHelper.onResumePage(pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		UserTrackHelper.onPausePage(pageName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserTrackHelper.onDestroyPage(pageName);
	}

	public static KakaLibProductNotInServerErrorDialogFragment newInstance(
            String title, String productCode) {
		KakaLibProductNotInServerErrorDialogFragment fragment = new KakaLibProductNotInServerErrorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("productCode", productCode);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The title comes from the arguments set by newInstance; if the fragment was built some
		// other way, getArguments may be null.
		String mTitle = getArguments().getString("Title");
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_product_not_in_server_dialog", R.layout.kakalib_product_not_in_server_dialog), container, false);
		TextView textViewProductTitle = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "textViewProductTitle", R.id.textViewProductTitle));
		textViewProductTitle.setText(mTitle);
		return v;
	}

}
