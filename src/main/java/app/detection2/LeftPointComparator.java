package app.detection2;

import org.opencv.core.Point;

import java.util.Comparator;

/**
 * Orders points from left to right (by x), so the leftmost comes first.
 */
public class LeftPointComparator implements Comparator<Point> {
    @Override
    public int compare(Point a, Point b) {
        return Double.compare(a.x, b.x);
    }
}
