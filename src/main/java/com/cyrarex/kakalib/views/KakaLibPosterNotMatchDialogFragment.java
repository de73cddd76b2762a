/*
 * Shows the kakalib_poster_not_match_dialog layout, looked up by name with the compiled id as
 * fallback, as a dialog. newInstance returns one shared instance, created on first call and reused
 * afterwards.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.alvenix.fiyta.R;

public class KakaLibPosterNotMatchDialogFragment extends KaDialogFragment {
	private static KakaLibPosterNotMatchDialogFragment posterNotMatchDialogFragment = null;

	public static KakaLibPosterNotMatchDialogFragment newInstance() {
		if (posterNotMatchDialogFragment == null) {
			posterNotMatchDialogFragment = new KakaLibPosterNotMatchDialogFragment();
		}
		return posterNotMatchDialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_poster_not_match_dialog", R.layout.kakalib_poster_not_match_dialog), container, false);
	}

}
