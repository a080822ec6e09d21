package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.dw.dunacapture.CameraActivityApi;
import com.dw.dunacapture.DetectorActivityApi;
import com.dw.dunacapture.R;
import com.dw.dunacapture.activities.CameraConnectionFragment;
import com.dw.dunacapture.activities.LegacyCameraConnectionFragment;
import com.dw.dunacapture.ocr.CameraSourcePreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/*
 * How a test gets frames into CameraActivity / DocumentCaptureActivity under Robolectric:
 * - openCamera asks CameraManager: add a camera with addCamera(...) below. A back camera whose
 *   INFO_SUPPORTED_HARDWARE_LEVEL is above LEGACY goes to Camera2 (CameraConnectionFragment); a back
 *   camera at level LEGACY goes to the legacy API (LegacyCameraConnectionFragment, Camera.open(0)
 *   through ShadowCamera). Grant Manifest.permission.CAMERA first (sdk 35 needs only that).
 * - Robolectric never makes a TextureView's surface available, so the test plays the device:
 *   fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), w, h).
 * - Legacy (simplest for frames): that call opens the camera, picks the preview size from its
 *   supported sizes (640x480 under ShadowCamera), sets the activity as the preview callback and
 *   queues one buffer. Then shadowOf(LegacyCameraConnectionFragment.camera).invokePreviewCallback(nv21)
 *   calls activity.onPreviewFrame(nv21, camera) (NV21: w*h luma + w*h/2 VU; rotation 90). The first
 *   frame calls onPreviewSizeChosen; imageCleanup queues the buffer again for the next frame.
 * - Camera2: call textureView.setSurfaceTexture(st) first; openCamera reports the size (chosen from
 *   SCALER_STREAM_CONFIGURATION_MAP) to onPreviewSizeChosen with SENSOR_ORIENTATION, then the device
 *   and session callbacks run on the fragment's "CameraBackground" thread (idle it, see idleAll).
 *   Frames would come from a YUV_420_888 ImageReader (activity.onImageAvailable), which Robolectric
 *   cannot fill, so use the legacy path for frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    @After
    public void resetFlags() {
        FeatureLicense.detectorEnabled = false;
    }

    private static void addCamera(int level, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(3840, 2160)).addOutputSize(new Size(4000, 3000)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
    }

    private static <T extends Activity> T start(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("LICENSE_KEY", "").putExtra("IMAGE_QUALITY", "medium");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idleAll() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private static void assertClosedCancelled(CameraActivity activity) {
        activity.findViewById(R.id.close_camera).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cameraActivityApiOpensCamera2AndCloseCancels() {
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, true);
        CameraActivityApi activity = start(CameraActivityApi.class);

        assertTrue(activity.cameraInfo.useCamera2);
        assertEquals("0", activity.cameraInfo.cameraId);
        CameraConnectionFragment fragment = (CameraConnectionFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertFalse(activity.isFinishing());
        // A failed session is told in a toast; a fragment no longer attached only logs it.
        new CaptureSessionStateCallback(fragment).onConfigureFailed(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        new CaptureSessionStateCallback(new CameraConnectionFragment(null, null, 0, null)).onConfigureFailed(null);
        assertClosedCancelled(activity);
    }

    @Test
    public void detectorOnLegacyCameraSwitchesTorchTakesFramesAndCloseCancels() {
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, true);
        FeatureLicense.detectorEnabled = true;
        DetectorActivityApi activity = start(DetectorActivityApi.class);
        LegacyCameraConnectionFragment fragment = (LegacyCameraConnectionFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertFalse(activity.cameraInfo.useCamera2);

        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Camera camera = LegacyCameraConnectionFragment.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        ToggleButton flash = activity.findViewById(R.id.onOffFlashlight);
        flash.setChecked(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.setChecked(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(size.width, activity.previewWidth);
        // The frame's buffer is queued again for the next frame.
        assertSame(frame, shadowOf(camera).getAddedCallbackBuffers().get(1));

        assertClosedCancelled(activity);
    }

    @Test
    public void detectorOnCamera2SwitchesTorchInThePreviewRequest() {
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, true);
        FeatureLicense.detectorEnabled = true;
        DetectorActivityApi activity = start(DetectorActivityApi.class);
        CameraConnectionFragment fragment = (CameraConnectionFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        SurfaceTexture texture = new SurfaceTexture(0);
        fragment.textureView.setSurfaceTexture(texture);
        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        idleAll();
        // "medium" asks 2880x1620: the smallest size covering it.
        assertEquals(3840, activity.previewWidth);
        assertTrue(fragment.cameraDevice != null);

        ToggleButton flash = activity.findViewById(R.id.onOffFlashlight);
        CaptureRequest.Builder request = ReflectionHelpers.getStaticField(CameraConnectionFragment.class, "previewRequestBuilder");
        flash.setChecked(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        flash.setChecked(false);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request.get(CaptureRequest.FLASH_MODE));
        assertClosedCancelled(activity);
    }

    @Test
    public void flashToggleWithoutFlashShowsDialogWhoseOkFinishes() {
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, false);
        CameraActivityApi activity = start(CameraActivityApi.class);

        ((ToggleButton) activity.findViewById(R.id.onOffFlashlight)).setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraSourcePreviewCoversItsViewAt4To3() {
        RuntimeEnvironment.setQualifiers("land");
        CameraSourcePreview preview = new CameraSourcePreview(RuntimeEnvironment.getApplication(), null);
        View child = preview.getChildAt(0);
        // 640x400 at 4:3 is 640x480, cropped 40 above and below.
        preview.layout(0, 0, 640, 400);
        assertEquals(-40, child.getTop());
        assertEquals(440, child.getBottom());
        assertEquals(0, child.getLeft());
        assertEquals(640, child.getRight());

        RuntimeEnvironment.setQualifiers("port");
        // 400x640 at 3:4 is 480x640, cropped 40 left and right.
        preview.layout(0, 0, 400, 640);
        assertEquals(-40, child.getLeft());
        assertEquals(440, child.getRight());
        assertEquals(0, child.getTop());
        assertEquals(640, child.getBottom());
    }
}
