/*
 * Finds a four-cornered document in camera preview frames, waits until its corners hold still and
 * the region passes glare and blur checks, then saves the frame as a JPEG and returns its path,
 * corners and resolution to the caller. onPreviewSizeChosen reads the intent options, builds the
 * matrix from preview pixels to a 512x512 analysis frame and its inverse, and resets the session
 * state. onImageReady throttles frames, fills captureBitmap and the rotated analysisBitmap, and
 * posts processFrame to the background handler. processFrame appends detections to the shared
 * recognitions history, which drawOverlay paints through overlayRenderer, and picks a state and a
 * hint. On capture it sets finished, after which incoming frames are dropped.
 */
package app.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import app.detection.ReflectionDetector
import app.detection2.QuadDetector
import app.drawing.DrawListener
import app.imageio.PerspectiveCropper
import app.logging.ImageUtils
import app.logging.TaggedLogger
import app.overlay.OverlayRenderer
import app.result.DetectionTask
import app.result.ShapeDrawer
import app.detection.DetectionResult
import com.dw.dunacapture.R
import com.dw.dunacapture.customview.OverlayView
import com.dw.dunacapture.ocr.CameraSourcePreview
import com.dw.dunacapture.utils.UPoint
import com.dw.dunacapture.utils.URegion
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.UUID
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The class is abstract and its hooks are final overrides, so subclasses inherit this capture flow
 * unchanged. Preview size, rgbBytes, imageProcessor, imageCleanup, toast and backgroundHandler are
 * not declared here and come from CameraActivity.
 */
@Suppress("SpellCheckingInspection")
abstract class DocumentCaptureActivity : CameraActivity() {
    /**
     * Maps preview pixel coordinates, with rotation, into the 512x512 analysis bitmap. It is used
     * both to build analysisBitmap and to place corners for the quality checks.
     */
    private lateinit var previewToAnalysis: Matrix
    /**
     * The inverse of previewToAnalysis, handed to ShapeDrawer.draw together with the detector
     * output.
     */
    private lateinit var analysisToPreview: Matrix
    /**
     * drawOverlay and onPreviewSizeChosen both lock on this object while they read or write its
     * frame size, rotation and mapping matrix.
     */
    private lateinit var overlayRenderer: OverlayRenderer
    /**
     * Counts frames rejected for glare or blur. Once it reaches 10, the quality checks are skipped
     * and a READY frame locks at once.
     */
    private var badFrameCount: Int = 0
    /**
     * Taken from the GREY_SCALE extra and passed to the JPEG encoder when the capture is saved.
     */
    private var grayScale: Boolean = false

    /**
     * These must be set before processFrame first shows them. onCreate and onPreviewSizeChosen
     * assign them, and onPreviewSizeChosen does so before it clears finished.
     */
    private lateinit var startMessage: String;
    private lateinit var detectedMessage : String;
    private lateinit var blurMessage : String;
    private lateinit var notDetectedMessage : String;
    private lateinit var finishingMessage: String;
    private lateinit var improperLightingMessage: String;
    private lateinit var bringCloserMessage: String;
    private lateinit var capturingMessage: String;
    /**
     * Set at the end of onPreviewSizeChosen; processFrame measures elapsed session time against it
     * to decide when to relax blurThreshold.
     */
    private var sessionStartMs: Long = 0L
    /**
     * Stays null until onCreate; showToast treats null as not ready and only cancels any visible
     * toast.
     */
    private var mainHandler : Handler? = null

    private lateinit var overlayView: OverlayView
    /**
     * Camera rotation minus display rotation, in degrees. For example, camera 90 with ROTATION_0
     * gives 90, and camera 90 with ROTATION_270 gives -180.
     */
    private var imageRotation = 0

    /**
     * Starts at 250 and drops by 50 per step after bad frames, but only while above 100. Each step
     * also raises adjustIntervalSec by 20, so the steps fall after 20, 40 and 60 seconds of
     * session time: 250, 200, 150, 100.
     */
    private var blurThreshold: Int = 250
    private var adjustIntervalSec: Int = 20

    /**
     * Timestamps from elapsedRealtime. lastHintMs is shared by every hint kind, so any toast also
     * delays the next hint of a different kind.
     */
    private var lastProcessMs: Long = 0L
    private var lastHintMs: Long = 0L
    private var lostSinceMs: Long = 0L

    /**
     * captureBitmap keeps the full preview frame for saving, and analysisBitmap is its rotated
     * 512x512 copy that detection runs on. onImageReady replaces both only while frameInProgress
     * is false, so processFrame never sees them swapped mid-run.
     */
    private lateinit var captureBitmap: Bitmap
    private lateinit var analysisBitmap: Bitmap
    /**
     * True from the moment a frame is posted until processFrame clears it. On the capture path it
     * stays true.
     */
    private var frameInProgress: Boolean = false
    /**
     * Counts frames that got past the finished and busy checks, even if the throttle then drops
     * them. processFrame uses it to hold back the not-detected hint for the first 100 frames.
     */
    private var frameCounter = 0L
    /**
     * The largest distance in pixels a corner may move between the last two detections and still
     * count as stable. It starts at 30 and rises in steps of 10 up to maxImageOffset.
     */
    private var imageOffset = 30
    private val searchingFramesNeeded: Int = 5

    private val maxImageOffset = 60

    /**
     * History of detected quads, with the newest last. processFrame caps it by trimming the ten
     * oldest entries at 30, clears it after a lock timeout, and shares it with the overlay.
     */
    private val recognitions: MutableList<DetectionResult> = LinkedList()
    private var lost = false
    /**
     * Starts true, so frames arriving before onPreviewSizeChosen are ignored. It is set again when
     * a capture begins.
     */
    private var finished = true

    /**
     * Filled from the ADJUST_AUTO, CHECK_BLUR and CHECK_GLARE extras; getBoolean yields false when
     * an extra is absent.
     */
    private var autoAdjust: Boolean = false
    private var checkBlur: Boolean = true
    private var checkGlare: Boolean = true

    /**
     * Counts QuadDetector creations for the shared pageDetector and is written to the log.
     */
    private var pageDetectorCount = 0

    /**
     * Consecutive SEARCHING frames, counted only once the history holds five or more entries; it
     * drives the widening of imageOffset.
     */
    private var searchingFrameCount = 0


    /**
     * Called from the background thread, so the work is posted to the main handler. A single Toast
     * is reused through cancel and setText. Once finished is set, or before onCreate, it only
     * cancels the current toast and shows nothing.
     */
    fun showToast(toastMessage: String?) {
        if (finished || mainHandler == null) {
            toast?.apply {
                cancel()
                toast = null
            }
            return
        }
        mainHandler?.post {
            toast = if (toast == null) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT)
            } else {
                toast?.apply {
                    cancel()
                    setText(toastMessage)
                    duration = Toast.LENGTH_SHORT
                }
            }
            toast?.show()
        }
    }

    /**
     * Runs on each overlay draw. The scale is the larger of the two canvas-to-frame ratios, so the
     * frame covers the canvas. Example: a 1920x1080 frame at rotation 90 on a 1080x2280 canvas
     * gives max(2280/1920, 1080/1080) = 1.1875 and a 1282x2280 target.
     */
    private fun drawOverlay(canvas: Canvas) {
        // Initialize the state.
        @Suppress("NAME_SHADOWING")
        val overlayRenderer = overlayRenderer
        synchronized(overlayRenderer) {
            // True for rotations of 90 and 270, where the frame's width and height swap places on
            // screen.
            val rotated = overlayRenderer.rotation % 180 == 90
            val multiplier: Float = java.lang.Math.max(
                canvas.height / (if (rotated) overlayRenderer.frameWidth
                else overlayRenderer.frameHeight).toFloat(),
                canvas.width / (if (rotated) overlayRenderer.frameHeight
                else overlayRenderer.frameWidth).toFloat()
            )
            overlayRenderer.mappingMatrix = ImageUtils.createRotationMatrix(
                overlayRenderer.frameWidth,
                overlayRenderer.frameHeight,
                ((if (rotated) overlayRenderer.frameHeight else overlayRenderer.frameWidth) * multiplier).toInt(),
                ((if (rotated) overlayRenderer.frameWidth else overlayRenderer.frameHeight) * multiplier).toInt(),
                overlayRenderer.rotation
            )

            // Initialize the Paint utility.
            overlayRenderer.paint.style = Paint.Style.FILL

            // Draw all pending items.
            for (item in overlayRenderer.items) {
                val corners = item.points
                overlayRenderer.paint.color = item.color
                // The dot radius is one twentieth of the smaller span between corners 1 and 3,
                // times the scale, and never below 10 px. Example: spans of 400 and 300 at scale
                // 1.5 give 22.5. Each item needs at least four points.
                val radius = java.lang.Math.max(
                    10.0f,
                    java.lang.Math.min(
                        abs(corners[3].x - corners[1].x),
                        abs(corners[3].y - corners[1].y)
                    ) / 20f * multiplier
                )
                for (corner in corners) {
                    val mappedPoint = floatArrayOf(corner.x, corner.y)
                    overlayRenderer.mappingMatrix.mapPoints(mappedPoint)
                    canvas.drawCircle(
                        mappedPoint[0],
                        mappedPoint[1],
                        radius,
                        overlayRenderer.paint
                    )
                }
            }
        }
    }

    /**
     * Requires extras carrying IMAGE_QUALITY, or the !! throws. The high value gives 3840x2160,
     * the medium value 2880x1620, and anything else 1920x1080.
     */
    final override fun getDesiredPreviewSize(): Size {
        val imageQuality = intent.extras!!.getString("IMAGE_QUALITY")
        assert(imageQuality != null)
        val HIGH_IMAGE_QUALITY = this.getString(R.string.image_quality_high_value)
        val MEDIUM_IMAGE_QUALITY = this.getString(R.string.image_quality_medium_value)
        Log.d("DunaCapture", "ImageQuality: $imageQuality")
        val desiredSize = when (imageQuality!!) {
            HIGH_IMAGE_QUALITY -> Size(BASE_WIDTH * 2, BASE_HEIGHT * 2)
            MEDIUM_IMAGE_QUALITY -> Size((BASE_WIDTH * 1.5).toInt(), (BASE_HEIGHT * 1.5).toInt())
            else -> Size(BASE_WIDTH, BASE_HEIGHT)
        }
        // outputSize lives in the companion, so the last screen to choose a size sets it for every
        // instance; the auto-adjust crop later reads it.
        outputSize = desiredSize // Store the global output size
        return desiredSize
    }

    final override fun getLayoutId() = R.layout.camera_connection_fragment_tracking

    /**
     * Everything here is shared across instances of the screen for the whole process.
     */
    companion object {
        lateinit var outputSize: Size
        const val BASE_WIDTH = 1920
        const val BASE_HEIGHT = 1080
        @JvmField val LOG2 = TaggedLogger("DunaCapture", "DetectorActivity")
        /**
         * The minimum gap between processed frames. processFrame also drops any frame that waited
         * more than a quarter of it, which is 17 ms in integer division.
         */
        private const val FRAME_INTERVAL_MS = 70
        private const val CAPTURING_HINT_DELAY_MS = 1000;
        private const val DETECTED_HINT_DELAY_MS = 1000;
        private const val START_HINT_DELAY_MS = 2000;
        private const val CLOSER_HINT_DELAY_MS = 500;
        private const val BLUR_HINT_DELAY_MS = 500;
        /**
         * How long after a lock frames are skipped before the history is cleared and the search
         * restarts.
         */
        private const val LOST_TIMEOUT_MS = 5000
        /**
         * Created once per process on the first onPreviewSizeChosen and kept across screen
         * instances.
         */
        private var pageDetector : QuadDetector? = null

        // Frame states derived from the detection status
        private const val STATE_READY = 1
        /**
         * READY is a stable quad. SHIFTED means a corner moved by more than imageOffset but within
         * twice it, and it still goes through the quality checks. SEARCHING covers everything
         * else.
         */
        private const val STATE_SEARCHING = 2
        private const val STATE_SHIFTED = 3

        /**
         * Runs on class load, so the OpenCV native code is loaded before any Mat is made in
         * processFrame.
         */
        init {
            OpenCVLoader.initDebug()
        }
    }

    /**
     * Called for every camera image. It drops the image when finished or busy, counts it, redraws
     * the overlay and throttles to FRAME_INTERVAL_MS. It then copies the pixels into
     * captureBitmap, draws a rotated 512x512 copy, and posts processFrame with the accepted
     * timestamp.
     */
    final override fun onImageReady() {
        imageCleanup?.run()
        if (finished) return
        // frameInProgress stops a new frame from being queued while the background thread is still
        // working on the last one. Every non-capturing exit of processFrame clears it.
        if (frameInProgress) return
        frameCounter++
        val currentFrame = frameCounter
        overlayView.postInvalidate()
        val now = SystemClock.elapsedRealtime()
        // Example: with the last run at 0 ms, frames at 33 and 66 ms are skipped and the one at
        // 100 ms is processed. frameInProgress is still false here, so skipped frames leave
        // nothing to clear.
        if (now - lastProcessMs < FRAME_INTERVAL_MS) {
            return
        }
        lastProcessMs = now
        // Set before posting. Every non-capturing exit of processFrame clears it, which lets the
        // next frame in.
        frameInProgress = true
        val previewFrame = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
        imageProcessor.run()
        previewFrame.setPixels(rgbBytes, 0, previewWidth, 0, 0, previewWidth, previewHeight)
        captureBitmap = previewFrame
        // The analysis frame is 512x512 at every preview size; previewToAnalysis scales and
        // rotates into it.
        val analysisFrame = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        Canvas(analysisFrame).drawBitmap(previewFrame, previewToAnalysis, null)
        analysisBitmap = analysisFrame
        val processCallback = Runnable { processFrame(now, currentFrame) }
        // Locks the activity, the same monitor the @Synchronized lifecycle methods hold, so
        // posting cannot interleave with them.
        synchronized(this) {
            this.backgroundHandler?.post(processCallback)
        }
    }

    /**
     * mainHandler is created last, so showToast stays inert until the rest of onCreate has run.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<CameraSourcePreview>(R.id.preview)
        this.getString(R.string.verifying_document_quality)
        improperLightingMessage = this.getString(R.string.improper_lighting)
        bringCloserMessage = this.getString(R.string.bring_phone_closer)
        capturingMessage = this.getString(R.string.capturing)
        finishingMessage = this.getString(R.string.finishing_capture)

        mainHandler = Handler(mainLooper)
    }

    /**
     * Runs on the background handler for each posted frame. It detects quads, judges stability
     * from the last two in the history, shows one rate-limited hint, runs glare and blur checks on
     * stable or shifted quads, and saves and returns the image once a clean READY frame locks.
     */
    private fun processFrame(frameTimeMs: Long, frameId: Long) {
        // After a lock, frames are skipped until LOST_TIMEOUT_MS has passed. The history is then
        // cleared and detection starts fresh on this same frame.
        if (lost) {
            if (SystemClock.elapsedRealtime() - lostSinceMs > LOST_TIMEOUT_MS) {
                lost = false
                recognitions.clear()
            } else {
                frameInProgress = false
                if (!finished) imageCleanup?.run() // release frame earlier
                return
            }
        }
        // Removes the ten oldest entries once 30 or more have built up, so the history stays bounded.
        if (recognitions.size >= 30) recognitions.subList(0, 10).clear()
        val thisTime = SystemClock.elapsedRealtime()
        // Drops frames that waited in the queue too long. Example: posted at 1000 ms and started
        // at 1020 ms gives 20 > 17, so the frame is dropped.
        if (thisTime - frameTimeMs > FRAME_INTERVAL_MS / 4) {
            frameInProgress = false
            if (!finished) imageCleanup?.run() // release frame earlier
            return
        }
        else {
            // Detect document quads on the analysis frame; a second pass uses the detector's alternate setting
            val debugBitmap = Bitmap.createBitmap(analysisBitmap)
            val debugCanvas = Canvas(debugBitmap)
            val debugPaint = Paint()
            debugPaint.color = Color.RED
            debugPaint.style = Paint.Style.STROKE
            debugPaint.strokeWidth = 2.0f
            val quads = ArrayList<DetectionResult>()
            val detector = DetectionTask.detector
            var detections: List<DetectionResult> = if (detector.detect(analysisBitmap, false, quads)) {
                ShapeDrawer.draw(quads, debugCanvas, debugPaint, analysisToPreview)
            } else {
                ArrayList()
            }
            // The second pass runs only when the first produced nothing, and its result replaces
            // the empty list.
            if (detections.isEmpty()) {
                val retryQuads = ArrayList<DetectionResult>()
                detections = if (detector.detect(analysisBitmap, true, retryQuads)) {
                    ShapeDrawer.draw(retryQuads, debugCanvas, debugPaint, analysisToPreview)
                } else {
                    ArrayList()
                }
            }
            val found = if (detections.isNotEmpty()) {
                recognitions.addAll(detections)
                true
            } else {
                false
            }
            // The overlay gets the whole history, so older quads stay drawn as well as this
            // frame's.
            overlayRenderer.setItems(recognitions)
            overlayView.postInvalidate()

            // Compare the last two detections: stable when the corners barely move and stay inside the frame
            val previewSize = Size(previewWidth, previewHeight)
            val offset = imageOffset
            val rectStatus = run {
                val height = previewSize.height
                val width = previewSize.width
                // Corners are compared index by index, and the first failing corner decides.
                // Example with offset 30: a move of (24, 18) is exactly 30 and passes, a move of
                // 40 gives 0 (shifted), and 70 gives not found. A passing corner must also sit 30
                // px inside the left and right edges and 1 px inside the top and bottom.
                if (recognitions.size >= 2) {
                    val previous = recognitions[recognitions.size - 2].corners
                    val last = recognitions[recognitions.size - 1].corners
                    if (previous.size == 4 && last.size == 4) {
                        for (i in 0 until 4) {
                            val p1 = previous[i]
                            val p2 = last[i]
                            val dxSquared = (p1.x - p2.x).toDouble().pow(2.0)
                            val distance = sqrt((p1.y - p2.y).toDouble().pow(2.0) + dxSquared).toFloat()
                            if (distance > offset) {
                                if (distance > offset * 2) {
                                    return@run DetectionTask.STATUS_NOT_FOUND
                                }
                                // moved, but within twice the allowed offset
                                return@run 0
                            }
                            val corner = last[i]
                            if (corner.x < 30 || corner.x > width - 30) {
                                return@run DetectionTask.STATUS_NOT_FOUND
                            }
                            if (corner.y < 1 || corner.y > height - 1) {
                                return@run DetectionTask.STATUS_NOT_FOUND
                            }
                        }
                        // All four corners passed, but STABLE also needs four or more history
                        // entries; otherwise the result falls through to not found.
                        if (recognitions.size >= 4) {
                            return@run DetectionTask.STATUS_STABLE
                        }
                    }
                }
                DetectionTask.STATUS_NOT_FOUND
            }

            var status = when (rectStatus) {
                DetectionTask.STATUS_STABLE -> STATE_READY
                0 -> STATE_SHIFTED
                else -> STATE_SEARCHING
            }

            // After five SEARCHING frames in a row with at least five entries, the allowed
            // movement widens: 30, 40, 50, 60. Any other state resets the count.
            if (status == STATE_SEARCHING && recognitions.size >= 5) {
                searchingFrameCount++
                if (searchingFrameCount >= searchingFramesNeeded && imageOffset < maxImageOffset) {
                    imageOffset += 10
                    searchingFrameCount = 0
                }
            } else {
                searchingFrameCount = 0
            }

            // Each branch below sets it. Only a stable or shifted quad whose newest score is above
            // 0.2 leaves it false.
            var frameHasProblem: Boolean

            if (found && status == STATE_SEARCHING) {
                if (thisTime - lastHintMs > DETECTED_HINT_DELAY_MS && !lost) {
                    showToast(detectedMessage)
                    lastHintMs = thisTime
                }
                frameHasProblem = true
            } else if (status != STATE_SEARCHING) {
                // The newest history entry, which may come from an earlier frame if this frame
                // found nothing.
                val score = recognitions[recognitions.size - 1].score
                val sinceHint = thisTime - lastHintMs
                if (score > 0.2f) {
                    // Only READY shows the capturing hint; SHIFTED passes silently.
                    if (sinceHint > CAPTURING_HINT_DELAY_MS && !lost && status == STATE_READY) {
                        showToast(capturingMessage)
                        lastHintMs = thisTime
                    }
                    frameHasProblem = false
                } else {
                    if (sinceHint > CLOSER_HINT_DELAY_MS && !lost) {
                        showToast(bringCloserMessage)
                        lastHintMs = thisTime
                    }
                    // A low score demotes the frame to SEARCHING, so it skips the quality checks
                    // and cannot lock.
                    status = STATE_SEARCHING
                    frameHasProblem = true
                }
            } else {
                if (thisTime - lastHintMs > START_HINT_DELAY_MS && !lost) {
                    showToast(startMessage)
                    lastHintMs = thisTime
                }
                frameHasProblem = true
            }

            // Quality checks run only for READY or SHIFTED. After 10 rejected frames they are
            // bypassed.
            if (status != STATE_SEARCHING) {
                if (badFrameCount < 10) {
                    val bitmap = analysisBitmap
                    var hasBlur = false
                    var hasReflection = false

                    // The checks look only at the gray pixels inside the bounding box of the
                    // newest corners, mapped into analysis coordinates.
                    if (recognitions.size > 0 && (checkGlare || checkBlur)) {
                        val corners = recognitions[recognitions.size - 1].corners
                        val toAnalysis = previewToAnalysis
                        // analysis size
                        val grayFrame = Mat()
                        val frameCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                        Utils.bitmapToMat(frameCopy, grayFrame)
                        Imgproc.cvtColor(grayFrame, grayFrame, Imgproc.COLOR_RGB2GRAY)

                        // bounding box of the document corners in the analysis frame
                        val copyWidth = frameCopy.width
                        val copyHeight = frameCopy.height
                        // The minimums start at the frame size and the maximums at 1, so the first
                        // corner sets both. Example: corners mapped to x of 100.7 to 400.2 give a
                        // box starting at 100 and 300 wide.
                        var min_x = copyWidth;
                        var max_x = 1;
                        var min_y = copyHeight;
                        var max_y = 1
                        for (corner in corners) {
                            val mappedPoint = floatArrayOf(corner.x, corner.y)
                            toAnalysis.mapPoints(mappedPoint)
                            val x = mappedPoint[0]
                            if (x < min_x) min_x = x.toInt()
                            if (x > max_x) max_x = x.toInt()
                            val y = mappedPoint[1]
                            if (y < min_y) min_y = y.toInt()
                            if (y > max_y) max_y = y.toInt()
                        }
                        val roi = Rect(min_x, min_y, max_x - min_x, max_y - min_y)
                        val sub = Mat(grayFrame, roi)

                        // Glare is tested first; when it is found, the blur test is skipped for
                        // this frame.
                        if (checkGlare && ReflectionDetector.hasGlare(sub)) {
                            hasReflection = true
                            LOG2.info("Image has glare.")
                        } else if (checkBlur) {
                            val lapMean = MatOfDouble()
                            val lapStdDev = MatOfDouble()
                            val laplacian = Mat()
                            Imgproc.Laplacian(sub, laplacian, CvType.CV_64F);
                            Core.meanStdDev(laplacian, lapMean, lapStdDev)

                            // Variance of the Laplacian, the square of its standard deviation. It
                            // and the Laplacian maximum feed the blur score below.
                            val lapVariance = lapStdDev[0, 0][0].pow(2.0)
                            val maxLap = Core.minMaxLoc(laplacian).maxVal

                            val blurOddsThreshold = 0.1
                            // The score is the logistic of riskFactor, and it exceeds 0.1 exactly
                            // when riskFactor > ln(1/9), about -2.197. Both weights are negative,
                            // so a larger maximum or variance lowers the odds. Example: a flat
                            // region with both at 0 gives odds 0.5 and counts as blurred.
                            val riskFactor = maxLap * -0.0011987787983599267 + lapVariance * -0.0001943812607869998
                            val odds = 1 / (Math.exp(-riskFactor) + 1)
                            hasBlur = odds > blurOddsThreshold

                            if (hasBlur) {
                                LOG2.info("Image has blur.")
                            }
                            // Mats hold native memory that the garbage collector does not free, so
                            // they are released by hand.
                            lapMean.release(); lapStdDev.release(); laplacian.release()
                        }
                        sub.release(); grayFrame.release()
                    }
                    // A rejected frame counts as bad, gets a blur or lighting hint, may relax
                    // blurThreshold, and blocks capture. A clean READY frame locks the document; a
                    // clean SHIFTED frame does neither.
                    if (hasReflection || hasBlur) {
                        badFrameCount++
                        if (thisTime - lastHintMs > BLUR_HINT_DELAY_MS && !lost) {
                            showToast(if (hasBlur) blurMessage else improperLightingMessage)
                            lastHintMs = thisTime
                        }
                        // Example: 25 s into the session with a threshold of 250, 25 > 20 lowers
                        // it to 200 and moves the next step to 40 s.
                        if ((SystemClock.elapsedRealtime() - sessionStartMs) / 1000.0 > adjustIntervalSec && blurThreshold > 100) {
                            blurThreshold -= 50
                            adjustIntervalSec += 20
                        }
                        frameHasProblem = true
                    } else if (status == STATE_READY) {
                        lost = true
                        lostSinceMs = SystemClock.elapsedRealtime()
                    }
                } else if (status == STATE_READY) {
                    lost = true
                    lostSinceMs = SystemClock.elapsedRealtime()
                }
            }
            // process image
            if (lost && !frameHasProblem && recognitions.size > 0) {
                lastHintMs = thisTime
                // Capture once the document has been locked
                if (!finished) {
                    Log.d("DunaCapture-processing", "Image offset: $imageOffset")
                    showToast(finishingMessage)
                    finished = true
                    showProgressBarAsync()
                    // The corners come from the newest history entry and are used against
                    // captureBitmap, the full preview frame.
                    val corners = recognitions[recognitions.size - 1].corners
                    val inputBitmap = captureBitmap
                    val width = previewWidth
                    val height = previewHeight
                    val coords = IntArray(8)
                    var j = 0
                    // Flattens the corners as x,y pairs: [x0,y0,x1,y1,x2,y2,x3,y3]. Values are
                    // truncated to ints. PerspectiveCropper needs edge 0-1 to lie along the frame's
                    // x axis: the detector's tl, bl, br, tr, turned back by 90, are bl, br, tr, tl.
                    for (i in intArrayOf(0, 1, 2, 3)) {
                        val floats = floatArrayOf(
                            corners[i].x ,
                            corners[i].y
                        )
                        coords[j++] = floats[0].toInt()
                        coords[j++] = floats[1].toInt()
                    }
                    // The returned region runs the other way round from corner 0: bl, tl, tr, br in
                    // the frame, which the adjustment screen turns into tl, tr, br, bl as it expects.
                    val region = URegion(
                        arrayOf(
                            UPoint(corners[0].x.toInt(), corners[0].y.toInt()),
                            UPoint(corners[3].x.toInt(), corners[3].y.toInt()),
                            UPoint(corners[2].x.toInt(), corners[2].y.toInt()),
                            UPoint(corners[1].x.toInt(), corners[1].y.toInt()))
                    )
                    // Clears the detector's static last result so it does not outlast this
                    // capture.
                    QuadDetector.lastResult = null
                    var autoResult: String? = null


                    // For example "1920x1080", the preview size and not outputSize.
                    val resolution = "${width}x${height}"

                    // Files go under the app's private files directory. The random UUID gives each
                    // capture a unique name, and the output path differs only in its suffix.
                    val directory = File(this.filesDir.toString() + File.separator + "dunacapture")

                    val filename =
                        "${UUID.randomUUID()}_input_image.jpg"

                    val inputPath : String = directory.toString() + File.separator + filename
                    val outputPath : String = inputPath.replace("input_image.jpg", "output_image.jpg")

                    val greyScale = this.grayScale
                    val quality = 95
                    val inputFile: File = File(directory, filename)
                    // Create the directory if it does not exist
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }
                    // Removes any file already at this path before the JPEG is written.
                    if (inputFile.exists()) {
                        inputFile.delete()
                    }
                    val jpeg = ImageUtils.toJpegBytes(
                        inputBitmap,
                        greyScale,
                        quality
                    )
                    // A write failure ends the screen with RESULT_CANCELED and no paths.
                    try {
                        FileOutputStream(inputFile).use { fos ->
                            fos.write(jpeg)
                            fos.flush()
                        }
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                        return
                    }

                    // When auto-adjust is on, the perspective crop is written to outputPath at
                    // outputSize. Otherwise autoResult stays null, and so does the
                    // IMAGE_OUTPUT_FILE_AUTO_ADJUST extra.
                    if (autoAdjust) {
                        PerspectiveCropper.cropAndSave(inputPath, outputPath, coords, outputSize)
                        autoResult = outputPath
                    }
                    Log.d("DunaCapture-processing", "Returning to last activity")
                    Log.d("DunaCapture-processing", "Image output path: $autoResult\n" +
                            "Image input path: $inputPath\n" +
                            "Resolution: $resolution")
                    // The caller gets the input path, the optional cropped path, the region as an
                    // int array and the resolution string.
                    val returnIntent = Intent()
                    val regionArray = region.toIntArray()
                    returnIntent.putExtra("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING", inputPath)
                    returnIntent.putExtra("IMAGE_OUTPUT_FILE_AUTO_ADJUST", autoResult)
                    returnIntent.putExtra("DETECTED_REGION_EXTRA_PARCELABLE", regionArray)
                    returnIntent.putExtra("IMAGE_RESOLUTION_DETECTED", resolution)

                    // frameInProgress stays true on this path; together with finished, it keeps
                    // later frames out while the screen closes.
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
            } else {
                // Not capturing: clear the busy flag so onImageReady can queue the next frame,
                // then refresh the overlay.
                frameInProgress = false
                if (!finished) imageCleanup?.run()
                overlayRenderer.setItems(recognitions)
                overlayView.postInvalidate()
            }
        }
        SystemClock.uptimeMillis()

        // Runs after every fully processed frame. Unlike the other hints, it ignores the
        // lastHintMs delay, and after a capture showToast drops it because finished is set.
        if (recognitions.isEmpty() && frameId >= 100){
            showToast(notDetectedMessage)
            lastHintMs = thisTime
        }
    }

    /**
     * Reads the intent options and messages, creates the renderer, resets the per-session state,
     * and computes the rotation and the preview-to-analysis matrices. It then registers
     * drawOverlay on the overlay view and starts the session clock. Requires non-null extras and a
     * non-null size.
     */
    final override fun onPreviewSizeChosen(size: Size?, cameraRotation: Int) {
        val textSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10.0f, resources.displayMetrics
        )
        val borderedTextPaint = Paint()
        borderedTextPaint.textSize = textSizePx
        borderedTextPaint.color = Color.WHITE
        borderedTextPaint.style = Paint.Style.FILL
        borderedTextPaint.isAntiAlias = false
        borderedTextPaint.alpha = 255

        // Black text paint, filled and stroked
        val textPaint = Paint()
        textPaint.textSize = textSizePx
        textPaint.color = Color.BLACK
        textPaint.style = Paint.Style.FILL_AND_STROKE
        textPaint.strokeWidth = textSizePx / 8
        textPaint.isAntiAlias = false
        textPaint.alpha = 255
        borderedTextPaint.typeface = Typeface.MONOSPACE
        textPaint.typeface = Typeface.MONOSPACE
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
        // Missing boolean extras read as false, except GREY_SCALE, which defaults to false
        // explicitly.
        autoAdjust = intent.extras!!.getBoolean("ADJUST_AUTO")
        checkBlur = intent.extras!!.getBoolean("CHECK_BLUR")
        checkGlare = intent.extras!!.getBoolean("CHECK_GLARE")

        grayScale = intent.extras!!.getBoolean("GREY_SCALE", false)

        // Message extras override the string-resource defaults; capturingMessage replaces the
        // value set in onCreate.
        startMessage = intent.extras!!.getString("START_MESSAGE") ?: getString(R.string.center_document);
        detectedMessage = intent.extras!!.getString("DETECTED_MESSAGE") ?: getString(R.string.identifying_document);
        blurMessage = intent.extras!!.getString("BLUR_MESSAGE") ?: getString(R.string.blurred_image);
        notDetectedMessage = intent.extras!!.getString("NOT_DETECTED_MESSAGE") ?: getString(R.string.not_detected_message);
        capturingMessage = intent.extras!!.getString("ON_CAPTURE_MESSAGE") ?: getString(R.string.capturing);


        // Without the feature license the screen ends with RESULT_CANCELED.
        if (!FeatureLicense.detectorEnabled) {
            LOG2.error("License not valid")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        overlayRenderer = OverlayRenderer(this)

        // Resets the session so a repeated call starts clean. Clearing finished lets onImageReady
        // start accepting frames.
        recognitions.clear()
        lost = false
        finished = false
        frameInProgress = false
        badFrameCount = 0
        lostSinceMs = 0L
        blurThreshold = 250
        adjustIntervalSec = 20
        if(pageDetector == null) {
            pageDetectorCount++
            LOG2.error("pageDectorCount",pageDetectorCount)
            pageDetector = QuadDetector() }

        QuadDetector.lastResult = null
        previewWidth = size!!.width
        previewHeight = size.height
        // Example: camera 270 and display ROTATION_90 give an imageRotation of 180.
        val screenOrientation = windowManager.defaultDisplay.rotation
        imageRotation = cameraRotation - when (screenOrientation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        LOG2.info("Initializing at size %dx%d", previewWidth, previewHeight)

        previewToAnalysis = ImageUtils.createRotationMatrix(
            previewWidth,
            previewHeight,
            512,
            512,
            imageRotation
        )
        analysisToPreview = Matrix()
        previewToAnalysis.invert(analysisToPreview)
        overlayView = findViewById(R.id.tracking_overlay)
        overlayView.callbacks.add(
            DrawListener({ canvas: Canvas -> drawOverlay(canvas) })
        )
        // Locks the renderer, as drawOverlay does, so a draw never sees the frame size and
        // rotation half-updated.
        synchronized(overlayRenderer) {
            overlayRenderer.frameWidth = previewWidth
            overlayRenderer.frameHeight = previewHeight
            overlayRenderer.rotation = imageRotation
        }
        sessionStartMs = SystemClock.elapsedRealtime()
    }

    /**
     * Touches views, so it must run on the main thread.
     */
    fun showProgressBar() {
        val pg = this.findViewById<View>(R.id.progress_bar) as FrameLayout
        pg.visibility = View.VISIBLE
        pg.bringToFront()
    }

    /**
     * processFrame runs in the background, so the progress bar is shown through a post to the main
     * looper.
     */
    fun showProgressBarAsync() {
        Handler(Looper.getMainLooper()).post(this::showProgressBar)
    }

    /**
     * Flash changes need no handling in this screen.
     */
    final override fun onFlashChanged() {
    }

    @Synchronized
    final override fun onDestroy() {
        LOG2.debug("onDestroy")
        super.onDestroy()
    }

    @Synchronized
    final override fun onPause() {
        LOG2.debug("onPause " + this)
        super.onPause()
    }

    @Synchronized
    final override fun onResume() {
        LOG2.debug("onResume " + this)
        super.onResume()
    }

    @Synchronized
    final override fun onStop() {
        LOG2.debug("onStop")
        super.onStop()
    }

}
