package app.detection;

import android.graphics.PointF;

import java.util.List;

/**
 * One detected document: its score (the area ratio the detector found) and its four corners.
 */
public class DetectionResult {
    public final float score;
    public final List<PointF> corners;

    public DetectionResult(float score, List<PointF> corners) {
        this.score = score;
        this.corners = corners;
    }
}
