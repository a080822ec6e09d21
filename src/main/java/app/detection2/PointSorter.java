package app.detection2;

import org.opencv.core.Point;

import java.util.Comparator;

/**
 * Orders points from top to bottom (by y).
 */
public class PointSorter implements Comparator<Point> {
    @Override
    public int compare(Point a, Point b) {
        return Double.compare(a.y, b.y);
    }
}
