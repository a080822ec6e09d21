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
        var glareFound = false
        var mean = MatOfDouble()
        var stdDev = MatOfDouble()
        val brightMask = Mat()

        // Pixels above 200 become 255 and all others 0, so each statistic below depends only on
        // the share of bright pixels.
        Imgproc.threshold(inputImage, brightMask, LUM_THRESH, 255.0, Imgproc.THRESH_BINARY)
        Core.meanStdDev(brightMask, mean, stdDev)
        // This is the variance of the first channel. For a 0/255 mask with
        // bright share p it equals 65025·p·(1−p). For example, p = 0.1 gives about 5852.
        val globalVariance = stdDev[0, 0][0].pow(2.0)

        if (globalVariance > 4000.0 && globalVariance < 15000.0) {
            val width = brightMask.width()
            val height = brightMask.height()
            // For a 100x100 mask, the top half covers rows 0–48, the bottom half covers rows
            // 50–98, and both leave out column 99.
            val roiHeight = (height / 2) - 1
            val roiWidth = width - 1


            //split the obtained mask in half and find the std dev of each half
            val roiTopHalf = Rect(0, 0, roiWidth, roiHeight)
            // Mat(mat, rect) is a view into the mask, not a copy, released once measured. mean and
            // stdDev are overwritten by each call.
            Mat(brightMask, roiTopHalf).let { Core.meanStdDev(it, mean, stdDev); it.release() }
            val topHalfVariance = stdDev[0, 0][0].pow(2.0)

            val roiBottomHalf = Rect(0, roiHeight + 1, roiWidth, roiHeight)
            Mat(brightMask, roiBottomHalf).let { Core.meanStdDev(it, mean, stdDev); it.release() }
            val bottomHalfVariance = stdDev[0, 0][0].pow(2.0)

            //calculate middle region
            val roiMidHalf = Rect(width / 4, height / 4, width / 2, roiHeight + 1)
            Mat(brightMask, roiMidHalf).let { Core.meanStdDev(it, mean, stdDev); it.release() }
            val midHalfVariance = stdDev[0, 0][0].pow(2.0)
            //find ratio between std devs  of upper half vs. std dev global
            val topHalfVarianceRel = abs(topHalfVariance - globalVariance) / globalVariance
            val bottomHalfVarianceRel = abs(bottomHalfVariance - globalVariance) / globalVariance
            val midHalfVarianceRel = abs(midHalfVariance - globalVariance) / globalVariance

            val halvesDiff = abs(topHalfVarianceRel - bottomHalfVarianceRel)


            if (midHalfVarianceRel < 0.9) {
                if (globalVariance < 9000 || halvesDiff > 0.1) {
                    if (halvesDiff > 0.2 ||
                            topHalfVarianceRel > 0.3 && midHalfVarianceRel > 0.7 ||
                            bottomHalfVarianceRel > 0.3 && midHalfVarianceRel > 0.7 ||
                            topHalfVarianceRel > 0.5 && midHalfVarianceRel > 0.5 ||
                            bottomHalfVarianceRel > 0.5 && midHalfVarianceRel > 0.5 ||
                            globalVariance > 7000 && (topHalfVarianceRel / bottomHalfVarianceRel >= 1.6 ||
                                    bottomHalfVarianceRel / topHalfVarianceRel >= 1.6 ||
                                    topHalfVarianceRel / midHalfVarianceRel >= 1.5 ||
                                    midHalfVarianceRel / topHalfVarianceRel >= 1.5 ||
                                    bottomHalfVarianceRel / midHalfVarianceRel >= 1.5 ||
                                    midHalfVarianceRel / bottomHalfVarianceRel >= 1.5)
                            || globalVariance > 9000 && halvesDiff > 0.1)
                        glareFound = true
                }
            }
        }
        mean.release(); stdDev.release(); brightMask.release()
        return glareFound
    }

}
