package drag;

import android.graphics.PointF;

/**
 * The corners and edge midpoints shown by the overlay, read by its touch hit tests.
 */
public final class CornerSnapshot {
    public PointF[] corners;
    public PointF[] midpoints;
}
