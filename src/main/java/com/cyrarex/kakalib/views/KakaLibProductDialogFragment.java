/*
 * A product dialog. newInstance packs a ProductInfo and its raw JSON into the arguments, or
 * returns null when the info is missing. onCreateView reads them back and fills the offline and
 * online prices, a comparison hint, an image and the title. A tap on the root view opens the card
 * list of the app named by kakalib_kaka_package_name, passing the product details, or opens a
 * download page when that app is absent. setImageBinder must be called before the view is created,
 * or a default drawable is shown instead of the product picture.
 */
package com.cyrarex.kakalib.views;

import android.content.Intent;
import android.os.Bundle;
import android.taobao.imagebinder.ImageBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.TbCdn;
import com.alvenix.fiyta.R;

public class KakaLibProductDialogFragment extends KaDialogFragment implements View.OnClickListener {

	public static final String TAG = "ProductDialogFragment";

	/**
	 * Filled from the arguments in onCreateView and read later by onClick to build the launch
	 * intent.
	 */
	private ProductInfo mProductInfo;
	private String jsonString;
	private ImageBinder mImageBinder;

	@Override
	public void setImageBinder(ImageBinder imageBinder) {
		mImageBinder = imageBinder;
	}

	public static KakaLibProductDialogFragment newInstance(ProductInfo info, String jsonString) {
		if (info == null)
			return null;
		KakaLibProductDialogFragment f = new KakaLibProductDialogFragment();
		Bundle args = new Bundle();
		args.putString("jsonString", jsonString);
		args.putSerializable("product", info);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mProductInfo = (ProductInfo) getArguments().getSerializable("product");
		jsonString = getArguments().getString("jsonString");
		// -1 stays when the getter throws; the later checks that need a price above zero treat it
		// as no price.
		float offline = -1;
		try {
			offline = mProductInfo.getOffLinePrice();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		float online = -1;
		try {
			online = mProductInfo.getOnLinePrice();
		} catch (Exception e) {
			e.printStackTrace();
		}

		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_product_info_dialog", R.layout.kakalib_product_info_dialog), container, false);

		View offlinepricecontainer = v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "offlinepricecontainer", R.id.offlinepricecontainer));
		// The offline block is shown only for a positive price; zero or the -1 sentinel hides it.
		if (offline > 0) {
			TextView offlinePrice = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_offline_price", R.id.product_offline_price));
			offlinePrice.setText("￥" + offline);
			offlinepricecontainer.setVisibility(View.VISIBLE);
		} else {
			offlinepricecontainer.setVisibility(View.GONE);
		}

		TextView onlinePriceHint = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_online_price_hint", R.id.product_online_price_hint));
		// The hint is shown only when both prices are positive, because it compares them.
		if (online > 0 && offline > 0) {
			onlinePriceHint.setVisibility(View.VISIBLE);
			// Example: offline 25.5 and online 12 save 13.5, which is above 10 and is formatted
			// with "%.0f" as "14"; offline 8 and online 5.5 save 2.5, shown as "2.50".
			if (online < offline) {
				float fSave = offline - online;
				String save;
				if (fSave > 10) {
					save = String.format("%.0f", fSave);
				} else {
					save = String.format("%.2f", fSave);
				}
				onlinePriceHint.setText(String.format(
						getResources().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_save", R.string.kakalib_save)), save));
			} else if (online >= offline * 2) {
				onlinePriceHint.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_pieces", R.string.kakalib_pieces));
			} else {
				onlinePriceHint.setVisibility(View.GONE);
			}
		} else {
			onlinePriceHint.setVisibility(View.GONE);
		}

		TextView onlinePrice = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_online_price", R.id.product_online_price));
		// Without a positive online price the whole online container is hidden and the price text
		// is left unset.
		if (online <= 0) {
			v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "onlinepricecontainer", R.id.onlinepricecontainer)).setVisibility(View.GONE);
		} else {
			onlinePrice.setText("￥" + online);
		}
		ImageView img = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_loadingImageView", R.id.product_loadingImageView));

		String pic = mProductInfo.getPic();
		// Both a picture URL and a binder are needed to load the remote image;
		// TbCdn.appendingCdnType adds the type to the URL first.
		if (pic != null && mImageBinder != null) {
			pic = TbCdn.appendingCdnType(pic, 13);
			KakaLibLog.Logi(TAG, "pic is =" + pic);
			mImageBinder.setImageDrawable(pic, img);
		} else {
			if (mImageBinder == null)
				KakaLibLog.Loge(TAG, " mImageBinder == null ,must need init");
			// With no picture or no binder, the dialog falls back to a bundled icon.
			img.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_goods_icon", R.drawable.aliwx_alert_dialog_item_bg));
		}

		TextView producetTitle = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "dialog_product_title", R.id.dialog_product_title));
		producetTitle.setText(String.valueOf(mProductInfo.getKeyword()));
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (view != null) {
			// The whole root view is the click target, handled by this fragment's onClick.
			view.setOnClickListener(this);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	public void onClick(View v) {
		// The base click handling runs before the app is launched.
		super.onClick(v);
		final boolean isHuoyanInstalled = KaKaLibUtils.isAppInstalled(getActivity(), getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_kaka_package_name", R.raw.aliwx_itemmatch)));
		if (isHuoyanInstalled) {
			try {
				// If the product is null nothing is launched, even when the app is installed.
				if (mProductInfo != null) {
					// An action intent carries the barcode, title, picture URL and the original
					// JSON to the other app's card list screen.
					Intent intent = new Intent("com.cyrarex.kaka.CardList");
					intent.putExtra("code", mProductInfo.getBarcode());
					intent.putExtra("title", mProductInfo.getTitle());
					intent.putExtra("img", mProductInfo.getPic());
					intent.putExtra("beanJson", jsonString);
					startActivity(intent);
				}
			} catch (Exception e) {
				KaKaLibUtils.openApp(getActivity(),getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_kaka_package_name", R.raw.aliwx_itemmatch)));
			}
		} else {
			KaKaLibUtils.openHuoyanDownloadPage(getActivity());
		}
	}
}
