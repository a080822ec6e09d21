package app.logging;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public abstract class ImageUtils {

    public static final int ZERO;

    static {
        ZERO = 0;
        // Creating this instance makes TaggedLogger initialize when this class loads; the instance
        // itself is discarded.
        new TaggedLogger();
    }


    /**
     * Encodes the bitmap as JPEG, lowering the quality in steps of 2 while the result
     * is larger than maxSize and the quality is still above 80.
     */
    public static byte[] compressToJpegWithinLimit(Bitmap bitmap, byte[] bytes, int maxSize, int quality) {
        // Recursion stops once quality is 80 or below, so the result can still exceed maxSize.
        // Example: starting at 90 tries 90, 88, ..., 80 and returns the 80 encoding whatever its
        // size.
        byte[] compressedBytes = toJpegBytes(bitmap, false, quality);

        if (compressedBytes.length > maxSize && quality > 80) {
            return compressToJpegWithinLimit(bitmap, bytes, maxSize, quality - 2);
        }

        return compressedBytes;
    }


    public static byte[] toJpegBytes(Bitmap bmp, boolean gray, int quality) {
        final Mat matRgba = new Mat();
        // A mutable ARGB_8888 copy leaves the caller's bitmap untouched and gives bitmapToMat a
        // four-channel RGBA source.
        Bitmap argbCopy = bmp.copy(Bitmap.Config.ARGB_8888, true);

        Utils.bitmapToMat(argbCopy, matRgba);
        final MatOfByte buf = new MatOfByte();
        final MatOfInt param = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality);

        // The OpenCV JPEG encoder reads channels in BGR order.
        Imgproc.cvtColor(matRgba, matRgba, gray ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGBA2BGRA);

        Imgcodecs.imencode(".jpg", matRgba, buf, param);

        return buf.toArray();
    }


    /**
     * Calculate a rotation matrix to deal with rotated images from the camera sensor
     */
    public static Matrix createRotationMatrix(int origWidth, int origHeight, int canvasWidth, int canvasHeight, int degrees) {
        Matrix matrix = new Matrix();

        if (degrees != 0) {
            // Translate origin upper-left <- center before applying the rotation matrix
            matrix.postTranslate(-origWidth / 2f, -origHeight / 2f);
            matrix.postRotate(degrees);
        }

        // True for ±90 and ±270 degrees, where width and height swap; 0 and 180 keep them.
        boolean swapsSides = (Math.abs(degrees) + 90) % 180 == 0;
        int rotatedWidth = swapsSides ? origHeight : origWidth;
        int rotatedHeight = swapsSides ? origWidth : origHeight;

        if (rotatedWidth != canvasWidth || rotatedHeight != canvasHeight) {
            float scaleX = canvasWidth / (float) rotatedWidth;
            float scaleY = canvasHeight / (float) rotatedHeight;
            matrix.postScale(scaleX, scaleY);
        }

        if (degrees != 0) {
            // Recenter at the destination canvas
            matrix.postTranslate(canvasWidth / 2f, canvasHeight / 2f);
        }
        return matrix;
    }


    public static int yuvToArgb(int y, int u, int v) {
        // Luma below 16 clamps to black. Example: y=235, u=v=128 gives 0xFFFEFEFE.
        y = Math.max(y - 16, 0) * 1192;

        v = v - 128;
        u = u - 128;

        int r = y + 1634 * v;
        int g = y - 833 * v - 400 * u;
        int b = y + 2066 * u;

        // Clamp each channel to the 18-bit fixed-point range before packing
        r = Math.max(0, Math.min(r, 262143));
        g = Math.max(0, Math.min(g, 262143));
        b = Math.max(0, Math.min(b, 262143));

        // Each shift moves bits 17..10 of an 18-bit channel into its byte; alpha is always 0xff.
        return 0xff << 24 | (r << 6) & 0xff0000 | (g >> 2) & 0xff00 | (b >> 10) & 0xff;
    }

}
