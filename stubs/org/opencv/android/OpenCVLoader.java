// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader). The Android OpenCV
// package ships natives for Android only; on this JVM the natives come from org.openpnp:opencv,
// so initDebug loads those. Only the member the callers use is written.
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the OpenCV natives; true when they are loaded, false when loading failed. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
