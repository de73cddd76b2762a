package com.cyrarex.kakalib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.business.decodeflow.KakaLibAbsDecodeFlow;
import com.cyrarex.kakalib.business.decodeflow.KakaLibQRCodeFromAlbumDecodeFlow;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.alvenix.fiyta.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a scan: camera preview frames go to the current preview flow (the first registered one if
 * none is set) until a result is handled, album pictures to the album flow.
 */
public class KakaLibScanController {
    private static final String TAG = "KakaLibScanController";

    private final CaptureCodeFragment fragment;
    private final FragmentActivity activity;
    private final List<KakaLibAbsDecodeFlow> flows = new ArrayList<KakaLibAbsDecodeFlow>();
    private KakaLibAbsDecodeFlow previewFlow;
    private KakaLibQRCodeFromAlbumDecodeFlow albumFlow;

    public KakaLibScanController(CaptureCodeFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void registerDecodeResultProcesser(KakaLibAbsDecodeFlow flow) {
        flows.add(flow);
    }

    public void setCurrentPreviewDecodeFlow(KakaLibAbsDecodeFlow flow) {
        previewFlow = flow;
    }

    public void setmAlbumDecodeFlow(KakaLibQRCodeFromAlbumDecodeFlow flow) {
        albumFlow = flow;
    }

    /** A camera preview frame (NV21). Once a result is handled, the preview stops. */
    void onPreviewFrame(byte[] frame, int width, int height) {
        KakaLibAbsDecodeFlow flow = previewFlow != null || flows.isEmpty() ? previewFlow : flows.get(0);
        if (flow != null && flow.run(new KakaLibImageWrapper(frame, width, height))) {
            fragment.stopCamera();
        }
    }

    /** A picture picked from the album: says so when it can't be read or holds no QR code. */
    void decodeAlbumPicture(Uri picture) {
        Bitmap bitmap = null;
        try {
            InputStream in = activity.getContentResolver().openInputStream(picture);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            KakaLibLog.Loge(TAG, "album picture: " + e);
        }
        if (bitmap == null) {
            Toast.makeText(activity, R.string.kakalib_no_image_obtain, Toast.LENGTH_SHORT).show();
        } else if (albumFlow == null || !albumFlow.run(new KakaLibImageWrapper(bitmap))) {
            Toast.makeText(activity, R.string.kakalib_no_qr_obtain, Toast.LENGTH_SHORT).show();
        }
    }
}
