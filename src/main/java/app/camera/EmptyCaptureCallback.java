/*
 * Capture callback whose progress and completion handlers do nothing. It can be passed wherever a
 * CameraCaptureSession.CaptureCallback is required and the results are not needed.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class EmptyCaptureCallback extends CameraCaptureSession.CaptureCallback {


    @Override
    public void onCaptureProgressed(final CameraCaptureSession session, final CaptureRequest request, final CaptureResult partialResult) {
    }

    @Override
    public void onCaptureCompleted(
            final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {

    }
}
