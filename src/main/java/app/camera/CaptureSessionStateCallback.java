/*
 * Handles Camera2 capture session setup for a CameraConnectionFragment. It starts the preview once
 * a session is configured and shows a "failed" toast if configuration fails.
 */
package app.camera;

import android.app.Activity;
import android.hardware.camera2.CameraCaptureSession;

import com.dw.dunacapture.R;
import com.dw.dunacapture.activities.CameraConnectionFragment;

public final class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
    public final CameraConnectionFragment fragment;

    public CaptureSessionStateCallback(CameraConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
        //Câmera UP
        if (null == fragment.cameraDevice) {
            // Reached when the device was closed and cleared, for example by
            // CameraDeviceStateCallback, before configuration finished; the session is then left
            // unused.
            CameraConnectionFragment.LOG.info("onConfigured cameraDevice == null");
        } else if (null == cameraCaptureSession) {
            CameraConnectionFragment.LOG.debug("OnConfigured: (captureSession == null)");
        } else {
            fragment.startPreview(cameraCaptureSession);
        }
    }

    @Override
    public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {
        final Activity activity = fragment.getActivity();
        if (null != activity) {
            // runOnUiThread makes the toast appear on the UI thread, whichever thread delivers
            // this callback.
            activity.runOnUiThread(new ToastRunnable(activity, activity.getString(R.string.failed)));
        }
        CameraConnectionFragment.LOG.error("Exception!  + onConfigureFailed ");
    }
}
