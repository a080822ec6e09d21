package com.dw.dunacapture.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.drawing.DrawListener;

/**
 * A transparent view over the preview; each draw runs the registered callbacks on its canvas.
 */
public class OverlayView extends View {
    public final List<DrawListener> callbacks = new CopyOnWriteArrayList<>();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        for (DrawListener callback : callbacks) {
            callback.draw(canvas);
        }
    }
}
