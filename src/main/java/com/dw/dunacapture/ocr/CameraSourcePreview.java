/*
 * Lays out a SurfaceView, created in the constructor with a SurfaceCallback, so that a fixed 4:3
 * frame covers the whole view. onLayout picks 320x240 or 240x320 according to screen orientation
 * and scales the frame by the larger of the two view-to-frame ratios. It then centres the axis
 * that overflows by giving it negative offsets, so the preview is cropped rather than letterboxed.
 */
package com.dw.dunacapture.ocr;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import camera.SurfaceCallback;

public class CameraSourcePreview extends ViewGroup {
    public final Context context;

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int orientation = this.context.getResources().getConfiguration().orientation;
        int width;
        int height;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = 320;
            height = 240;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 240;
            height = 320;
        } else {
            Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
            width = 320;
            height = 240;
        }

        int viewWidth = right - left;
        int viewHeight = bottom - top;
        float widthScale = viewWidth / (float) width;
        float heightScale = viewHeight / (float) height;
        int xOffset;
        int yOffset;
        // For example, a 640x400 landscape view gives factors 2.0 and about 1.67. Height becomes
        // 480 with yOffset 40, so children span -40 to 440 vertically.
        if (widthScale > heightScale) {
            int scaledHeight = (int) (height * widthScale);
            yOffset = (scaledHeight - viewHeight) / 2;
            viewHeight = scaledHeight;
            xOffset = 0;
        } else {
            int scaledWidth = (int) (width * heightScale);
            xOffset = (scaledWidth - viewWidth) / 2;
            viewWidth = scaledWidth;
            yOffset = 0;
        }
        // Every child gets the same bounds, so any view added later is scaled and cropped in the
        // same way.
        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).layout(-1 * xOffset, -1 * yOffset, viewWidth - xOffset, viewHeight - yOffset);
        }
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept so that onLayout can read the current orientation at each layout pass.
        this.context = context;

        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback(this));
        this.addView(surfaceView);
    }

}
