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

/**
 * Opens the legacy camera when the texture is ready, configures it, and starts the preview with
 * one callback buffer.
 */
public final class LegacySurfaceTextureListener implements TextureView.SurfaceTextureListener {
    public final LegacyCameraConnectionFragment fragment;

    public LegacySurfaceTextureListener(LegacyCameraConnectionFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        LegacyCameraConnectionFragment.camera = Camera.open(this.fragment.cameraId);
        try {
            final Camera.Parameters Params = LegacyCameraConnectionFragment.camera.getParameters();
            final List<String> FocusModes = Params.getSupportedFocusModes();
            // Continuous picture focus is set only when listed. An unsupported mode would make
            // setParameters fail.
            if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                Params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            final List<Camera.Size> CameraSizes = Params.getSupportedPreviewSizes();
            // Converted to android.util.Size so chooseOptimalSize is shared with the Camera2 path.
            final Size[] CameraFormat = new Size[CameraSizes.size()];
            int i = 0;
            for (Camera.Size RawSize : CameraSizes) {
                CameraFormat[i++] = new Size(RawSize.width, RawSize.height);
            }
            final Size ChosenSize = CameraConnectionFragment.chooseOptimalSize(CameraFormat, this.fragment.desiredSize.getWidth(), this.fragment.desiredSize.getHeight());
            Params.setPreviewSize(ChosenSize.getWidth(), ChosenSize.getHeight());
            // 90 degrees matches the rotation reported in onPreviewFrame.
            LegacyCameraConnectionFragment.camera.setDisplayOrientation(90);
            LegacyCameraConnectionFragment.camera.setParameters(Params);
            LegacyCameraConnectionFragment.camera.setPreviewTexture(surface);

        } catch (IOException exception) {
            LegacyCameraConnectionFragment.camera.release();
            LegacyCameraConnectionFragment.camera = null;
            return;
        }
        // Frames arrive only while a buffer is queued, and onPreviewFrame returns it in
        // imageCleanup.
        LegacyCameraConnectionFragment.camera.setPreviewCallbackWithBuffer(this.fragment.previewCallback);
        final Camera.Size ChosenSize = LegacyCameraConnectionFragment.camera.getParameters().getPreviewSize();
        final int Dimension = ImageUtils.ZERO;
        // NV21 size is the Y plane plus one VU pair per 2x2 block, rounded up for odd dimensions.
        // For 640x480 that is 320*240*2 + 307200 = 460800 bytes.
        LegacyCameraConnectionFragment.camera.addCallbackBuffer(new byte[((ChosenSize.width + 1) / 2) * ((ChosenSize.height + 1) / 2) * 2 + ChosenSize.width * ChosenSize.height]);
        // Width and height are swapped because the preview is rotated 90 degrees.
        this.fragment.textureView.setAspectRatio(ChosenSize.height, ChosenSize.width);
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
