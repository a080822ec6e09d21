/*
 * Exercises the image helpers of the capture pipeline under Robolectric, with OpenCV's native
 * library loaded once for the class. The tests cover YUV-to-ARGB conversion, the rotation-and-fit
 * matrix, JPEG encoding with optional grey output and a byte limit, glare detection on grey mats,
 * and a perspective crop from one file on disk to another. Each test builds its own synthetic
 * input (solid colours, seeded noise, a drawn card), so every expected value follows from the
 * arithmetic of that input. The crop test writes its input with toJpegBytes, so it also depends on
 * that encoder.
 */
package app.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Size;

import app.imageio.PerspectiveCropper;
import app.logging.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

/** ImageUtils, ReflectionDetector and PerspectiveCropper, the helpers the capture pipeline runs on. */
@RunWith(RobolectricTestRunner.class)
public class DetectImageToolsTest {

    @BeforeClass
    public static void loadOpenCv() {
        // initDebug loads the native library that every Mat below needs; asserting here stops the
        // class with a clear cause instead of failing in each test.
        assertTrue(OpenCVLoader.initDebug());
    }

    @Test
    public void yuvToArgbGivesGreyAndPrimaries() {
        // Y 235 with neutral chroma (128 for both) is studio-range white, yet the test pins 0xFE
        // per channel rather than 0xFF.
        assertEquals(0xFFFEFEFE, ImageUtils.yuvToArgb(235, 128, 128)); // white
        assertEquals(0xFF000000, ImageUtils.yuvToArgb(10, 128, 128));  // below 16 clamps to black
        // Red is also pinned at FE while green and blue reach FF, so the exact constants of the
        // conversion show in these values; changing them moves the expected results.
        assertEquals(0xFFFE0000, ImageUtils.yuvToArgb(81, 90, 240));   // red
        assertEquals(0xFF00FF00, ImageUtils.yuvToArgb(145, 54, 34));   // green
        assertEquals(0xFF0000FF, ImageUtils.yuvToArgb(41, 240, 110));  // blue
    }

    @Test
    public void rotationMatrixTurnsAndScalesIntoTheCanvas() {
        // Source points as x,y pairs: top-left, top-right and centre of a 640x480 frame, mapped in
        // place.
        float[] pts = {0, 0, 640, 0, 320, 240};
        // Each axis is scaled on its own: after the quarter turn the 640 side maps to 512 (0.8)
        // and the 480 side to 512 (about 1.07), so the square is filled rather than the aspect
        // being kept.
        ImageUtils.createRotationMatrix(640, 480, 512, 512, 90).mapPoints(pts);
        // Turned clockwise: top-left goes to top-right, top-right to bottom-right, centre stays.
        assertArrayEquals(new float[] {512, 0, 512, 512, 256, 256}, pts, 0.01f);
        pts = new float[] {640, 480};
        // Without rotation the bottom-right corner 640,480 lands on 320,240, a plain halving on
        // both axes.
        ImageUtils.createRotationMatrix(640, 480, 320, 240, 0).mapPoints(pts);
        assertArrayEquals(new float[] {320, 240}, pts, 0.01f);
    }

    @Test
    public void jpegBytesKeepColourOrGoGreyAndShrinkToTheLimit() {
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A single strong colour fills the bitmap, so any one decoded pixel stands for the whole
        // image.
        red.eraseColor(Color.rgb(220, 30, 30));
        byte[] jpg = ImageUtils.toJpegBytes(red, false, 95);
        int px = BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getPixel(10, 10);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 50 && Color.blue(px) < 50);
        // The second argument set to true asks for grey output, so the decoded pixel must have
        // equal channels.
        jpg = ImageUtils.toJpegBytes(red, true, 95);
        px = BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getPixel(10, 10);
        assertTrue(Color.red(px) == Color.green(px) && Color.green(px) == Color.blue(px));
        // 220, 30, 30 gives 65.8 + 17.6 + 3.4 = 86.8, hence 87, with 5 of slack for JPEG loss.
        assertEquals(87, Color.red(px), 5); // luma of the RGBA red: 0.299 R + 0.587 G + 0.114 B

        Bitmap noise = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // Seeded random colours compress poorly, so the JPEG size falls clearly with each quality
        // step and the limits below separate the cases.
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        int q95 = ImageUtils.toJpegBytes(noise, false, 95).length;
        // The size at quality 79 is the smallest the limited encoder can return when it starts
        // from 95.
        int q79 = ImageUtils.toJpegBytes(noise, false, 79).length;
        // Fits at once: the first encoding is kept.
        assertEquals(q95, ImageUtils.compressToJpegWithinLimit(noise, null, q95 + 1, 95).length);
        // Between: the first quality that fits, so under the limit but above the floor's size.
        int mid = (q95 + q79) / 2;
        // A limit halfway between the two sizes is met neither by the first try nor only at the
        // floor.
        int got = ImageUtils.compressToJpegWithinLimit(noise, null, mid, 95).length;
        assertTrue(got <= mid && got > q79);
        // Out of reach: stops once the quality is no longer above 80 (95, 93, ..., 81, 79).
        assertEquals(q79, ImageUtils.compressToJpegWithinLimit(noise, null, 1000, 95).length);
    }

    @Test
    public void glareOnlyWithABrightPatch() {
        // A flat mid-grey mat has no bright pixels, so no glare.
        Mat plain = new Mat(100, 100, CvType.CV_8UC1, new Scalar(100));
        assertFalse(ReflectionDetector.INSTANCE.hasGlare(plain));
        // An all-bright mat is not glare either, so brightness alone is not enough; the patch case
        // below differs only in having a darker surround.
        assertFalse(ReflectionDetector.INSTANCE.hasGlare(new Mat(100, 100, CvType.CV_8UC1, new Scalar(250))));
        Mat patch = plain.clone();
        // submat shares memory with patch, so setTo writes the bright 30x30 square, 9% of the
        // area, into patch itself.
        patch.submat(new Rect(0, 0, 30, 30)).setTo(new Scalar(250));
        assertTrue(ReflectionDetector.INSTANCE.hasGlare(patch));
    }

    @Test
    public void cropAndSaveCutsTheQuadTurnedUpright() throws Exception {
        // A 240x180 light card at (80,60) in a 400x300 dark photo, with a dark mark in its top-left.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(20, 20, 20));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 230, 230));
        canvas.drawRect(80, 60, 320, 240, paint);
        paint.setColor(Color.BLACK);
        // The card spans x 80..320 and y 60..240 (240x180); this black square covers its top-left
        // 40x40.
        canvas.drawRect(80, 60, 120, 100, paint);
        // nanoTime gives each run its own folder, so mkdirs returns true; it returns false if the
        // folder already exists.
        File dir = new File(System.getProperty("java.io.tmpdir"), "detect-crop-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        File in = new File(dir, "in.jpg");
        File out = new File(dir, "out.jpg");
        try (FileOutputStream fos = new FileOutputStream(in)) {
            // cropAndSave reads from a path, so the photo goes to disk as a colour JPEG first.
            fos.write(ImageUtils.toJpegBytes(photo, false, 95));
        }
        // The corners go in as x,y pairs in top-left, top-right, bottom-right, bottom-left order,
        // exactly the card's edges, with 640x480 as the target size.
        PerspectiveCropper.INSTANCE.cropAndSave(in.getPath(), out.getPath(),
                new int[] {80, 60, 320, 60, 320, 240, 80, 240}, new Size(640, 480));
        Bitmap crop = BitmapFactory.decodeFile(out.getPath());
        // Turned 90 clockwise (180x240) and scaled to fit 480x640.
        assertEquals(480, crop.getWidth());
        // 180x240 scaled by 8/3 is exactly 480x640, so both sides are pinned with no tolerance.
        assertEquals(640, crop.getHeight());
        // Only the card is left; its marked top-left corner is now top-right.
        assertTrue(Color.red(crop.getPixel(20, 20)) > 200);
        // Samples 20 pixels in from three corners must all be light card, so no dark background
        // was kept.
        assertTrue(Color.red(crop.getPixel(460, 620)) > 200);
        assertTrue(Color.red(crop.getPixel(20, 620)) > 200);
        // The 40x40 mark scales to about 107 pixels and after the clockwise turn covers x 373..480
        // and y 0..107, so 440,40 falls inside it.
        assertTrue(Color.red(crop.getPixel(440, 40)) < 50);
    }
}
