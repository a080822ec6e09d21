package app.detection

import kotlin.math.abs
import kotlin.math.pow
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

/**
 * Flags a frame from the spread of its bright-pixel mask. The result is true only when the mask
 * variance lies between 4000 and 15000 and every nested test below passes; otherwise it is false.
 */
object ReflectionDetector {
    private const val LUM_THRESH = 200.0
    fun hasGlare(inputImage: Mat): Boolean {
        var noReflection = false
        var m1 = MatOfDouble()
        var m2 = MatOfDouble()
        val image2Threshold = Mat()

        // Pixels above 200 become 255 and all others 0, so each statistic below depends only on
        // the share of bright pixels.
        Imgproc.threshold(inputImage, image2Threshold, LUM_THRESH, 255.0, Imgproc.THRESH_BINARY)
        Core.meanStdDev(image2Threshold, m1, m2)
        // Despite the name, this is the variance of the first channel. For a 0/255 mask with
        // bright share p it equals 65025·p·(1−p). For example, p = 0.1 gives about 5852.
        val globalStdDev = m2[0, 0][0].pow(2.0)

        if (globalStdDev > 4000.0 && globalStdDev < 15000.0) {
            val width = image2Threshold.width()
            val height = image2Threshold.height()
            // For a 100x100 mask, the top half covers rows 0–48, the bottom half covers rows
            // 50–98, and both leave out column 99.
            val roiHeight = (height / 2) - 1
            val roiWidth = width - 1


            //split the obtained mask in half and find the std dev of each half
            val roiTopHalf = Rect(0, 0, roiWidth, roiHeight)
            // Mat(mat, rect) is a view into the mask, not a copy, released once measured. m1 and
            // m2 are overwritten by each call.
            Mat(image2Threshold, roiTopHalf).let { Core.meanStdDev(it, m1, m2); it.release() }
            val topHalfStdDev = m2[0, 0][0].pow(2.0)

            val roiBottomHalf = Rect(0, roiHeight + 1, roiWidth, roiHeight)
            Mat(image2Threshold, roiBottomHalf).let { Core.meanStdDev(it, m1, m2); it.release() }
            val bottomHalfStdDev = m2[0, 0][0].pow(2.0)

            //calculate middle region
            val roiMidHalf = Rect(width / 4, height / 4, width / 2, roiHeight + 1)
            Mat(image2Threshold, roiMidHalf).let { Core.meanStdDev(it, m1, m2); it.release() }
            val midHalfStdDev = m2[0, 0][0].pow(2.0)
            //find ratio between std devs  of upper half vs. std dev global
            val topHalfStdDevRel = abs(topHalfStdDev - globalStdDev) / globalStdDev
            val bottomHalfStdDevRel = abs(bottomHalfStdDev - globalStdDev) / globalStdDev
            val midHalfStdDevRel = abs(midHalfStdDev - globalStdDev) / globalStdDev

            val halvesDiff = abs(topHalfStdDevRel - bottomHalfStdDevRel)


            if (midHalfStdDevRel < 0.9) {
                if (globalStdDev < 9000 || halvesDiff > 0.1) {
                    if (halvesDiff > 0.2 ||
                            topHalfStdDevRel > 0.3 && midHalfStdDevRel > 0.7 ||
                            bottomHalfStdDevRel > 0.3 && midHalfStdDevRel > 0.7 ||
                            topHalfStdDevRel > 0.5 && midHalfStdDevRel > 0.5 ||
                            bottomHalfStdDevRel > 0.5 && midHalfStdDevRel > 0.5 ||
                            globalStdDev > 7000 && (topHalfStdDevRel / bottomHalfStdDevRel >= 1.6 ||
                                    bottomHalfStdDevRel / topHalfStdDevRel >= 1.6 ||
                                    topHalfStdDevRel / midHalfStdDevRel >= 1.5 ||
                                    midHalfStdDevRel / topHalfStdDevRel >= 1.5 ||
                                    bottomHalfStdDevRel / midHalfStdDevRel >= 1.5 ||
                                    midHalfStdDevRel / bottomHalfStdDevRel >= 1.5)
                            || globalStdDev > 9000 && halvesDiff > 0.1)
                        noReflection = true
                }
            }
        }
        m1.release(); m2.release(); image2Threshold.release()
        return noReflection
    }

}
