/*
 * Drives the perspective adjustment screen under Robolectric on a synthetic 400x300 JPEG that
 * setUp writes to the app's files directory. The tests cover corner dragging and clamping, output
 * size and the byte limit, close, refusal of a degenerate quad, undo, rotate, the orientation
 * returned by the text recognition screen, and missing or narrow input. Every test opens the
 * screen through open, which answers its request 1002 with an orientation result and then gives
 * the window focus; done presses the done button and polls the main looper until the screen
 * finishes. setUp sets static fields on FeatureLicense and DocumentCaptureActivity; tearDown
 * clears only outputSize, so a perspectiveEnabled left false is restored by the next setUp.
 */
package adjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;

import app.camera.DocumentCaptureActivity;
import app.camera.FeatureLicense;
import com.dw.dunacapture.PerspectiveAdjustmentActivityApi;
import com.dw.dunacapture.R;
import com.dw.dunacapture.TextRecognitionActivityApi;
import com.dw.dunacapture.perspectiveadjustment.view.PerspectiveAdjustmentOverlayView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdjustScreenTest {
    /** Corners of the page in the 400x300 photo, in the order the screen takes them: BL, TL, TR, BR. */
    static final int[] PAGE = {50, 260, 50, 40, 350, 40, 350, 260};
    /**
     * Path of the JPEG written in setUp; two tests overwrite this same file with their own photo
     * before opening the screen.
     */
    String input;

    @Before
    public void setUp() throws Exception {
        // Loads OpenCV's native library in-process before any screen is started.
        OpenCVLoader.initDebug();
        FeatureLicense.perspectiveEnabled = true;
        // The size assertions depend on this value: a portrait page is fitted 1080 wide, the short
        // side of 1920x1080.
        DocumentCaptureActivity.outputSize = new Size(1920, 1080);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A grey photo of a white page, with random grain so its JPEG has some weight
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(50, 40, 350, 260, paint);
        java.util.Random random = new java.util.Random(1);
        // Cycles x through 0..399 ten times, drawing 3 px wide strokes with random vertical ends;
        // seed 1 keeps the pattern, and so the byte counts, the same on every run.
        for (int i = 0; i < 4000; i++) {
            // The OR with 0xff000000 forces full alpha, so every stroke is opaque.
            paint.setColor(random.nextInt() | 0xff000000);
            canvas.drawRect(i % 400, random.nextInt(300), i % 400 + 3, random.nextInt(300), paint);
        }
        // The file name ends in "input_image.jpg", which the first test rewrites to
        // "adjusted_image.jpg" to predict the output path.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dunacapture");
        dir.mkdirs();
        File file = new File(dir, "a1_input_image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        input = file.getPath();
    }

    @After
    public void tearDown() {
        // Static state outlives the test instance, so it is cleared to keep it out of other test
        // classes.
        DocumentCaptureActivity.outputSize = null;
    }

    /**
     * region is eight ints in PAGE's corner order; limitMb goes to IMAGE_LIMIT_SIZE, and the tests
     * that do not check the file size pass -1.
     */
    PerspectiveAdjustmentActivityApi open(int[] region, double limitMb) {
        return open(new Intent(RuntimeEnvironment.getApplication(), PerspectiveAdjustmentActivityApi.class)
                .putExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING", input)
                .putExtra("DETECTED_REGION_EXTRA_PARCELABLE", region)
                .putExtra("IMAGE_LIMIT_SIZE", limitMb));
    }

    /** Starts the screen, answers its orientation request (1002) as the OCR screen would, then gives it focus. */
    public static PerspectiveAdjustmentActivityApi open(Intent intent) {
        // Orientation "0" is the default answer.
        return open(intent, new Intent().putExtra("DOCUMENT_CORRECT_ORIENTATION", "0"));
    }

    /**
     * setup() runs create, start and resume, so the screen must already have asked for the
     * recognition screen. If it has not, getNextStartedActivityForResult gives null and the next
     * line fails.
     */
    static PerspectiveAdjustmentActivityApi open(Intent intent, Intent orientation) {
        org.robolectric.android.controller.ActivityController<PerspectiveAdjustmentActivityApi> controller =
                Robolectric.buildActivity(PerspectiveAdjustmentActivityApi.class, intent).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(1002, asked.requestCode);
        assertEquals(TextRecognitionActivityApi.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(intent.getStringExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING"), asked.intent.getStringExtra("IMAGE_INPUT_PATH"));
        // Only after this result arrives and the window gains focus do the tests read
        // overlay.displayCorners and imageBounds.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, orientation);
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /**
     * All three events share downTime t and are 10 ms apart. They are dispatched straight to the
     * overlay, so the coordinates are in the overlay's own space.
     */
    static void drag(PerspectiveAdjustmentOverlayView overlay, PointF from, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Presses done and waits for the screen to finish; returns the result's path. */
    public static String done(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.done).performClick();
        // Polls for at most 600 × 50 ms = 30 s of real time. Sleeping lets work off the main
        // thread progress, and idling runs whatever it posts back, including the finish.
        for (int i = 0; i < 600 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING");
    }

    /**
     * With inJustDecodeBounds, decodeFile returns no bitmap and fills only outWidth and outHeight
     * from the file header.
     */
    static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void doneAfterADragReturnsTheAdjustedFile() throws Exception {
        // 0.2 MB works out to 0.2 × 1024 × 1024 = 209715.2 bytes, the bound checked at the end.
        PerspectiveAdjustmentActivityApi screen = open(PAGE, 0.2);
        PerspectiveAdjustmentOverlayView overlay = screen.imageView.overlayView;
        // The photo is shown turned 90 degrees: the page's bottom-right on screen is corner 2.
        // Dragged far past the image, it stops at the image's corner.
        drag(overlay, overlay.displayCorners[2], 5000, 5000);
        // The tolerance of 0.001 shows the corner lands exactly on imageBounds' bottom-right and
        // not near it.
        assertEquals(overlay.imageBounds.right, overlay.displayCorners[2].x, 0.001);
        assertEquals(overlay.imageBounds.bottom, overlay.displayCorners[2].y, 0.001);

        String output = done(screen);
        // The path is expected to change only in its suffix, for example a1_input_image.jpg
        // becomes a1_adjusted_image.jpg in the same folder.
        assertEquals(input.replace("input_image.jpg", "adjusted_image.jpg"), output);
        BitmapFactory.Options size = bounds(output);
        System.out.println("adjusted after drag: " + size.outWidth + "x" + size.outHeight + ", "
                + new File(output).length() + " bytes");
        // The page is now 240x325 image pixels, fitted into 1080 wide (outputSize 1920x1080 turned)
        assertEquals(1080, size.outWidth);
        // 325 / (240 / 1080f) = 1462.5, truncated to 1462.
        assertEquals(1462, size.outHeight);
        // 393546 bytes at imwrite's quality; re-encoded to keep under the 0.2 MB limit
        assertTrue(new File(output).length() <= 0.2 * 1024 * 1024);
    }

    @Test
    public void closeCancelsInvalidQuadIsRefusedRotateTurnsTheOutput() throws Exception {
        // This first screen is opened only to be closed; close must finish it with RESULT_CANCELED
        // at once, with no background wait.
        PerspectiveAdjustmentActivityApi screen = open(PAGE, -1);
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen = open(PAGE, -1);
        PerspectiveAdjustmentOverlayView overlay = screen.imageView.overlayView;
        PointF first = new PointF(overlay.displayCorners[0].x, overlay.displayCorners[0].y);
        // Dropping corner 2 onto corner 0 makes two corners coincide, so isValidQuad reports
        // false.
        drag(overlay, overlay.displayCorners[2], first.x, first.y);
        assertFalse(overlay.isValidQuad());
        screen.findViewById(R.id.done).performClick();
        // Idling lets the refusal toast be posted before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.invalid_selection), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Undo reverts the drag and restores PAGE's valid quad, so the rotate and done that follow
        // work on the original page.
        screen.findViewById(R.id.undo).performClick();
        assertTrue(overlay.isValidQuad());
        screen.findViewById(R.id.rotate).performClick();
        BitmapFactory.Options size = bounds(done(screen));
        System.out.println("adjusted after rotate: " + size.outWidth + "x" + size.outHeight);
        // The 220x300 page, turned, fits 1080 wide: 220 / (300 / 1080f) = 791.99994, truncated
        assertEquals(1080, size.outWidth);
        assertEquals(791, size.outHeight);

        // The whole photo, untouched and not turned, comes back as the input file itself
        screen = open(new int[] {0, 300, 0, 0, 400, 0, 400, 300}, -1);
        // The path equals the input's, with no adjusted copy written.
        assertEquals(input, done(screen));

        FeatureLicense.perspectiveEnabled = false;
        // Reuses the last intent but runs only create(); with the licence flag off the screen
        // finishes cancelled during onCreate.
        screen = Robolectric.buildActivity(PerspectiveAdjustmentActivityApi.class, screen.getIntent()).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void recognisedOrientationTurnsTheOutput() throws Exception {
        // The page's top is the photo's right edge, marked black: the OCR screen reads it at 270
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The black band covers x 360..400, the photo's rightmost 40 px.
        new Canvas(photo).drawRect(360, 0, 400, 300, paint);
        // Overwrites setUp's file in place, so input still points to it.
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PerspectiveAdjustmentActivityApi screen = open(new Intent(RuntimeEnvironment.getApplication(), PerspectiveAdjustmentActivityApi.class)
                .putExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING", input)
                .putExtra("DETECTED_REGION_EXTRA_PARCELABLE", new int[] {0, 300, 0, 0, 400, 0, 400, 300}),
                new Intent().putExtra("DOCUMENT_CORRECT_ORIENTATION", "270").putExtra("DOCUMENT_INFORMATION_DETECTED", "{}"));
        Bitmap adjusted = BitmapFactory.decodeFile(done(screen));
        // A dark top row and a light bottom row show the band, the page's top, ending up at the
        // top of the output once 270 is applied.
        assertTrue(Color.red(adjusted.getPixel(adjusted.getWidth() / 2, 5)) < 100);
        assertTrue(Color.red(adjusted.getPixel(adjusted.getWidth() / 2, adjusted.getHeight() - 5)) > 150);
    }

    @Test
    public void missingPhotoCancelsNarrowPhotoKeepsItsRegion() throws Exception {
        // setup() on a path that does not exist must finish the screen with RESULT_CANCELED.
        Activity screen = Robolectric.buildActivity(PerspectiveAdjustmentActivityApi.class,
                new Intent(RuntimeEnvironment.getApplication(), PerspectiveAdjustmentActivityApi.class)
                        .putExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING", input + ".missing")
                        .putExtra("DETECTED_REGION_EXTRA_PARCELABLE", PAGE)).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // no photo path at all
        screen = Robolectric.buildActivity(PerspectiveAdjustmentActivityApi.class,
                new Intent(RuntimeEnvironment.getApplication(), PerspectiveAdjustmentActivityApi.class)
                        .putExtra("DETECTED_REGION_EXTRA_PARCELABLE", PAGE)).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // A photo taller than the screen is wide but under half its height wide is loaded unscaled.
        try (FileOutputStream out = new FileOutputStream(input)) {
            // 200x400 is narrower than the 400x300 photo used elsewhere, which exercises the
            // branch described by the comment above.
            Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PerspectiveAdjustmentOverlayView overlay = open(new int[] {0, 400, 0, 0, 200, 0, 200, 400}, -1).imageView.overlayView;
        System.out.println("narrow photo: " + overlay.imageBounds + " " + java.util.Arrays.toString(overlay.displayCorners));
        // A 1 px tolerance allows for rounding; corner 2 sitting on the image's bottom-right shows
        // the full-photo region was kept.
        assertEquals(overlay.imageBounds.right, overlay.displayCorners[2].x, 1);
        assertEquals(overlay.imageBounds.bottom, overlay.displayCorners[2].y, 1);
    }
}
