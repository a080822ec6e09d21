package com.dw.dunacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import app.camera.FeatureLicense;
import app.detection2.QuadDetector;
import app.detection2.QuadHistoryNode;
import com.dw.dunacapture.activities.LegacyCameraConnectionFragment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The detector screen on a legacy back camera (Robolectric's camera shadows): frames go in as
 * NV21 through the preview callback the camera calls, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectCaptureTest {
    private static final int W = 640, H = 480; // Robolectric's camera preview size

    @Before
    public void setUp() {
        setUpCamera();
    }

    /** A legacy back camera, the CAMERA permission and the detector licensed. */
    static void setUpCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        FeatureLicense.detectorEnabled = true;
    }

    private static Activity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), DetectorActivityApi.class)
                .putExtra("IMAGE_QUALITY", "low").putExtra("ADJUST_AUTO", true)
                .putExtra("CHECK_BLUR", true).putExtra("CHECK_GLARE", true));
    }

    /** Opens the screen and hands the texture to the legacy fragment, which opens the camera. */
    static Activity open(Intent intent) {
        DetectorActivityApi activity = Robolectric.buildActivity(DetectorActivityApi.class, intent).setup().get();
        LegacyCameraConnectionFragment fragment = (LegacyCameraConnectionFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        fragment.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Camera.Size size = LegacyCameraConnectionFragment.camera.getParameters().getPreviewSize();
        assertEquals(W + "x" + H, size.width + "x" + size.height);
        return activity;
    }

    /** Feeds up to n frames, 100 ms apart, each processed before the next; true once the screen finishes. */
    static boolean feed(Activity activity, Bitmap frame, int n) throws Exception {
        DetectorActivityApi screen = (DetectorActivityApi) activity;
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128); // grey: no colour
        for (int i = 0; i < W * H; i++) nv21[i] = (byte) (16 + Color.red(frame.getPixel(i % W, i / W)) * 219 / 255);
        for (int i = 0; i < n && !activity.isFinishing(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(LegacyCameraConnectionFragment.camera).invokePreviewCallback(nv21.clone());
            CountDownLatch done = new CountDownLatch(1);
            screen.backgroundHandler.post(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.isFinishing();
    }

    /** A dark frame with a grey card (x 128..512, y 72..408) printed with dark dots, or nothing. */
    static Bitmap frame(float left, float top, float right, float bottom) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(30, 30, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(190, 190, 190));
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.BLACK);
        for (float y = top + 40; y < bottom - 40; y += 12) {
            for (float x = left + 50; x < right - 50; x += 6) canvas.drawRect(x, y, x + 3, y + 4, paint);
        }
        return bmp;
    }

    @Test
    public void stableDocumentIsCapturedCroppedAndReturned() throws Exception {
        Activity activity = open();
        assertTrue(feed(activity, frame(128, 72, 512, 408), 12));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The detector's history keeps at most 15 quads, however many frames add to it.
        Bitmap analysis = Bitmap.createScaledBitmap(frame(128, 72, 512, 408), 512, 512, true);
        for (int i = 0; i < 12; i++) new QuadDetector().detect(analysis, false, new java.util.ArrayList<>());
        int kept = 0;
        for (QuadHistoryNode n = QuadDetector.historyHead; n != null; n = n.next) kept++;
        assertEquals(15, kept);
        Intent result = shadowOf(activity).getResultIntent();
        String input = result.getStringExtra("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING");
        String output = result.getStringExtra("IMAGE_OUTPUT_FILE_AUTO_ADJUST");
        String dir = new File(activity.getFilesDir(), "dunacapture").getPath();
        assertTrue(input, input.matches(dir + "/[0-9a-f-]{36}_input_image\\.jpg"));
        assertEquals(input.replace("_input_image", "_output_image"), output);
        assertEquals(W + "x" + H, result.getStringExtra("IMAGE_RESOLUTION_DETECTED"));
        // The card's corners in the frame, as bl, tl, tr, br.
        int[] region = result.getIntArrayExtra("DETECTED_REGION_EXTRA_PARCELABLE");
        int[] card = {128, 408, 128, 72, 512, 72, 512, 408};
        for (int i = 0; i < 8; i++) assertEquals(Arrays.toString(region), card[i], region[i], 12);
        Bitmap saved = BitmapFactory.decodeFile(input);
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        // The crop is the card alone, turned upright and scaled to the 1920x1080 output size.
        Bitmap crop = BitmapFactory.decodeFile(output);
        assertEquals(1080, crop.getWidth());
        assertEquals(1242, crop.getHeight(), 40);
        for (float[] at : new float[][] {{0.1f, 0.1f}, {0.9f, 0.1f}, {0.1f, 0.9f}, {0.9f, 0.9f}}) {
            assertTrue(Color.red(crop.getPixel((int) (at[0] * crop.getWidth()), (int) (at[1] * crop.getHeight()))) > 150);
        }
        // The overlay drew the corner dots, one in each quarter of the screen.
        View overlay = activity.findViewById(R.id.tracking_overlay);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int dotColour = activity.getColor(R.color.adjustment_point_color_duna);
        int[] quarters = new int[4];
        for (int y = 0; y < drawn.getHeight(); y++) for (int x = 0; x < drawn.getWidth(); x++) {
            if (drawn.getPixel(x, y) == dotColour) quarters[(x * 2 / drawn.getWidth()) + 2 * (y * 2 / drawn.getHeight())]++;
        }
        for (int count : quarters) assertTrue(Arrays.toString(quarters), count > 0);
    }

    @Test
    public void noDocumentNoCapture() throws Exception {
        Activity activity = open();
        // Nothing in view, then a card too small to be a document (about 9% of the frame).
        assertFalse(feed(activity, frame(0, 0, 0, 0), 8));
        assertFalse(feed(activity, frame(250, 170, 410, 340), 8));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        File dir = new File(activity.getFilesDir(), "dunacapture");
        assertTrue(!dir.exists() || dir.list().length == 0);

        // A capture that cannot be written (a file stands where its folder goes) ends cancelled.
        dir.delete();
        new java.io.FileOutputStream(dir).close();
        activity = open();
        assertTrue(feed(activity, frame(128, 72, 512, 408), 12));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
