package app.detection2;

import org.opencv.core.Point;

import java.util.Comparator;

/**
 * Orders points by x for the lower pair, so the left one comes first and the right one second.
 */
public class RightPointComparator implements Comparator<Point> {
    @Override
    public int compare(Point a, Point b) {
        return Double.compare(a.x, b.x);
    }
}
