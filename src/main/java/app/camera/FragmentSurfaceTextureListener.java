/*
 * Links the Camera2 fragment's TextureView to the camera. When the surface appears it opens the
 * camera, and when the surface is resized it recomputes the preview transform.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.dw.dunacapture.activities.CameraConnectionFragment;

public final class FragmentSurfaceTextureListener implements TextureView.SurfaceTextureListener {
    public final CameraConnectionFragment fragment;

    public FragmentSurfaceTextureListener(CameraConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
        Log.d("onSurfaceTexture", "SurfaceTextureListener");
        // Uses the view's own measured width and height, not the width and height passed to this
        // callback.
        this.fragment.openCamera(this.fragment.textureView.getWidth(), this.fragment.textureView.getHeight());
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {
        this.fragment.configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
        // Returning true tells TextureView that the SurfaceTexture may be released after this
        // call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture texture) {

    }
}
