/*
 * Camera permission is asked for at most once per fragment; once it is granted, each onResume
 * opens the camera and starts the preview, and each onPause releases it. Preview frames go with
 * their size to the scan controller, which calls stopCamera once a flow has handled a result. The
 * album button's picked picture goes to the same controller.
 */
package com.cyrarex.kakalib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrarex.kakalib.util.KakaLibLog;
import com.alvenix.fiyta.R;

/**
 * The camera preview of a scan: while resumed, it hands each preview frame to its scan
 * controller; its button picks a picture from the album instead.
 */
public class CaptureCodeFragment extends Fragment implements Camera.PreviewCallback, View.OnClickListener {
    private static final String TAG = "CaptureCodeFragment";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;

    private KakaLibScanController scanController;
    private SurfaceView preview;
    private Camera camera;
    /**
     * The permission dialog itself pauses and resumes the fragment, so without this flag a refusal
     * would bring the request back at once.
     */
    private boolean cameraAsked;

    public void setScanController(KakaLibScanController scanController) {
        this.scanController = scanController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kakalib_capture_fragment, container, false);
        preview = (SurfaceView) v.findViewById(R.id.barCodeScanView);
        v.findViewById(R.id.kakalib_album).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!cameraAsked) {
                cameraAsked = true;
                requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            // Without permission no camera is opened; the resume that follows a grant opens it.
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            KakaLibLog.Loge(TAG, "camera: " + e);
            stopCamera();
            Toast.makeText(getActivity(), R.string.kakalib_msg_camera_framework_bug, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    /**
     * Package-visible so the controller can stop scanning; the null check lets it run twice, from
     * the controller and again in onPause.
     */
    void stopCamera() {
        if (camera != null) {
            // The callback is removed before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (scanController != null) {
            // The frame carries no dimensions, so they come from the camera's preview parameters.
            Camera.Size size = cam.getParameters().getPreviewSize();
            scanController.onPreviewFrame(data, size.width, size.height);
        }
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without data does nothing.
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null && scanController != null) {
            scanController.decodeAlbumPicture(data.getData());
        }
    }
}
