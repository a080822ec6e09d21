package app.detection2;

import org.opencv.core.Point;

/**
 * A quad seen in an earlier frame, with its area ratio and how many earlier quads matched it.
 * Nodes form a singly linked list, newest first.
 */
public class QuadHistoryNode {
    public final Point[] quad;
    public final double ratio;
    public int count;
    public QuadHistoryNode next;

    public QuadHistoryNode(Point[] quad, double ratio) {
        this.quad = quad;
        this.ratio = ratio;
    }
}
