package app.detection2;

import android.graphics.PointF;

import java.util.List;

/**
 * The corners QuadDetector reports for a frame; null points means nothing was found.
 */
public class QuadResult {
    public final List<PointF> points;

    public QuadResult(List<PointF> points) {
        this.points = points;
    }
}
