package app.overlay;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.detection.DetectionResult;
import com.dw.dunacapture.R;

/**
 * State of the corner overlay: the frame size and rotation, the frame -> screen matrix, the paint
 * and the items (corners with a color) to draw. Readers and setItems hold its lock.
 */
public class OverlayRenderer {

    /**
     * The corners of one detection and the color they are drawn in.
     */
    public static class Item {
        public final List<PointF> points;
        public final int color;

        public Item(List<PointF> points, int color) {
            this.points = points;
            this.color = color;
        }
    }

    public int frameWidth;
    public int frameHeight;
    public int rotation;
    public Matrix mappingMatrix = new Matrix();
    public final Paint paint = new Paint();
    public final List<Item> items = new ArrayList<>();
    private final int color;

    public OverlayRenderer(Activity activity) {
        this.color = activity.getResources().getColor(R.color.adjustment_point_color_duna, activity.getTheme());
    }

    public synchronized void setItems(List<DetectionResult> detections) {
        items.clear();
        for (DetectionResult detection : new ArrayList<>(detections)) {
            items.add(new Item(new ArrayList<>(detection.corners), color));
        }
    }
}
