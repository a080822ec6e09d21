/*
 * Warps and crops the image at config.filePath to the region in the background, writing it to
 * config.outputImagePath. If the result is over the size limit, it is re-encoded as JPEG.
 * onPostExecute then returns that path to the calling activity as an OK result and finishes the
 * activity.
 */
package processing

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import app.loader.AdjustConfig
import app.logging.ImageUtils
import com.dw.dunacapture.utils.URegion
import java.io.File

/**
 * Warps and crops the input image to the region in the background, keeps the output under
 * imageLimitSize megabytes when one is given, then returns its path to the caller.
 */
@Suppress("DEPRECATION")
class RegionApplyTask(
    val activity: Activity,
    val region: URegion,
    val rotation: Int,
    val config: AdjustConfig,
    val scale: Float,
    val imageLimitSize: Double
) : AsyncTask<Void, Void, String>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): String {
        val output = config.outputImagePath
        URegion.transformAndSave(config.filePath, output, region.toIntArray(), scale, rotation)
        // A limit of zero or below turns the size check off, so the transformed file is returned
        // as written.
        if (imageLimitSize > 0) {
            val file = File(output)
            // Megabytes become bytes here: a limit of 2.0 gives 2 * 1024 * 1024 = 2097152 bytes.
            val maxSize = (imageLimitSize * 1024 * 1024).toInt()
            if (file.length() > maxSize) {
                val bytes = file.readBytes()
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // The file is overwritten in place with JPEG bytes from
                // ImageUtils.compressToJpegWithinLimit, which is given the decoded bitmap, the
                // original bytes, the byte limit and a starting quality of 95.
                file.writeBytes(ImageUtils.compressToJpegWithinLimit(bitmap, bytes, maxSize, 95))
            }
        }
        return output
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: String) {
        val resultIntent = Intent()
        // The caller finds the output path under this extra key.
        resultIntent.putExtra("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING", result)
        activity.setResult(Activity.RESULT_OK, resultIntent)
        activity.finish()
    }
}
