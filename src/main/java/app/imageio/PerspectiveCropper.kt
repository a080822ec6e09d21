/*
 * Straightens a four-corner quadrilateral from an image file into an upright rectangle, crops it,
 * mirrors it, resizes it to fit a preview and writes the result to a new file. cropAndSave
 * transposes the loaded image before warping. For that reason, each corner's two values are used
 * in swapped order, so that the even entry becomes y and the odd entry becomes x.
 */
package app.imageio

import android.util.Size
import java.util.LinkedList
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Takes full image, rectangle corners and the preview size,
 * warps and crops the initial image to the found rectangle, scales it to fit the preview size
 * and saves the cropped rectangle
 */
object PerspectiveCropper{

    /**
     * points holds four corners as eight ints, and all eight indices are read, so a shorter array
     * throws.
     */
    fun cropAndSave(inputPath: String?, outputPath: String?, points: IntArray,previewSize: Size){

        // Crop the original image
        val midpoints = IntArray(8)

        // Each target coordinate averages the matching coordinate of two neighbouring corners,
        // which makes the destination an axis-aligned rectangle. For example, points
        // 10,20,110,22,108,200,12,198 give midpoints 11,21,109,21,109,199,11,199, so the
        // destination corners are (21,11), (21,109), (199,109) and (199,11).
        midpoints[0] = (points[0] + points[6]) / 2
        midpoints[1] = (points[1] + points[3]) / 2
        midpoints[6] = (points[0] + points[6]) / 2
        midpoints[7] = (points[7] + points[5]) / 2
        midpoints[2] = (points[2] + points[4]) / 2

        midpoints[3] = (points[1] + points[3]) / 2
        midpoints[4] = (points[2] + points[4]) / 2
        midpoints[5] = (points[7] + points[5]) / 2



        val srcCorners = LinkedList<Point>()
        srcCorners.add(Point(points[1].toDouble(), points[0].toDouble()))
        srcCorners.add(Point(points[3].toDouble(), points[2].toDouble()))
        srcCorners.add(Point(points[5].toDouble(), points[4].toDouble()))
        srcCorners.add(Point(points[7].toDouble(), points[6].toDouble()))
        val inputCorners = MatOfPoint2f()
        inputCorners.fromList(srcCorners)

        val dstCorners = LinkedList<Point>()

        dstCorners.add(Point(midpoints[1].toDouble(), midpoints[0].toDouble()))
        dstCorners.add(Point(midpoints[3].toDouble(), midpoints[2].toDouble()))
        dstCorners.add(Point(midpoints[5].toDouble(), midpoints[4].toDouble()))
        dstCorners.add(Point(midpoints[7].toDouble(), midpoints[6].toDouble()))
        val outputCorners = MatOfPoint2f()
        outputCorners.fromList(dstCorners)

        // Source and destination lists must list corners in the same order, because the transform
        // pairs them index by index.
        val transformMatrix = Imgproc.getPerspectiveTransform(inputCorners, outputCorners)

        val inputImage = Imgcodecs.imread(inputPath)
        Core.transpose(inputImage, inputImage)

        val imgWarp = Mat()
        Imgproc.warpPerspective(inputImage, imgWarp, transformMatrix, inputImage.size())
        // Crop the warped source image
        val croppingRect = Rect(dstCorners[0], dstCorners[2])
        // Opposite corners 0 and 2 span the whole destination rectangle. In the example above,
        // that is x from 21 to 199 and y from 11 to 109, a region 178 by 98 pixels. The Mat is a
        // region view into the warped image.
        val croppedMat = Mat(imgWarp, croppingRect)
        // The transpose before the warp, followed by this mirror about the vertical axis, amounts
        // to a quarter turn clockwise relative to the file's orientation.
        Core.flip(croppedMat, croppedMat, 1) // 0-xaxis 1-yaxis -1-both axis

        val targetWidth = previewSize.width
        val targetHeight = previewSize.height
        // The crop's width is compared with the preview height, and its height with the preview
        // width. The larger ratio wins, so the result fits both bounds, enlarging it if needed.
        // For example, a 200 by 50 crop and a 400 by 800 preview give factors 0.25 and 0.125,
        // resizing to 800 by 200.
        val widthFactor = croppedMat.width().toFloat() / targetHeight.toFloat()
        val heightFactor = croppedMat.height().toFloat() / targetWidth.toFloat()
        val factor = kotlin.math.max(widthFactor, heightFactor)
        // Both sizes are clamped to at least 1 so resize never receives an empty target.
        val scaledWidth = kotlin.math.max(kotlin.math.min(targetHeight.toFloat(), croppedMat.width().toFloat() / factor), 1.0f).toInt()
        val scaledHeight = kotlin.math.max(kotlin.math.min(targetWidth.toFloat(), croppedMat.height().toFloat() / factor), 1.0f).toInt()

        Imgproc.resize(croppedMat, croppedMat, org.opencv.core.Size(scaledWidth.toDouble(), scaledHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)

        Imgcodecs.imwrite(outputPath, croppedMat)
    }

}
