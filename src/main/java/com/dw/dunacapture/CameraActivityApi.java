/*
 * Subclasses `CameraActivity` with final, empty overrides: layout id 0, a null desired preview
 * size, and no-op preview, flash and image-ready callbacks that subclasses cannot change.
 */
package com.dw.dunacapture;

import app.camera.CameraActivity;

import android.util.Size;

public class CameraActivityApi extends CameraActivity {

    @Override
    public final int getLayoutId() {
        return 0;
    }

    @Override
    public final void onPreviewSizeChosen(Size previewSize, int rotation) {

    }

    @Override
    public final Size getDesiredPreviewSize() {
        return null;
    }

    @Override
    public final void onFlashChanged() {

    }

    @Override
    public final void onImageReady() {

    }
}
