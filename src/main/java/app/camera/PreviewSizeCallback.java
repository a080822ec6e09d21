/*
 * Receives the chosen preview size and display rotation, with the same shape as
 * CameraActivity.updatePreviewSize.
 */
package app.camera;

import android.util.Size;

public interface PreviewSizeCallback {

    void onPreviewSizeChosen(Size size, int rotation);

}
