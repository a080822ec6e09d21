/*
 * Loads an image file as a PerspectiveImage turned a quarter turn, with its region carried into
 * the rotated frame. loadPerspectiveImage first reads only the image bounds, then copies the
 * caller's region. It rotates the copied points about the image centre and shifts them by the
 * rotated top-left corner. Finally it decodes a downsampled bitmap, rotates it with a 90 degree
 * matrix and scales the region by the same sample size. It returns null when the file does not
 * exist or decoding runs out of memory.
 */
package app.loader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.media.ExifInterface
import com.dw.dunacapture.perspectiveadjustment.model.PerspectiveImage
import com.dw.dunacapture.utils.UPoint
import com.dw.dunacapture.utils.URegion
import java.io.File
import java.io.RandomAccessFile

object ImageLoader {
    fun loadPerspectiveImage(filePath: String, region: URegion, activity: Activity): PerspectiveImage? {
        val file = File(filePath)
        if (!file.exists()) return null

        val exifInterface = ExifInterface(file.path)

        exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)


        if (file.exists()) {
            RandomAccessFile(file, "r").use { r ->
                val buffer = ByteArray(r.length().toInt())
                r.readFully(buffer)
            }
        }

        val options = BitmapFactory.Options()
        var bmpImage: Bitmap?

        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight. These
        // full-resolution sizes drive the centre and the sample size.
        BitmapFactory.decodeFile(filePath, options)
        val imageHeight = options.outHeight
        val imageWidth = options.outWidth

        val rotationMatrix = Matrix()

        // Copy the region so the caller's points stay untouched
        val copiedPoints = arrayOfNulls<UPoint>(region.points.size)
        // Null entries stay null in the copy, and every later loop skips them.
        for (i in region.points.indices) {
            val point = region.points[i]
            if (point != null) {
                copiedPoints[i] = UPoint(point.x, point.y)
            }
        }
        val rotatedRegion = URegion(copiedPoints)

        rotationMatrix.setRotate(90f)

        // Compute the location of the top-left corner
        val center = UPoint(imageWidth/2, imageHeight/2)

        // Two opposite image corners are rotated by -90 about the centre. Whichever lands with the
        // smaller x is taken as the top-left, and on a tie the second one is used.
        val cornerPoints = arrayOf(UPoint(imageWidth, 0), UPoint(0, imageHeight))
        val rotateAngle = -90
        for (i in cornerPoints.indices) {
            cornerPoints[i] = cornerPoints[i].rotateAround(center, rotateAngle)
        }
        var topLeft = cornerPoints[0]
        if (topLeft.x >= cornerPoints[1].x) {
            topLeft = cornerPoints[1]
        }

        // Compute the actual rotation and set it on the perspective region
        for (i in rotatedRegion.points.indices) {
            val point = rotatedRegion.points[i]
            if (point != null) {
                rotatedRegion.points[i] = point.rotateAround(center, 90)
            }
        }

        // Adding the negated top-left moves that corner to the origin, and every region point is
        // shifted by the same amount.
        val offsetX = -topLeft.x
        val offsetY = -topLeft.y

        for (i in rotatedRegion.points.indices) {
            val point = rotatedRegion.points[i]
            if (point != null) {
                rotatedRegion.points[i] = UPoint(point.x + offsetX, point.y + offsetY)
            }
        }

        try {
            // Get the current screen size
            val size = Point()
            activity.windowManager.defaultDisplay.getSize(size)
            val height = size.y
            val width = size.x

            // load the image, scale it down to a sample size close to the screen size
            options.inSampleSize = if (imageHeight > width || imageWidth > height) {
                Math.min(Math.round(imageHeight.toFloat() / width), Math.round(imageWidth.toFloat() / height)).coerceAtLeast(1)
            } else {
                1
            }

            // The cap limits the sample size to 1 or 2, so decoding never drops more than half the
            // resolution per side.
            if (options.inSampleSize > 2)
                options.inSampleSize = 2

            options.inJustDecodeBounds = false

            bmpImage = BitmapFactory.decodeFile(filePath, options)
            // Applies the 90 degree matrix to the whole decoded bitmap, with filtering, and the
            // rotated copy replaces it.
            bmpImage = Bitmap.createBitmap(bmpImage!!, 0, 0, bmpImage.width, bmpImage.height, rotationMatrix, true)

            // The region is scaled by the same factor used to decode, and that factor is also
            // stored in the result next to the rotation of 90.
            rotatedRegion.scale(options.inSampleSize.toFloat())
            return PerspectiveImage(bmpImage!!, rotatedRegion, 90, options.inSampleSize.toFloat())
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }

        return null
    }
}
