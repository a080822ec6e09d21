package app.result;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import app.detection.DetectionResult;

/**
 * Draws detected quads on the debug canvas and maps them into preview space.
 */
public final class ShapeDrawer {

    private ShapeDrawer() {
    }

    /**
     * Draws each quad (analysis space) as a closed outline on canvas and returns the detections
     * with their corners mapped by matrix (analysis -> preview), keeping their scores.
     */
    public static List<DetectionResult> draw(List<DetectionResult> detections, Canvas canvas, Paint paint, Matrix matrix) {
        final List<DetectionResult> mapped = new ArrayList<>();
        for (DetectionResult detection : detections) {
            final Path path = new Path();
            final List<PointF> corners = new ArrayList<>();
            for (PointF corner : detection.corners) {
                if (path.isEmpty()) {
                    path.moveTo(corner.x, corner.y);
                } else {
                    path.lineTo(corner.x, corner.y);
                }
                final float[] point = {corner.x, corner.y};
                matrix.mapPoints(point);
                corners.add(new PointF(point[0], point[1]));
            }
            path.close();
            canvas.drawPath(path, paint);
            mapped.add(new DetectionResult(detection.score, corners));
        }
        return mapped;
    }
}
