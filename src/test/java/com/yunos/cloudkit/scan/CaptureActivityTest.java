/*
 * Tests decoding in CaptureActivity from camera frames and album pictures, and kakalib's product
 * lookup dialogs. Codes are drawn with ZXing into bitmaps. CameraStandIn, installed as the Camera
 * shadow, turns a picture into a preview frame posted to the main looper. An album pick is played
 * through a registered content URI and a delivered activity result. Lookups are answered by the
 * cloud server started in setUp, and awaitDialog polls the fragment manager until the product
 * dialog has a view.
 */
package com.yunos.cloudkit.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.business.decodeflow.KakaLibDecodeFlowBuilder;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibDecodeResultDefaultProcesser;
import com.cyrarex.kakalib.views.KakaLibProductNotInServerErrorDialogFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/** Scanning: the camera and album jobs of CaptureActivity, and the kakalib's product lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraStandIn.class)
public class CaptureActivityTest {

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        // The camera permission is granted before every test, including those that never open
        // CaptureActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void aFrameHoldingAQrCodeReturnsItsText() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // CameraStandIn posts the frame to the main looper whether the preview is already running
        // or starts later, so the idle call runs its delivery and the decode.
        CameraStandIn.pointAt(draw(BarcodeFormat.QR_CODE, "fiyta:bind?id=42", 200, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // A decoded frame finishes the activity with RESULT_OK and puts the decoded text in the
        // "SCANRESULT" extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("fiyta:bind?id=42", shadowOf(activity).getResultIntent().getStringExtra("SCANRESULT"));
    }

    @Test
    public void anAlbumPictureDecodes() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // A picture with a code decodes without any toast.
        pickFromAlbum(activity, draw(BarcodeFormat.QR_CODE, "picked", 160, 160));
        assertNull(ShadowToast.getLatestToast());

        // An empty 160×160 bitmap holds no code, so the same activity shows the
        // kakalib_no_qr_obtain toast.
        pickFromAlbum(activity, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
        assertEquals(activity.getString(com.alvenix.fiyta.R.string.kakalib_no_qr_obtain), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKnownProductsBarCodeFillsTheProductDialog() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The controller gets null as its first argument; the activity alone hosts the dialogs.
        KakaLibScanController controller = new KakaLibScanController(null, activity);
        Bitmap barCode = draw(BarcodeFormat.EAN_13, "6901234567892", 300, 120);
        // run returns true once the EAN-13 image is decoded, and the result is then handed to the
        // default processor, which starts the product lookup.
        assertTrue(KakaLibDecodeFlowBuilder.buildDecodeQRAndBarCodeFlow(controller,
                new KakaLibDecodeResultDefaultProcesser(controller, activity)).run(new KakaLibImageWrapper(barCode)));

        View dialog = awaitDialog(activity).getView();
        // The dialog's fields come from the lookup answer; the hint's 0.70 is the difference
        // between the two prices, 3.5 − 2.8.
        assertEquals("Green tea 500 ml", text(dialog, com.alvenix.fiyta.R.id.dialog_product_title));
        assertEquals("￥3.5", text(dialog, com.alvenix.fiyta.R.id.product_offline_price));
        assertEquals("￥2.8", text(dialog, com.alvenix.fiyta.R.id.product_online_price));
        assertEquals("0.70 less online", text(dialog, com.alvenix.fiyta.R.id.product_online_price_hint));
    }

    @Test
    public void anUnknownCodeShowsTheNotFoundDialog() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Calling handleDecodeResult directly with a DecodeResult skips image decoding and goes
        // straight to the lookup, here with a null controller.
        new KakaLibDecodeResultDefaultProcesser(null, activity).handleDecodeResult(new DecodeResult("0000000000000"), null);

        Fragment dialog = awaitDialog(activity);
        // The not-found dialog shares the TAG_PRODUCT tag, so the instanceof check is what tells
        // it apart from the product dialog.
        assertTrue(dialog instanceof KakaLibProductNotInServerErrorDialogFragment);
        assertEquals("Product not found", text(dialog.getView(), com.alvenix.fiyta.R.id.textViewProductTitle));
    }

    private static void pickFromAlbum(Activity activity, Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A new nanoTime-based URI on each call keeps a second pick in the same test from reading
        // the stream registered for the first.
        Uri uri = Uri.parse("content://album/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        activity.findViewById(com.alvenix.fiyta.R.id.kakalib_album).performClick();
        // Clicking the album button must start ACTION_GET_CONTENT for a result; the test then
        // answers that same request with the picture's URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Bitmap draw(BarcodeFormat format, String text, int width, int height) throws Exception {
        // The BitMatrix may differ in size from the requested width and height, so the bitmap is
        // sized from the matrix.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap bitmap = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Set bits become black pixels and clear bits white ones, which is the contrast
                // the decoder reads.
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** The dialog that the lookup shows once the stand-in has answered. */
    private static Fragment awaitDialog(FragmentActivity activity) throws InterruptedException {
        // Up to 500 rounds, 10 ms apart (about 5 seconds), each idling the main looper first. A
        // fragment whose view is still null is not returned, since text() needs that view.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(KakaLibDecodeResultDefaultProcesser.TAG_PRODUCT);
            if (dialog != null && dialog.getView() != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    private static String text(View view, int id) {
        // Assumes the id names a TextView; any other view type fails with ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
