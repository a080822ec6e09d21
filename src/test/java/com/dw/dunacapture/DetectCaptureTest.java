package com.dw.dunacapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;

import com.dw.dunacapture.activities.LegacyCameraConnectionFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.camera.FeatureLicense;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetectCaptureTest {

    @Before
    public void setUp() {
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

    @Test
    public void capture() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectorActivityApi.class)
                .putExtra("IMAGE_QUALITY", "low").putExtra("ADJUST_AUTO", true)
                .putExtra("CHECK_BLUR", true).putExtra("CHECK_GLARE", true);
        ActivityController<DetectorActivityApi> controller = Robolectric.buildActivity(DetectorActivityApi.class, intent).setup();
        DetectorActivityApi activity = controller.get();
        LegacyCameraConnectionFragment fragment = (LegacyCameraConnectionFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        TextureView tv = fragment.textureView;
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Camera camera = LegacyCameraConnectionFragment.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("DETECT preview " + size.width + "x" + size.height);
        byte[] nv21 = nv21(document(size.width, size.height));
        for (int i = 0; i < 12 && !activity.isFinishing(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(camera).invokePreviewCallback(nv21.clone());
            CountDownLatch latch = new CountDownLatch(1);
            activity.backgroundHandler.post(latch::countDown);
            latch.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            java.lang.reflect.Field f = app.camera.DocumentCaptureActivity.class.getDeclaredField("recognitions"); f.setAccessible(true);
            System.out.println("DETECT frame " + i + " finishing=" + activity.isFinishing() + " recs=" + f.get(activity));
        }
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("DETECT result " + shadowOf(activity).getResultCode() + " " + (result == null ? null : result.getExtras()));
        android.view.View ov = activity.findViewById(R.id.tracking_overlay);
        Bitmap ob = Bitmap.createBitmap(Math.max(1, ov.getWidth()), Math.max(1, ov.getHeight()), Bitmap.Config.ARGB_8888);
        ov.draw(new Canvas(ob));
        int n = 0; for (int y = 0; y < ob.getHeight(); y++) for (int x = 0; x < ob.getWidth(); x++) if (ob.getPixel(x, y) == 0xFF1E88E5) n++;
        System.out.println("DETECT overlay " + ov.getWidth() + "x" + ov.getHeight() + " dots=" + n);
        for (String k : new String[]{"IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING", "IMAGE_OUTPUT_FILE_AUTO_ADJUST"}) {
            Bitmap b = android.graphics.BitmapFactory.decodeFile(result.getStringExtra(k));
            long sum = 0; for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) sum += Color.red(b.getPixel(x, y));
            System.out.println("DETECT file " + k + " " + b.getWidth() + "x" + b.getHeight() + " mean=" + sum / (b.getWidth() * b.getHeight())
              + " corner=" + Color.red(b.getPixel(2, 2)) + " centre=" + Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
        }
    }

    @Test
    public void probe() {
        org.opencv.android.OpenCVLoader.initDebug();
        Bitmap doc = document(640, 480);
        Bitmap a = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        new Canvas(a).drawBitmap(doc, app.logging.ImageUtils.createRotationMatrix(640, 480, 512, 512, 90), null);
        for (int i = 0; i < 3; i++) {
            java.util.ArrayList<app.detection.DetectionResult> r = new java.util.ArrayList<>();
            boolean ok = app.result.DetectionTask.detector.detect(a, false, r);
            System.out.println("DETECT probe " + ok + " " + (r.isEmpty() ? "" : r.get(0).score + " " + r.get(0).corners));
        }
    }

    static Bitmap document(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(30, 30, 30));
        Paint p = new Paint();
        p.setColor(Color.rgb(190, 190, 190));
        c.drawRect(w * 0.2f, h * 0.15f, w * 0.8f, h * 0.85f, p);
        p.setColor(Color.BLACK);
        for (float y = h * 0.25f; y < h * 0.75f; y += 12) {
            for (float x = w * 0.3f; x < w * 0.7f; x += 6) c.drawRect(x, y, x + 3, y + 4, p);
        }
        return bmp;
    }

    static byte[] nv21(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = (byte) (16 + Color.red(bmp.getPixel(x, y)) * 219 / 255);
            }
        }
        java.util.Arrays.fill(out, w * h, out.length, (byte) 128);
        return out;
    }
}
