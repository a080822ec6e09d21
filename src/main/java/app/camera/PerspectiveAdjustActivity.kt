/*
 * Runs a document corner-adjustment screen that first checks a feature flag, then reads the input
 * image path and four detected corners from the launching intent, and starts an orientation check.
 * Before calling super.onCreate, onCreate fills inputImagePath, region and outputImagePath, the
 * fields that createConfig reads, so createConfig depends on running after them. When the
 * orientation result arrives, onActivityResult may change the shared state rotation and clears the
 * cached config so that a new one is built. createConfig builds a single AdjustConfig and reuses
 * it until that cache is cleared.
 */
package app.camera

import adjustment.BaseAdjustmentActivity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout
import app.loader.AdjustConfig
import com.dw.dunacapture.R
import com.dw.dunacapture.TextRecognitionActivityApi
import com.dw.dunacapture.utils.UPoint
import com.dw.dunacapture.utils.URegion
import java.io.File

abstract class PerspectiveAdjustActivity : BaseAdjustmentActivity() {

    var inputImagePath: String? = null
    lateinit var outputImagePath: String
    var region : URegion? = null
    var cachedConfig: AdjustConfig? = null

    /**
     * Passed into the config as its host, so the adjustment code reports back through this holder
     * of the activity.
     */
    val callback = ConfigHolder(this)

    /**
     * Builds the config once and returns the same instance until onActivityResult sets
     * cachedConfig to null. The colors are looked up on every call but are used only when a new
     * config is built.
     */
    final override fun createConfig(): AdjustConfig {
        val selectorColor = getColor(R.color.adjustment_point_color_duna)
        val zoomPointColor = getColor(R.color.adjustment_point_color_duna)

        if (cachedConfig == null) {
            cachedConfig = AdjustConfig().apply {
                // With no region set, an empty region of eight null points is used in place of the
                // detected corners.
                region = this@PerspectiveAdjustActivity.region ?: URegion(arrayOfNulls(8))
                filePath = this@PerspectiveAdjustActivity.inputImagePath!!
                outputImagePath = this@PerspectiveAdjustActivity.outputImagePath
                host = this@PerspectiveAdjustActivity.callback
                validSelectorColor = selectorColor
                zoomColor = zoomPointColor

                invalidSelectorColor = Color.parseColor("#FF0000")
            }
        }
        return cachedConfig!!
    }


    final override fun onCreate(savedInstanceState: Bundle?) {
        val isPerspectiveFeatureEnabled = FeatureLicense.perspectiveEnabled
        if (!isPerspectiveFeatureEnabled) {
            setResult(RESULT_CANCELED)
            finish()
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR

        val intent = getIntent()
        inputImagePath = intent.getStringExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING")
        // With no input path the screen closes, but super.onCreate is still called, because an
        // Activity must call through to it.
        if (inputImagePath == null) {
            finish()
            super.onCreate(savedInstanceState)
            return
        }
        // The extra holds flat x,y pairs and needs at least eight values. For example,
        // [10,20,300,25,310,400,5,390] gives the corners (10,20), (300,25), (310,400) and (5,390).
        val regionCoords : IntArray = intent.getIntArrayExtra("DETECTED_REGION_EXTRA_PARCELABLE")!!
        val corners : Array<UPoint?>  = arrayOfNulls(4)
        for(i: Int in 0..3) {

            corners[i] = UPoint(regionCoords[i*2],regionCoords[i*2+1])

        }

        region = URegion(corners)

        val orientationIntent = Intent(this, TextRecognitionActivityApi::class.java).apply {
            putExtra(
                "DOCUMENT_CHECK_ORIENTATION", "true"
            )
            putExtra(
                "IMAGE_INPUT_PATH", inputImagePath
            )
        }
        // Request code 1002 is the value that onActivityResult matches to pick up the orientation
        // answer.
        startActivityForResult(orientationIntent, 1002)

        // The adjusted image goes next to the input image, or into the app's capture folder
        val captureDir = filesDir.toString() + File.separator + "dunacapture"
        // replace swaps every match, so "/x/input_image.jpg" becomes "/x/adjusted_image.jpg". A
        // path that contains neither name writes to the fixed file in the capture folder.
        outputImagePath =
            if (inputImagePath!!.contains("input_image.jpg")) {
                inputImagePath!!.replace(
                    "input_image.jpg",
                    "adjusted_image.jpg"
                )
            } else {
                if (inputImagePath!!.contains("output_image.jpg")) {
                    inputImagePath!!.replace(
                        "output_image.jpg",
                        "adjusted_image.jpg"
                    )
                } else {
                    Log.d("NAO FOI input_image", inputImagePath!!)
                    captureDir +
                            File.separator +
                            "adjusted_image.jpg"
                }
            }
        val imageView = findViewById<RelativeLayout>(R.id.image_view)
        // The base class runs last, after all the fields it may need are set.
        super.onCreate(savedInstanceState)

    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK && data != null) {
                val result = data.getStringExtra("DOCUMENT_CORRECT_ORIENTATION")


                // An "error" answer ends the screen as canceled; any other answer must be an
                // integer string.
                if (result.equals("error")) {
                    setResult(RESULT_CANCELED)
                    finish()
                } else {

                    val rotation = result!!.toInt()
                    // The screen and its output already turn the photo 90 degrees clockwise, so a
                    // read keyword's angle is applied less those 90. With no words read, "0" only
                    // means unknown and the rotation stays.
                    if (!data.getStringExtra("DOCUMENT_INFORMATION_DETECTED").isNullOrEmpty()) {
                        // For example, a read angle of 90 gives (90+270)%360 = 0, and 0 with words
                        // detected gives 270.
                        state.rotation = (rotation + 270) % 360
                        state.animatedRotation = state.rotation.toLong()
                    }
                    // Dropping the cache makes the next createConfig call build a config from the
                    // current state, and onResume is then called directly.
                    cachedConfig = null
                    onResume();
                }
            }
        }
    }

    final override fun onResume() {
        super.onResume()
    }

}
