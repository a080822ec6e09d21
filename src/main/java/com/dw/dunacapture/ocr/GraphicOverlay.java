/*
 * Keeps a set of graphics and the camera preview size under one lock, and on each draw hands every
 * graphic to FieldProcessor.processGraphic while holding that lock. setCameraInfo stores the
 * preview size under the same lock and then requests a redraw.
 */
package com.dw.dunacapture.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;

import ocr.FieldProcessor;

public class GraphicOverlay<T> extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Guards imageWidth, imageHeight and graphics; code that changes graphics needs to hold it,
     * because onDraw iterates the set.
     */
    public final Object lock = new Object();
    public int imageWidth;
    public int imageHeight;
    /**
     * A raw HashSet, so graphics are processed in no particular order.
     */
    public final HashSet graphics = new HashSet();

    @Override
    public final void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        synchronized (this.lock) {

            if (this.imageWidth != 0 && this.imageHeight != 0) {
                canvas.getWidth();
                canvas.getHeight();
            }

            Iterator iterator = this.graphics.iterator();

            while (iterator.hasNext()) {
                FieldProcessor.processGraphic(iterator.next());
            }

        }

    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing)
    {
        synchronized (this.lock) {
            this.imageWidth = previewWidth;
            this.imageHeight = previewHeight;
        }

        // postInvalidate may be called from any thread and schedules onDraw on the UI thread.
        this.postInvalidate();
    }

}
