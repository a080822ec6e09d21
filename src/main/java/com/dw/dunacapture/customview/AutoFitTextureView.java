package com.dw.dunacapture.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio given by setAspectRatio, fitting inside the space it
 * is offered.
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the ratio of width to height counts, not their values.
     */
    public void setAspectRatio(final int width, final int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.ratioWidth == 0 || this.ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < (long) height * this.ratioWidth / this.ratioHeight) {
            setMeasuredDimension(width, (int) ((long) width * this.ratioHeight / this.ratioWidth));
        } else {
            setMeasuredDimension((int) ((long) height * this.ratioWidth / this.ratioHeight), height);
        }
    }
}
