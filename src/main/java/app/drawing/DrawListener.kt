package app.drawing

import android.graphics.Canvas

/**
 * A drawing step that OverlayView runs on each draw.
 */
class DrawListener(val callback: (Canvas) -> Unit) {
    fun draw(canvas: Canvas) = callback(canvas)
}
