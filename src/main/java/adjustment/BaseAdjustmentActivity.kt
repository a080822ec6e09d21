/*
 * Runs a perspective-crop screen for one image. onResume checks permissions and calls the
 * subclass's createConfig; on first load it asks ImageLoader for the image and keeps its JPEG
 * bytes, starting region and scale in the state object. onWindowFocusChanged decodes those bytes
 * into the PerspectiveAdjustmentImageView and restores the region and scale. The button handlers
 * change the rotation or the region, or finish the screen. onPause saves the current region and
 * aligns animatedRotation with rotation, and Done either returns the unchanged file path or starts
 * RegionApplyTask.
 */
package adjustment

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.loader.AdjustConfig
import app.loader.ImageLoader
import com.dw.dunacapture.R
import com.dw.dunacapture.perspectiveadjustment.view.PerspectiveAdjustmentImageView
import com.dw.dunacapture.utils.UPoint
import com.dw.dunacapture.utils.URegion
import com.dynatrace.android.callback.Callback
import java.io.ByteArrayOutputStream
import processing.RegionApplyTask

/**
 * Subclasses only supply createConfig. Everything else, including the lifecycle order onResume,
 * then onWindowFocusChanged, then onPause, is handled here.
 */
abstract class BaseAdjustmentActivity: AppCompatActivity() {

    /**
     * Both lazies are built from this activity, and state and config are only created when first
     * read through the delegates below.
     */
    val stateLazy = lazy(ViewModelInitializer(this))
    val configLazy = lazy(ViewModelSupplier(this))

    val state by stateLazy
    val config by configLazy

    lateinit var closeButton: ImageButton
    lateinit var undoButton: ImageButton
    lateinit var rotateButton: ImageButton
    lateinit var doneButton: ImageButton

    lateinit var imageView: PerspectiveAdjustmentImageView
    lateinit var progressBar: ProgressBar
    lateinit var buttonLayout: LinearLayout
    lateinit var buttonLayoutDescription: LinearLayout
    /**
     * Stays -1.0 when the intent carries no IMAGE_LIMIT_SIZE, and is passed on unchanged to
     * RegionApplyTask.
     */
    var imageLimitSize : Double = -1.0

    companion object {
        /**
         * onResume reads these by position: index 0 is camera and index 1 is read storage.
         */
        val REQUIRED_PERMISSIONS = arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perspective_adjustment)

        // extras!! throws if the activity was started with no extras at all.
        imageLimitSize = intent.extras!!.getDouble("IMAGE_LIMIT_SIZE", -1.0)

        progressBar = findViewById<ProgressBar>(R.id.perscpective_adjustment_progress_bar)
        val layout = findViewById<LinearLayout>(R.id.perspective_adjustment_container)

        buttonLayout = findViewById<LinearLayout>(R.id.default_buttons_layout)
        buttonLayoutDescription = findViewById<LinearLayout>(R.id.default_buttons_description)

        closeButton = findViewById(R.id.close)
        undoButton = findViewById(R.id.undo)
        rotateButton = findViewById(R.id.rotate)
        doneButton = findViewById(R.id.done)

        imageView = findViewById(R.id.image_to_crop)

        // Each listener brackets its handler with Callback.onClick_enter and onClick_exit, and the
        // finally makes exit run even when the handler throws.
        closeButton.setOnClickListener { view ->
            Callback.onClick_enter(view)
            try {
                onCloseClick(view)
            } finally {
                Callback.onClick_exit()
            }
        }
        undoButton.setOnClickListener { view ->
            Callback.onClick_enter(view)
            try {
                onUndoClick(view)
            } finally {
                Callback.onClick_exit()
            }
        }
        rotateButton.setOnClickListener { view ->
            Callback.onClick_enter(view)
            try {
                onRotateClick(view)
            } finally {
                Callback.onClick_exit()
            }
        }
        doneButton.setOnClickListener { view ->
            Callback.onClick_enter(view)
            try {
                onDoneClick(view)
            } finally {
                Callback.onClick_exit()
            }
        }
    }

    private fun onCloseClick(view: View) {
        undoButton.isClickable = false
        // finish only schedules the close, so the line that re-enables undo still runs afterwards.
        setResult(Activity.RESULT_CANCELED)
        finish()
        undoButton.isClickable = true
    }

    private fun onUndoClick(view: View) {
        undoButton.isClickable = false
        // Undo returns to the region captured on first load, not to the previous edit.
        imageView.region = state.originalRegion
        undoButton.isClickable = true
    }

    /**
     * rotation cycles 0, 90, 180, 270, 0, while animatedRotation grows by 90 and is reset when it
     * reaches 360. For example, 270 becomes 0 and animatedRotation goes 270 → 360 → 0.
     */
    private fun onRotateClick(view: View) {
        with(state) {
            if (rotation >= 270) {
                rotation = 0
            } else {
                rotation += 90
            }
            animatedRotation += 90
            if (Math.abs(animatedRotation.toInt()) >= 360) {
                animatedRotation = 0L
            }
        }

        // The view animates to the absolute angle, so a step from 270 to 0 turns the image back
        // three quarters.
        imageView.animate().rotation(state.animatedRotation.toFloat()).start()

        when (state.animatedRotation.toInt()) {
            -270, -90, 90, 270 -> {
                // Example: portrait screen with a tall bitmap gives true == true, so 0.7f; a wide
                // bitmap on a portrait screen gives 1.3f.
                val isTall = imageView.imageBitmap.height > imageView.imageBitmap.width
                // Rotated by a quarter turn: shrink or enlarge the image to fit the screen orientation
                val targetScale = if (isTall == (state.orientation == Configuration.ORIENTATION_PORTRAIT)) 0.7f else 1.3f
                // onWindowFocusChanged reads this value back and swaps 0.7f and 1.3f when focus
                // returns.
                state.animationScale = targetScale
                imageView.animate().scaleX(targetScale).start()
                imageView.animate().scaleY(targetScale).start()
            }

            -180, 0, 180 -> {
                imageView.animate().scaleX(1.0f).start()
                imageView.animate().scaleY(1.0f).start()
                state.animationScale = 1.0f
            }
        }
    }

    /**
     * A valid quad swaps the Done button for the progress bar and greys the bars before finishing
     * or processing. An invalid quad restores the button and primary colour and shows a toast.
     */
    private fun onDoneClick(view: View) {
        if (imageView.overlayView.isValidQuad()) {
            doneButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            val color = getColor(R.color.grey_duna)
            buttonLayout.setBackgroundColor(color)
            buttonLayoutDescription.setBackgroundColor(color)

            val region = imageView.region
            // A region within the isRegionUnchanged tolerance and no rotation skip processing and
            // return the input file path as is.
            if (isRegionUnchanged(region) && state.rotation == 0) {
                val host = config.host!!
                val outputFilePath = config.filePath
                // The result is set and finish is called on the activity held by config.host,
                // which the code does not require to be this one.
                val activity = host.activity
                val resultIntent = Intent()
                resultIntent.putExtra("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING", outputFilePath)
                activity.setResult(Activity.RESULT_OK, resultIntent)
                activity.finish()
            } else {
                // region!! throws if the view holds no region; the task receives the 0 to 270
                // rotation, not animatedRotation.
                RegionApplyTask(this, imageView.region!!, state.rotation, config, state.scale, imageLimitSize).execute()
            }
        } else {
            doneButton.isClickable = true
            doneButton.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            val color = getColor(R.color.color_primary_duna)
            buttonLayout.setBackgroundColor(color)
            buttonLayoutDescription.setBackgroundColor(color)
            Toast.makeText(this, getString(R.string.invalid_selection), Toast.LENGTH_SHORT).show()
        }
    }

    final override fun onPause() {
        super.onPause()
        // Setting animatedRotation to rotation keeps the next quarter-turn step in the 0 to 270
        // range that the scale cases in onRotateClick expect.
        with (state) {
            currentRegion = imageView.region
            animatedRotation = rotation.toLong()
        }
    }

    override fun onResume() {
        super.onResume()

        val isCameraPermissionGranted  = ActivityCompat.checkSelfPermission(this, REQUIRED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
        // From API 33 (TIRAMISU) only the camera permission is checked; a missing permission
        // finishes the screen.
        val isReadStoragePermissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, REQUIRED_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED

        if (isCameraPermissionGranted && isReadStoragePermissionGranted) {
            createConfig()

            // A null imageBytes marks the first load for this state; later resumes reuse the
            // stored bytes, region and scale.
            if (state.imageBytes == null) {
                val perspectiveImage = ImageLoader.loadPerspectiveImage(config.filePath, config.region, this)
                if (perspectiveImage == null) {
                    Log.e("dunacapture", "PerspectiveImage is null")
                    finish()
                    return
                }

                with(state) {
                    imageBytes = perspectiveImage.bitmap.let {
                        val stream = ByteArrayOutputStream()
                        // Kept as quality-100 JPEG bytes rather than a Bitmap, and decoded again
                        // in onWindowFocusChanged.
                        it.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        stream.toByteArray()
                    }

                    // A region made only of (0, 0) points falls back to the whole bitmap
                    originalRegion = perspectiveImage.region.takeIf { it.points.any { point -> point.x != 0 || point.y != 0 } }
                        ?: perspectiveImage.bitmap.let {
                            // Corners run top-left, top-right, bottom-right, bottom-left at full
                            // bitmap size.
                            URegion(arrayOf(
                                UPoint(0 , 0),
                                UPoint(it.width, 0),
                                UPoint(it.width, it.height),
                                UPoint(0,it.height)
                            ))
                        }
                    scale = perspectiveImage.scale
                }
            }

            with(imageView) {
                // Applies the stored rotation directly, without animation.
                rotation = state.rotation.toFloat()
            }

            // Stored for the tall-or-wide scale choice in onRotateClick.
            state.orientation = resources.configuration.orientation
        } else {
            finish()
        }
    }

    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus and doneButton.isClickable) {
            // imageBytes!! throws if onResume has not stored bytes yet.
            val bitmap: Bitmap = BitmapFactory.decodeByteArray(state.imageBytes, 0, state.imageBytes!!.size)

            with (imageView) {
                setValidSelectorColor(config.validSelectorColor)
                setInvalidSelectorColor(config.invalidSelectorColor)
                setZoomColor(config.zoomColor)
                setEdgePointsRadius(config.edgePointsRadius)
                imageBitmap = bitmap

                setOriginalRegion(state.originalRegion)
                // On first focus currentRegion is filled from originalRegion, so later focus
                // changes keep the user's edit.
                region = with(state) {
                    if (currentRegion == null) {
                        currentRegion = originalRegion
                    }
                    currentRegion!!
                }

                state.apply {
                    // Floats are matched exactly: a stored 1.3f animates to 0.7f and stores 0.7f,
                    // 0.7f flips to 1.3f, and anything else resets to 1.0f.
                    animationScale = when (state.animationScale) {
                        1.3f -> {
                            animate().scaleX(0.7f).start()
                            animate().scaleY(0.7f).start()

                            0.7f
                        }

                        0.7f -> {
                            animate().scaleX(1.3f).start()
                            animate().scaleY(1.3f).start()

                            1.3f
                        }

                        else -> {
                            animate().scaleX(1.0f).start()
                            animate().scaleY(1.0f).start()

                            1.0f
                        }
                    }
                }
            }
        } else {
            with(state) {
                // Losing focus saves the region so the next focus gain restores it.
                currentRegion = imageView.region
            }
        }
    }

    abstract fun createConfig(): AdjustConfig

    /**
     * Builds a reference rectangle whose right and bottom corners sit 2 pixels inside the bitmap.
     * Each point's x+y is compared with that of the corner at the index indexOf finds for it, and
     * the region counts as changed if any sum differs by more than 2. Example with a 1000x800
     * bitmap: the reference corner is (998,798), sum 1796. A point at (999,799), sum 1798, passes;
     * (990,800), sum 1790, fails.
     */
    fun isRegionUnchanged(region: URegion): Boolean {
        val original = URegion(arrayOf(
            UPoint(0 , 0),
            UPoint(imageView.imageBitmap!!.width - 2, 0),
            UPoint(imageView.imageBitmap!!.width - 2, imageView.imageBitmap!!.height -2),
            UPoint(0,imageView.imageBitmap!!.height - 2)
        ))
        return !region.points.any { newPoint -> Math.abs(newPoint.x + newPoint.y - original.points[region.points.indexOf(newPoint)].let { it.x + it.y }) > 2 }
    }
}
