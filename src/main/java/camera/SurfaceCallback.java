package camera;

import android.util.Log;
import android.view.SurfaceHolder;

import com.dw.dunacapture.ocr.CameraSourcePreview;

/**
 * The SurfaceHolder.Callback of the SurfaceView that CameraSourcePreview adds as its child. The
 * preview draws nothing into that surface itself, so the changes are only logged.
 */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final CameraSourcePreview preview;

    public SurfaceCallback(CameraSourcePreview preview) {
        this.preview = preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraSourcePreview", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CameraSourcePreview", "surfaceChanged " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraSourcePreview", "surfaceDestroyed");
    }
}
