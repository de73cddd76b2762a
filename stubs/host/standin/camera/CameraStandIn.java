/*
 * Stand-in for the phone's camera (the device), as a Robolectric shadow of android.hardware.Camera
 * (use it with @Config(shadows = CameraStandIn.class)). While the preview runs, it delivers the
 * scene it is pointed at to the preview callback as an NV21 frame of the preview size: the scene
 * scaled to fit, centred on white, each pixel's luminance with neutral colour.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static CameraStandIn previewing;
    private static Bitmap scene;

    /** Points the camera at a scene: a running preview delivers it as its next frame. */
    public static void pointAt(Bitmap picture) {
        scene = picture;
        if (previewing != null) {
            previewing.deliver();
        }
    }

    @Resetter
    public static void reset() {
        previewing = null;
        scene = null;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
        deliver();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }

    private void deliver() {
        if (scene == null) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        float scale = Math.min((float) w / scene.getWidth(), (float) h / scene.getHeight());
        float left = (w - scene.getWidth() * scale) / 2;
        float top = (h - scene.getHeight() * scale) / 2;
        final byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (int) ((x - left) / scale);
                int sy = (int) ((y - top) / scale);
                boolean inside = x >= left && y >= top && sx < scene.getWidth() && sy < scene.getHeight();
                int c = inside ? scene.getPixel(sx, sy) : Color.WHITE;
                frame[y * w + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (previewing == CameraStandIn.this) {
                    invokePreviewCallback(frame);
                }
            }
        });
    }
}
