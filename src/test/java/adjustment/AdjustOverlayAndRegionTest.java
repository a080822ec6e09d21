/*
 * Exercises the perspective-adjustment views and region helpers under Robolectric. One test drags
 * the overlay's corners and edge midpoints with synthetic touches, then checks clamping to the
 * image, the mapping back to image pixels and the quad validity colours. Another checks UPoint
 * rotation and PerspectiveImage parcelling, and that URegion.transformAndSave straightens a drawn
 * trapezoid into a filled output. The last two lay out and draw GraphicOverlay and
 * PerspectiveAdjustmentImageView at 400x300 and check the image view's padding, image bounds and
 * loupe handling.
 */
package adjustment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.camera.DocumentCaptureActivity;
import com.dw.dunacapture.ocr.GraphicOverlay;
import com.dw.dunacapture.perspectiveadjustment.model.PerspectiveImage;
import com.dw.dunacapture.perspectiveadjustment.view.PerspectiveAdjustmentImageView;
import com.dw.dunacapture.perspectiveadjustment.view.PerspectiveAdjustmentOverlayView;
import com.dw.dunacapture.utils.UPoint;
import com.dw.dunacapture.utils.URegion;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustOverlayAndRegionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void touch(PerspectiveAdjustmentOverlayView view, int action, float x, float y) {
        // A single-pointer event at (x, y) with zero times and meta state; dispatchTouchEvent
        // sends it through the view's normal touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void overlayDragsCornersAndEdgesInsideTheImage() {
        PerspectiveAdjustmentOverlayView overlay = new PerspectiveAdjustmentOverlayView(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(overlay);
        // A 400x300 image shown at half size from (10, 20)
        overlay.setImageOriginalWidth(400);
        overlay.setImageOriginalHeight(300);
        // The image is shown as 200x150 at (10, 20), so one image pixel is 0.5 on screen: image
        // (400, 300) shows at (10 + 200, 20 + 150) = (210, 170).
        overlay.setImageBounds(new RectF(10, 20, 210, 170));
        overlay.setCorners(new PointF[] {new PointF(0, 0), new PointF(400, 0), new PointF(400, 300), new PointF(0, 300)});
        assertEquals(210, overlay.displayCorners[2].x, 0.001);
        assertEquals(170, overlay.displayCorners[2].y, 0.001);
        // Midpoint 0 is the top edge, halfway between (10, 20) and (210, 20); midpoint 3 is the
        // left edge, halfway between (10, 170) and (10, 20).
        assertEquals(new PointF(110, 20), PerspectiveAdjustmentOverlayView.midpoints(overlay.displayCorners)[0]);
        assertEquals(new PointF(10, 95), PerspectiveAdjustmentOverlayView.midpoints(overlay.displayCorners)[3]);
        assertTrue(overlay.isValidQuad());

        // The top edge by its midpoint: upwards it stops at the image's top, then moves down as one
        touch(overlay, MotionEvent.ACTION_DOWN, 110, 20);
        // Moving up 100 from y 20 would reach -80, but the edge stops at the image top, y 20.
        touch(overlay, MotionEvent.ACTION_MOVE, 110, -80);
        assertEquals(20, overlay.displayCorners[0].y, 0.001);
        // The edge moves by the finger's total offset from the down point, 70 - 20 = 50, so both
        // top corners end at y 70.
        touch(overlay, MotionEvent.ACTION_MOVE, 110, 50);
        touch(overlay, MotionEvent.ACTION_MOVE, 110, 70);
        touch(overlay, MotionEvent.ACTION_UP, 110, 70);
        assertEquals(70, overlay.displayCorners[0].y, 0.001);
        assertEquals(70, overlay.displayCorners[1].y, 0.001);
        // Once the finger lifts, the snapshot's midpoints match the moved edge, so later hit tests
        // find it there.
        assertEquals(new PointF(110, 70), overlay.snapshot.midpoints[0]);

        // A corner dragged out of the image stops at its edge; the corners read back in image pixels
        touch(overlay, MotionEvent.ACTION_DOWN, 210, 170);
        // Corner 2 heads from (210, 170) toward (400, 150): x stops at the image's right edge,
        // 210, while y follows to 150.
        touch(overlay, MotionEvent.ACTION_MOVE, 400, 150);
        touch(overlay, MotionEvent.ACTION_UP, 400, 150);
        PointF[] corners = overlay.getCorners();
        // Read back as ((x - 10) * 2, (y - 20) * 2): corner 0 at (10, 70) gives (0, 100) and
        // corner 2 at (210, 150) gives (400, 260).
        assertEquals(new PointF(0, 100), corners[0]);
        assertEquals(new PointF(400, 260), corners[2]);
        assertTrue(overlay.isValidQuad());

        // A corner laid on its opposite makes the quad invalid, drawn in the invalid colour
        touch(overlay, MotionEvent.ACTION_DOWN, 210, 150);
        // Corner 2 dropped onto corner 0 at (10, 70) collapses the quad, so validity fails while
        // the drag is still in progress.
        touch(overlay, MotionEvent.ACTION_MOVE, 10, 70);
        assertFalse(overlay.isValidQuad());
        assertEquals(overlay.invalidColor, overlay.edgePaint.getColor());
        // Moving back to the start point before lifting restores a valid quad and the valid
        // colour.
        touch(overlay, MotionEvent.ACTION_MOVE, 210, 150);
        touch(overlay, MotionEvent.ACTION_UP, 210, 150);
        assertTrue(overlay.isValidQuad());
        assertEquals(overlay.validColor, overlay.edgePaint.getColor());
        // So is a convex quad of 250 square pixels whose box is under a tenth of the image each way
        overlay.setCorners(new PointF[] {new PointF(0, 0), new PointF(50, 0), new PointF(50, 20), new PointF(0, 20)});
        assertFalse(overlay.isValidQuad());
    }

    @Test
    public void regionsTravelInParcelsAndTransformAndSaveStraightensThePage() throws Exception {
        // (10, 0) turned by 90 degrees about the origin gives (0, 10); (15, 5) turned by -90 about
        // (5, 5) is (10, 0) relative, which becomes (0, -10) and so (5, -5).
        UPoint turned = new UPoint(10, 0).rotateAround(new UPoint(0, 0), 90);
        assertEquals(0, turned.x);
        assertEquals(10, turned.y);
        turned = new UPoint(15, 5).rotateAround(new UPoint(5, 5), -90);
        assertEquals(5, turned.x);
        assertEquals(-5, turned.y);

        URegion region = new URegion(new UPoint[] {new UPoint(1, 2), new UPoint(3, 4), new UPoint(5, 6), new UPoint(7, 8)});
        Parcel parcel = Parcel.obtain();
        // Written to a Parcel and read back, the bitmap width, region points, orientation 90 and
        // scale 2 must all come back unchanged.
        new PerspectiveImage(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), region, 90, 2f).writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from its start.
        parcel.setDataPosition(0);
        PerspectiveImage image = PerspectiveImage.CREATOR.createFromParcel(parcel);
        assertEquals(6, image.getBitmap().getWidth());
        assertArrayEquals(region.toIntArray(), image.getRegion().toIntArray());
        assertEquals(90, image.getOrientation());
        assertEquals(2f, image.getScale(), 0);
        parcel.recycle();

        // A white page drawn as a trapezoid on black, BL (40,270) TL (80,30) TR (320,30) BR (360,270)
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLACK);
        Path page = new Path();
        page.moveTo(40, 270);
        page.lineTo(80, 30);
        page.lineTo(320, 30);
        page.lineTo(360, 270);
        page.close();
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawPath(page, white);
        File input = tmp.newFile("in.png");
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File output = new File(tmp.getRoot(), "out.jpg");
        // OpenCV is initialised before the transform runs.
        OpenCVLoader.initDebug();
        // outputSize is static, so the finally block resets it to keep 240x120 from leaking into
        // other tests.
        DocumentCaptureActivity.outputSize = new Size(240, 120);
        // Scale 2 undoes the halving, giving back the corners (15, 20) * 2 = (30, 40) onward in
        // the turned 300x400 frame.
        try {
            // The corners as the screen gives them: turned 90 degrees, (300 - y, x), halved, with scale 2
            URegion.transformAndSave(input.getPath(), output.getPath(), new int[] {15, 20, 135, 40, 135, 160, 15, 180}, 2f, 0);
        } finally {
            DocumentCaptureActivity.outputSize = null;
        }
        Bitmap result = BitmapFactory.decodeFile(output.getPath());
        // Cropped to 240x280 (turned), fitted into 120 wide
        assertEquals(120, result.getWidth());
        assertEquals(140, result.getHeight());
        // Straightened, the page fills the output up to its corners
        for (int[] p : new int[][] {{4, 4}, {115, 4}, {4, 135}, {115, 135}, {60, 70}}) {
            // Samples near the four corners and at the centre. A red channel above 200 means the
            // white page and not the black background, and the failing pixel is named in the
            // message.
            assertTrue(p[0] + "," + p[1], Color.red(result.getPixel(p[0], p[1])) > 200);
        }
    }

    static void layOutAndDraw(View view) {
        // EXACTLY specs force a 400x300 measure, so layout and drawing work at a known size.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        // Drawing into an off-screen bitmap runs the whole draw pass, children included, without a
        // window.
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void graphicOverlayDrawsWithGraphics() {
        GraphicOverlay<Object> overlay = new GraphicOverlay<>(RuntimeEnvironment.getApplication(), null);
        overlay.setCameraInfo(640, 480, 0);
        overlay.graphics.add(new Object());
        overlay.graphics.add(new Object());
        // There is no assertion: the test passes if measuring, laying out and drawing with two
        // plain Object graphics throws nothing.
        layOutAndDraw(overlay);
    }

    @Test
    public void imageViewPadsEveryBitmapClearsAndKeepsTheLoupe() {
        PerspectiveAdjustmentImageView view = new PerspectiveAdjustmentImageView(RuntimeEnvironment.getApplication());
        // The view is created with two child views before any bitmap is set.
        assertEquals(2, view.getChildCount());
        // Drawn once before any bitmap, so drawing with no image must not fail.
        layOutAndDraw(view);
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // A second bitmap is padded too and centred at its own size in the 400x300 view
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // Padded by one pixel on each side, so 100 wide becomes 102.
        assertEquals(102, view.getImageBitmap().getWidth());
        // Centred at its 100x50 size: left (400 - 100) / 2 = 150 and top (300 - 50) / 2 = 125.
        assertEquals(new RectF(150, 125, 250, 175), view.overlayView.imageBounds);
        view.setRegion(new URegion(new UPoint[] {new UPoint(0, 0), new UPoint(100, 0), new UPoint(100, 50), new UPoint(0, 50)}));
        // A zoom colour set after the bitmap keeps the loupe drawable while a corner is dragged
        view.setZoomColor(Color.BLUE);
        // (150, 125) is the region's corner (0, 0) on screen, so this touch takes that corner.
        touch(view.overlayView, MotionEvent.ACTION_DOWN, 150, 125);
        touch(view.overlayView, MotionEvent.ACTION_MOVE, 160, 130);
        // Drawn mid-drag, while the loupe is in use.
        layOutAndDraw(view);
        touch(view.overlayView, MotionEvent.ACTION_UP, 160, 130);
        // Cleared, the view draws and a drag shows no loupe
        view.setImageBitmap(null);
        assertNull(view.getImageBitmap());
        // With the bitmap cleared, a touch followed by a draw must still run without error.
        touch(view.overlayView, MotionEvent.ACTION_DOWN, 160, 130);
        layOutAndDraw(view);
    }
}
