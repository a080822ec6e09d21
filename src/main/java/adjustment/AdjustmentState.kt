package adjustment

import androidx.lifecycle.ViewModel
import com.dw.dunacapture.utils.URegion

/**
 * The adjustment screen's state, kept across configuration changes: the loaded image bytes, the
 * detected and edited regions, the chosen rotation and the view's animation values.
 */
class AdjustmentState : ViewModel() {
    var originalRegion: URegion? = null
    var currentRegion: URegion? = null
    var rotation: Int = 0
    var animatedRotation: Long = 0L
    var animationScale: Float = 1.0f
    var orientation: Int = 0
    var imageBytes: ByteArray? = null
    var scale: Float = 1.0f
}
