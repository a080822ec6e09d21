// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common). ML Kit's recognizer is native
// Android code that cannot run on this JVM, so the whole text-recognition API is stood in for here;
// this class only holds the bitmap and the angle it is to be turned by before recognition.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** rotationDegrees (0, 90, 180 or 270): the clockwise turn that makes the image upright. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270) {
            throw new IllegalArgumentException("rotation must be 0, 90, 180 or 270");
        }
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
