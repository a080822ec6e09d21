package app.detection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.detection2.QuadDetector;

import org.junit.Test;
import org.opencv.core.Point;

/** QuadDetector.isValidQuad, the gate every detected quad passes (corners in tl, bl, br, tr order). */
public class DetectQuadDetectorTest {

    private static Point[] quad(double... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        return points;
    }

    @Test
    public void isValidQuadAcceptsOnlyADocumentShapeInsideTheBorders() {
        assertTrue(QuadDetector.isValidQuad(quad(100, 100, 100, 400, 400, 400, 400, 100)));
        // Borders are inclusive: x 30..482, y 1..511.
        assertTrue(QuadDetector.isValidQuad(quad(30, 1, 30, 511, 482, 511, 482, 1)));
        assertFalse(QuadDetector.isValidQuad(null));
        assertFalse(QuadDetector.isValidQuad(quad(100, 100, 100, 400, 400, 400)));
        assertFalse(QuadDetector.isValidQuad(quad(29, 100, 29, 400, 400, 400, 400, 100)));
        assertFalse(QuadDetector.isValidQuad(quad(100, 100, 100, 400, 483, 400, 483, 100)));
        assertFalse(QuadDetector.isValidQuad(quad(100, 0, 100, 400, 400, 400, 400, 0)));
        assertFalse(QuadDetector.isValidQuad(quad(100, 100, 100, 512, 400, 512, 400, 100)));
        // Opposite sides differ by more than 30% (a trapezoid: top 300, bottom 160).
        assertFalse(QuadDetector.isValidQuad(quad(100, 100, 170, 400, 330, 400, 400, 100)));
        // Adjacent sides more than 3 to 1 (a 400x100 strip).
        assertFalse(QuadDetector.isValidQuad(quad(50, 200, 50, 300, 450, 300, 450, 200)));
        // Parallel sides but diagonals more than 5% apart (a leaning parallelogram).
        assertFalse(QuadDetector.isValidQuad(quad(150, 100, 100, 400, 400, 400, 450, 100)));
    }
}
