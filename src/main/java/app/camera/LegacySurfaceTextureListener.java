/*
 * Opens and sets up the legacy camera when the preview surface appears. It turns on
 * continuous-picture focus when supported, takes the preview size that
 * CameraConnectionFragment.chooseOptimalSize picks for the fragment's desired size, rotates the
 * display to portrait and targets the texture. The open Camera lives in the fragment's static
 * camera field. After setup it registers the fragment's preview callback with a single frame
 * buffer, sets the view's aspect ratio and starts the preview.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;
import android.view.TextureView;

import com.dw.dunacapture.activities.CameraConnectionFragment;
import com.dw.dunacapture.activities.LegacyCameraConnectionFragment;

import java.io.IOException;
import java.util.List;

import app.logging.ImageUtils;

public final class LegacySurfaceTextureListener implements TextureView.SurfaceTextureListener {
    public final LegacyCameraConnectionFragment fragment;

    public LegacySurfaceTextureListener(LegacyCameraConnectionFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        // Camera.open throws a RuntimeException when the camera cannot be opened; it is not caught
        // here.
        LegacyCameraConnectionFragment.camera = Camera.open(this.fragment.cameraId);
        try {
            final Camera.Parameters parameters = LegacyCameraConnectionFragment.camera.getParameters();
            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            final List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
            // Turns the Camera.Size list into android.util.Size objects, the type
            // chooseOptimalSize takes.
            final Size[] previewSizes = new Size[supportedSizes.size()];
            int i = 0;
            for (Camera.Size supportedSize : supportedSizes) {
                previewSizes[i++] = new Size(supportedSize.width, supportedSize.height);
            }
            final Size chosenSize = CameraConnectionFragment.chooseOptimalSize(previewSizes, this.fragment.desiredSize.getWidth(), this.fragment.desiredSize.getHeight());
            parameters.setPreviewSize(chosenSize.getWidth(), chosenSize.getHeight());
            // 90 degrees gives a portrait preview; CameraActivity.onPreviewFrame reports the same
            // rotation.
            LegacyCameraConnectionFragment.camera.setDisplayOrientation(90);
            LegacyCameraConnectionFragment.camera.setParameters(parameters);
            LegacyCameraConnectionFragment.camera.setPreviewTexture(surface);

        } catch (IOException exception) {
            LegacyCameraConnectionFragment.camera.release();
            LegacyCameraConnectionFragment.camera = null;
            return;
        }
        LegacyCameraConnectionFragment.camera.setPreviewCallbackWithBuffer(this.fragment.previewCallback);
        final Camera.Size previewSize = LegacyCameraConnectionFragment.camera.getParameters().getPreviewSize();
        final int Dimension = ImageUtils.ZERO;
        // NV21 frame size: full-resolution Y plus one V,U pair for each 2x2 block, with odd
        // dimensions rounded up. Example for 640x480: 320*240*2 + 307200 = 460800 bytes. This is
        // the only buffer, so each frame must be handed back with addCallbackBuffer before the
        // next can arrive.
        LegacyCameraConnectionFragment.camera.addCallbackBuffer(new byte[((previewSize.width + 1) / 2) * ((previewSize.height + 1) / 2) * 2 + previewSize.width * previewSize.height]);
        // Height and width are swapped because the preview is rotated 90 degrees.
        this.fragment.textureView.setAspectRatio(previewSize.height, previewSize.width);
        LegacyCameraConnectionFragment.camera.startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {

    }
}
