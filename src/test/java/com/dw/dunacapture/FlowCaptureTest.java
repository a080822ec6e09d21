/*
 * Drives both capture flows end to end under Robolectric. Each test starts a flow activity, takes
 * the child it launched for a result, opens that child for real, acts on it and hands the child's
 * result code and intent back to the flow. The helpers run in that order: start, next, detect or
 * the adjustment steps, then deliver. After that, adjust or assertCancelled reads what the flow
 * finished with. Static feature switches and the flow's camera-running flag are shared by all
 * tests, so they are reset before each one.
 */
package com.dw.dunacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import adjustment.AdjustScreenTest;
import app.camera.FeatureLicense;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two capture flows, each through the real detector and adjustment screens; the test plays
 * Android's part of handing each child's result back to the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowCaptureTest {

    /**
     * The feature switches and the camera flag are static, so a value left by an earlier test
     * would carry into the next one. Each test therefore begins with both features on and no
     * detector counted as open.
     */
    @Before
    public void setUp() {
        FeatureLicense.detectorEnabled = true;
        FeatureLicense.perspectiveEnabled = true;
        // static in the flow: set while its detector is open
        ReflectionHelpers.setStaticField(com.brivovio.sdk.plugin.DunaCaptureActivity.class, "isCameraAlreadyRunning", false);
    }

    /** Starts a flow as the plug-in does; the refused licence only shows its toast. */
    private static Activity start(Class<? extends Activity> flowClass, boolean autoAdjust) {
        // IMAGE_LIMIT_SIZE is in megabytes; the plug-in package's flow test later requires the
        // adjusted file to be at most 0.3 * 1024 * 1024 = 314572.8 bytes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), flowClass)
                .putExtra("lICENSE_SERIAL", "ABCD-1234").putExtra("IMAGE_QUALITY", "medium")
                .putExtra("AUTO_ADJUST", autoAdjust).putExtra("GREY_SCALE", true).putExtra("IMAGE_LIMIT_SIZE", 0.3);
        // setup() runs create, start and resume, so by the time it returns the flow has already
        // shown its toast and launched its first child or its permission request.
        Activity flow = Robolectric.buildActivity(flowClass, intent).setup().get();
        // Every serial is refused, so every start shows the expired-licence toast, yet the flow
        // still goes on to capture, which every later step here relies on.
        assertEquals("A Licença do SDK está expirada!", ShadowToast.getTextOfLatestToast());
        return flow;
    }

    private static IntentForResult next(Activity flow, Class<?> child) {
        // Takes the oldest activity the flow started for a result; calling it again gives the next
        // one, or null once none is left, which is how tests show nothing more was launched.
        IntentForResult started = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(child.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void deliver(Activity flow, IntentForResult started, Activity child) {
        // Keyed by the original intent, so the flow receives the child's code and data under the
        // request it made, as if Android had returned them.
        shadowOf(flow).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The detector's card with a dark bar in its top margin, left of centre: it tells the way the card is turned. */
    private static Bitmap card() {
        // The card spans 512 - 128 = 384 by 408 - 72 = 336, the ratio assertCard expects once the
        // image is turned to portrait.
        Bitmap frame = DetectCaptureTest.frame(128, 72, 512, 408);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The bar, x 140 to 240 and y 78 to 106, lies left of the card's middle x 320 and just
        // inside its top edge at 72. After the flow turns the card upright, the bar must end up at
        // the upper right.
        new Canvas(frame).drawRect(140, 78, 240, 106, paint);
        return frame;
    }

    /** Runs the detector on the card and hands its result to the flow; returns the intent the flow gave it. */
    private static Intent detect(Activity flow) throws Exception {
        IntentForResult detector = next(flow, DetectorActivityApi.class);
        Activity screen = DetectCaptureTest.open(detector.intent);
        assertTrue(DetectCaptureTest.feed(screen, card(), 12));
        deliver(flow, detector, screen);
        // Returns the intent the flow sent to the detector, not the detector's result, so callers
        // can check which extras the flow passed on.
        return detector.intent;
    }

    /** The card upright, not mirrored: portrait, light in its margins, the bar at the upper right. */
    private static void assertCard(String path) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        // Log output only: the file name without its first 37 characters, the size and the byte
        // count; nothing is asserted on it.
        System.out.println(new File(path).getName().substring(37) + ": " + bmp.getWidth() + "x" + bmp.getHeight()
                + ", " + new File(path).length() + " bytes");
        // The width is fixed at 1620. The height follows the card's 384:336 in portrait: 1620 *
        // 384 / 336 = 1851 in integer division, allowed to be off by 60.
        assertEquals(1620, bmp.getWidth());
        assertEquals(1620 * 384 / 336, bmp.getHeight(), 60);
        // Samples all four corners and the middles of the top and bottom margins, as fractions of
        // the size. Only the upper right may be dark. A rotated or mirrored result would darken a
        // different corner and fail both ways.
        for (float[] at : new float[][] {{0.06f, 0.16f}, {0.94f, 0.84f}, {0.06f, 0.84f}, {0.5f, 0.04f}, {0.5f, 0.96f}, {0.94f, 0.16f}}) {
            int red = Color.red(bmp.getPixel((int) (at[0] * bmp.getWidth()), (int) (at[1] * bmp.getHeight())));
            // An exact float comparison works here because the same literals are being compared.
            boolean bar = at[0] == 0.94f && at[1] == 0.16f;
            assertTrue(Arrays.toString(at) + ": " + red, bar ? red < 80 : red > 150);
        }
    }

    /**
     * Runs the adjustment on the captured image and region the flow gave it, presses done and
     * hands the result to the flow; checks the flow's result and returns the adjusted image's path.
     */
    private static String adjust(Activity flow, double limitMb) throws Exception {
        IntentForResult adjustment = next(flow, PerspectiveAdjustmentActivityApi.class);
        String captured = adjustment.intent.getStringExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING");
        System.out.println("region " + Arrays.toString(adjustment.intent.getIntArrayExtra("DETECTED_REGION_EXTRA_PARCELABLE")));
        // The default of -1 stands for a flow that forwards no limit; the plug-in package's flow
        // forwards its 0.3.
        assertEquals(limitMb, adjustment.intent.getDoubleExtra("IMAGE_LIMIT_SIZE", -1), 0);
        Activity screen = AdjustScreenTest.open(adjustment.intent);
        AdjustScreenTest.done(screen);
        deliver(flow, adjustment, screen);
        assertTrue(flow.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        Intent result = shadowOf(flow).getResultIntent();
        String adjusted = result.getStringExtra("RESULT_IMAGE_PATH");
        // The adjusted image is the captured path with _input_image replaced by _adjusted_image.
        assertEquals(captured.replace("_input_image", "_adjusted_image"), adjusted);
        assertEquals("", result.getStringExtra("RESULT_EXTRACTOR"));
        assertEquals("640x480", result.getStringExtra("RESULT_RESOLUTION"));
        assertCard(adjusted);
        return adjusted;
    }

    @Test
    public void dwFlowDetectsAdjustsAndReturnsTheAdjustedImage() throws Exception {
        // The camera must be ready before start, because this flow launches its detector during
        // setup().
        DetectCaptureTest.setUpCamera();
        Activity flow = start(com.dw.dunacapture.DunaCaptureActivity.class, false);
        Intent detector = detect(flow);
        assertEquals("medium", detector.getStringExtra("IMAGE_QUALITY"));
        // The getters default to true, so these checks pass only if the flow sends false
        // explicitly.
        assertFalse(detector.getBooleanExtra("ADJUST_AUTO", true));
        assertFalse(detector.getBooleanExtra("CHECK_BLUR", true));
        adjust(flow, -1);
    }

    @Test
    public void brivovioFlowAsksForTheCameraThenForwardsItsExtras() throws Exception {
        Activity flow = start(com.brivovio.sdk.plugin.DunaCaptureActivity.class, false);
        // API 35: only the camera is asked for, and nothing starts before the answer
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(flow).getLastRequestedPermission().requestedPermissions));
        // The permission request appears as a started activity, and no detector comes before the
        // answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(flow).getNextStartedActivityForResult().intent.getAction());
        DetectCaptureTest.setUpCamera();
        // The camera is set up only now; granting the permission under request code 1000 makes the
        // flow launch its detector.
        flow.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent detector = detect(flow);
        assertTrue(detector.getBooleanExtra("GREY_SCALE", false));
        // The serial given under lICENSE_SERIAL reaches the detector as LICENSE_KEY.
        assertEquals("ABCD-1234", detector.getStringExtra("LICENSE_KEY"));
        assertTrue(detector.getBooleanExtra("CHECK_BLUR", false));
        String adjusted = adjust(flow, 0.3);
        assertTrue(new File(adjusted).length() <= 0.3 * 1024 * 1024);
    }

    @Test
    public void autoAdjustReturnsTheDetectorsCropWhichANewCancelledCaptureKeeps() throws Exception {
        DetectCaptureTest.setUpCamera();
        for (Class<? extends Activity> flowClass : Arrays.asList(com.dw.dunacapture.DunaCaptureActivity.class,
                com.brivovio.sdk.plugin.DunaCaptureActivity.class)) {
            Activity flow = start(flowClass, true);
            // With auto adjust on, the detector's result ends the flow at once; no adjustment
            // screen is opened.
            detect(flow);
            assertTrue(flow.isFinishing());
            String path = shadowOf(flow).getResultIntent().getStringExtra("RESULT_IMAGE_PATH");
            // the detector's own auto crop of the region
            assertTrue(path, path.endsWith("_output_image.jpg"));
            assertCard(path);
            // A second capture on the same flow class is closed from the detector. The first
            // capture's file must survive that cancel.
            flow = start(flowClass, true);
            IntentForResult detector = next(flow, DetectorActivityApi.class);
            Activity screen = DetectCaptureTest.open(detector.intent);
            screen.findViewById(R.id.close_camera).performClick();
            deliver(flow, detector, screen);
            assertCancelled(flow);
            assertTrue(new File(path).exists());
        }
    }

    @Test
    public void brivovioFlowEndsWhenTheCameraIsDeniedAmongOtherGrants() {
        Activity flow = start(com.brivovio.sdk.plugin.DunaCaptureActivity.class, false);
        shadowOf(flow).getNextStartedActivityForResult(); // the permission request
        // The camera is denied while both storage permissions are granted; the camera result alone
        // decides the outcome.
        flow.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(flow.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
        // Nothing was launched after the denial, not even a detector.
        assertNull(shadowOf(flow).getNextStartedActivityForResult());
    }

    @Test
    public void recreatedBrivovioFlowOpensNoSecondDetector() {
        DetectCaptureTest.setUpCamera();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.brivovio.sdk.plugin.DunaCaptureActivity.class)
                .putExtra("lICENSE_SERIAL", "ABCD-1234");
        ActivityController<com.brivovio.sdk.plugin.DunaCaptureActivity> flow =
                Robolectric.buildActivity(com.brivovio.sdk.plugin.DunaCaptureActivity.class, intent).setup();
        next(flow.get(), DetectorActivityApi.class);
        // recreate() rebuilds the activity. The static camera flag is still set by the first
        // instance, so the new one starts no second detector.
        assertNull(shadowOf(flow.recreate().get()).getNextStartedActivityForResult());
    }

    @Test
    public void cancelEndsWithAnEmptyPathAndPurgesTheCapture() throws Exception {
        DetectCaptureTest.setUpCamera();
        // the adjustment's close, after a capture
        Activity flow = start(com.dw.dunacapture.DunaCaptureActivity.class, false);
        detect(flow);
        IntentForResult adjustment = next(flow, PerspectiveAdjustmentActivityApi.class);
        Activity screen = AdjustScreenTest.open(adjustment.intent);
        screen.findViewById(R.id.close).performClick();
        deliver(flow, adjustment, screen);
        assertCancelled(flow);
        // After the adjustment is closed, the flow's dunacapture folder under its files directory
        // must be empty.
        assertEquals("[]", Arrays.toString(new File(flow.getFilesDir(), "dunacapture").list()));
        // the detector's close, the permission already granted
        flow = start(com.brivovio.sdk.plugin.DunaCaptureActivity.class, true);
        // No permission request comes first here, so the first child is the detector itself.
        IntentForResult detector = next(flow, DetectorActivityApi.class);
        screen = DetectCaptureTest.open(detector.intent);
        screen.findViewById(R.id.close_camera).performClick();
        deliver(flow, detector, screen);
        assertCancelled(flow);
    }

    /**
     * A cancel still ends with RESULT_OK, unlike a denied camera, which gives RESULT_CANCELED. The
     * caller tells a cancel apart by the empty path and resolution.
     */
    private static void assertCancelled(Activity flow) {
        assertTrue(flow.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        Intent result = shadowOf(flow).getResultIntent();
        assertEquals("", result.getStringExtra("RESULT_IMAGE_PATH"));
        assertEquals("", result.getStringExtra("RESULT_RESOLUTION"));
    }
}
