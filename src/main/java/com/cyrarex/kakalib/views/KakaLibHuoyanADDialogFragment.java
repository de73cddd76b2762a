/*
 * A full-screen translucent dialog that offers to open or download the app whose package name is
 * the kakalib_kaka_package_name string. onCreate sets a frameless translucent style, and
 * onCreateView inflates a layout looked up by name, with the compiled id as fallback. onResume
 * checks once whether that package is installed, labels the button to match and attaches a click
 * handler. The handler acts on the installed flag captured at that resume, not on a fresh check.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.alvenix.fiyta.R;

public class KakaLibHuoyanADDialogFragment extends KaDialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_huoyan_ad_layout", R.layout.kakalib_huoyan_ad_layout), container, false);
		View relativeLayoutHuoyanADBg=v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "relativeLayoutHuoyanADBg", R.id.relativeLayoutHuoyanADBg));
		// Even a null listener makes the background view clickable, so taps on it are consumed and
		// do nothing.
		relativeLayoutHuoyanADBg.setOnClickListener(null);
		return v;
	}
	
	@Override
	public void onResume() {
		// The button is set up in onResume rather than onCreateView so its label and action are
		// rechecked each time the user returns to the dialog.
		Button huoyanDownloadButton=(Button) getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "buttonDownloadHuoyan", R.id.buttonDownloadHuoyan));
		final boolean isHuoyanInstalled = KaKaLibUtils.isAppInstalled(getActivity(), getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_kaka_package_name", R.raw.aliwx_itemmatch)));
		if (isHuoyanInstalled) {
			huoyanDownloadButton.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_huoyan_ad_open", R.string.kakalib_huoyan_ad_open));
		} else {
			huoyanDownloadButton.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_huoyan_ad_download", R.string.kakalib_huoyan_ad_download));
		}
		huoyanDownloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KakaLibLog.Logd("TAG", "huoyanDownloadButton  clicked,isHuoyanInstalled"+isHuoyanInstalled);
				
				// The dialog is dismissed before the app or download page is launched, so it is
				// gone when the user comes back.
				KakaLibHuoyanADDialogFragment.this.dismiss();
				if (isHuoyanInstalled) {
					KaKaLibUtils.openApp(getActivity(),getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_kaka_package_name", R.raw.aliwx_itemmatch)));
				} else {
					UserTrackHelper.onButtonClick("huoyansdk_main_down");
					KaKaLibUtils.openHuoyanDownloadPage(getActivity());
				}
			}
		});
		// The base onResume runs only after the button is configured.
		super.onResume();
	}
}
