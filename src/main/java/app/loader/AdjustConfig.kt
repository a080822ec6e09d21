package app.loader

import app.camera.ConfigHolder
import com.dw.dunacapture.utils.URegion

/**
 * What the adjustment screen works on: the input image and its region, where the adjusted image
 * goes, the activity that receives the result, and the selector colours.
 */
class AdjustConfig {
    lateinit var region: URegion
    lateinit var filePath: String
    lateinit var outputImagePath: String
    var host: ConfigHolder? = null
    var validSelectorColor: Int = 0
    var invalidSelectorColor: Int = 0
    var zoomColor: Int = 0
    var edgePointsRadius: Int = 12
}
