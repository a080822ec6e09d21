/*
 * Handles Camera2 device state changes for a CameraConnectionFragment. Each of the three callbacks
 * first releases the fragment's cameraLock. onOpened then stores the device and starts the preview
 * session, while onDisconnected and onError close the device and clear the fragment's field.
 */
package app.camera;

import android.app.Activity;
import android.hardware.camera2.CameraDevice;
import android.util.Log;

import com.dw.dunacapture.activities.CameraConnectionFragment;

public final class CameraDeviceStateCallback extends CameraDevice.StateCallback {
    public final CameraConnectionFragment fragment;

    public CameraDeviceStateCallback(final CameraConnectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onOpened(final CameraDevice cameraDevice) {
        //Câmera UP
        this.fragment.cameraLock.release();
        this.fragment.cameraDevice = cameraDevice;
        this.fragment.startPreviewSession();
    }

    @Override
    public void onDisconnected(final CameraDevice cameraDevice) {
        Log.d("onDisconnected", "Camera Disconectada: " + cameraDevice.toString());
        // Releasing the lock on disconnect as well keeps anything waiting on cameraLock from
        // blocking.
        fragment.cameraLock.release();
        //Câmera DOWN
        cameraDevice.close();
        this.fragment.cameraDevice = null;
    }

    @Override
    public void onError(final CameraDevice cameraDevice, final int error) {
        Log.d("onError", "Erro ao acessar camera:" + cameraDevice.toString() + " erro: " + error);
        // error is one of the CameraDevice.StateCallback error codes; this callback makes no
        // retry, and it finishes the hosting activity if the fragment is still attached.
        this.fragment.cameraLock.release();
        cameraDevice.close();
        this.fragment.cameraDevice = null;
        final Activity activity = fragment.getActivity();
        if (null != activity) {
            activity.finish();
        }


    }
}
