package app.result;

import app.detection2.QuadDetector;

/**
 * The shared detector and the status codes of the frame-to-frame comparison (0 means shifted).
 */
public final class DetectionTask {
    public static final QuadDetector detector = new QuadDetector();

    public static final int STATUS_NOT_FOUND = -1;
    public static final int STATUS_STABLE = 1;

    private DetectionTask() {
    }
}
