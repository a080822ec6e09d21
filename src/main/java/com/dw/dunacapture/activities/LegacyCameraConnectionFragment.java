package com.dw.dunacapture.activities;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dw.dunacapture.R;
import com.dw.dunacapture.customview.AutoFitTextureView;

import app.camera.LegacySurfaceTextureListener;

/**
 * Preview through the legacy Camera API. LegacySurfaceTextureListener opens and starts the camera
 * once the texture is ready; NV21 frames go to previewCallback.
 */
public class LegacyCameraConnectionFragment extends Fragment {
    /**
     * Static so that setFlashEnabled can reach it from the flash toggle.
     */
    public static Camera camera;

    public final int cameraId;
    public final Size desiredSize;
    public final Camera.PreviewCallback previewCallback;
    public AutoFitTextureView textureView;

    private final int layoutId;
    private LegacySurfaceTextureListener surfaceTextureListener;

    public LegacyCameraConnectionFragment(final Camera.PreviewCallback previewCallback, final int cameraId, final int layoutId, final Size desiredSize) {
        this.previewCallback = previewCallback;
        this.cameraId = cameraId;
        this.layoutId = layoutId;
        this.desiredSize = desiredSize;
    }

    /**
     * Turns the torch on or off through the camera parameters.
     */
    public static void setFlashEnabled(final boolean enabled) {
        if (camera == null) {
            Log.e("LegacyCameraFragment", "setFlashEnabled: camera not open");
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Layout id 0 (CameraActivityApi) gives a fragment without a view, so no preview opens.
        if (this.layoutId == 0) {
            return null;
        }
        return inflater.inflate(this.layoutId, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.textureView = view.findViewById(R.id.texture);
        this.surfaceTextureListener = new LegacySurfaceTextureListener(this);
        this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the screen comes back the texture is already there and its listener will not
        // fire again, so the camera is opened here.
        if (this.textureView != null && this.textureView.isAvailable()) {
            this.surfaceTextureListener.onSurfaceTextureAvailable(this.textureView.getSurfaceTexture(), this.textureView.getWidth(), this.textureView.getHeight());
        }
    }

    @Override
    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        super.onPause();
    }
}
