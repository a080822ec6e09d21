package drag;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The handle being dragged: a corner or an edge midpoint (by index), where the finger went down,
 * the corners as they were then, and the finger's current offset from its start.
 */
public final class DragHandle {
    public final int index;
    public final boolean isCorner;
    public final PointF startPoint;
    public final PointF[] startCorners;
    public final PointF offset = new PointF();

    public DragHandle(int index, boolean isCorner, PointF startPoint, PointF[] startCorners) {
        this.index = index;
        this.isCorner = isCorner;
        this.startPoint = startPoint;
        // Copied, since the overlay edits the corners in place while dragging.
        this.startCorners = new PointF[startCorners.length];
        for (int i = 0; i < startCorners.length; i++) {
            this.startCorners[i] = new PointF(startCorners[i].x, startCorners[i].y);
        }
    }

    /**
     * Shortens offset so that start moved by it stays inside bounds.
     */
    public static void clampOffset(PointF start, PointF offset, RectF bounds) {
        offset.x = Math.max(bounds.left, Math.min(bounds.right, start.x + offset.x)) - start.x;
        offset.y = Math.max(bounds.top, Math.min(bounds.bottom, start.y + offset.y)) - start.y;
    }
}
