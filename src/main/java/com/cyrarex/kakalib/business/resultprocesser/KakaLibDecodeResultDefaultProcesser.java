/*
 * Sends the scanned code to the product lookup and shows the outcome in dialogs: a loading dialog
 * while the request runs, then the product dialog on an answer or the not-found dialog on a
 * failure. The callback holds the loading dialog and closes it on either outcome before it shows
 * the next dialog.
 */
package com.cyrarex.kakalib.business.resultprocesser;

import android.support.v4.app.FragmentActivity;
import android.taobao.imagebinder.ImageBinder;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.api.HttpRequstCallback;
import com.cyrarex.kakalib.api.KakaLibMTopParserHelper;
import com.cyrarex.kakalib.api.KakaLibMTopRequestException;
import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.views.KakaLibLoadingDialogFragment;
import com.cyrarex.kakalib.views.KakaLibProductDialogFragment;
import com.cyrarex.kakalib.views.KakaLibProductNotInServerErrorDialogFragment;
import com.alvenix.fiyta.R;

import java.util.HashMap;

/**
 * Looks the scanned code up as a product: the product dialog shows what the server knows of it,
 * the not-found dialog says when it knows nothing (or could not be reached).
 */
public class KakaLibDecodeResultDefaultProcesser extends KakaLibAbsDecodeResultProcesser {
    /**
     * The gateway API name, sent with version 1.0 and a single barcode parameter.
     */
    public static final String PRODUCT_API = "kakalib.product.get";
    public static final String TAG_LOADING = "kakalib_loading";
    /**
     * Both the product dialog and the not-found dialog are shown under this tag.
     */
    public static final String TAG_PRODUCT = "kakalib_product";

    public KakaLibDecodeResultDefaultProcesser(KakaLibScanController scanController, FragmentActivity activity) {
        super(scanController, activity);
    }

    @Override
    public <T> boolean handleDecodeResult(T aDecodeResult, KakaLibImageWrapper aImageWrapper) {
        // Only a DecodeResult is accepted; any other result type fails this cast with a
        // ClassCastException.
        final String code = ((DecodeResult) aDecodeResult).strCode;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("barcode", code);
        KakaLibMTopParserHelper.requestMTopApi(activity, PRODUCT_API, "1.0", params, new HttpRequstCallback<ProductInfo>() {
            // Made once per request and shared by the start, fail and end callbacks, so dismiss
            // closes the same dialog that was shown.
            private final KakaLibLoadingDialogFragment loading = KakaLibLoadingDialogFragment.newInstance();

            @Override
            public void onHttpLoadingStarted() {
                loading.show(activity.getSupportFragmentManager(), TAG_LOADING);
            }

            @Override
            public void onProgress(String tag, int progress, int size) {
            }

            @Override
            public void onHttpLoadingFailed(Exception e) {
                loading.dismiss();
                // A gateway error answer means the server has no such product; any other
                // exception, such as a failed connection, is reported as a network error.
                int title = e instanceof KakaLibMTopRequestException ? R.string.kakalib_product_not_found : R.string.kakalib_network_error;
                KakaLibProductNotInServerErrorDialogFragment.newInstance(activity.getString(title), code)
                        .show(activity.getSupportFragmentManager(), TAG_PRODUCT);
            }

            @Override
            public void onHttpLoadingEnded(ProductInfo result, String dataJson) {
                loading.dismiss();
                KakaLibProductDialogFragment dialog = KakaLibProductDialogFragment.newInstance(result, dataJson);
                // Gives the dialog an ImageBinder bound to this activity, through which it loads
                // the product picture.
                dialog.setImageBinder(new ImageBinder(activity));
                dialog.show(activity.getSupportFragmentManager(), TAG_PRODUCT);
            }
        }, ProductInfo.class);
        // Returns before the answer arrives, so scanning stops whatever the lookup's outcome.
        return true;
    }
}
