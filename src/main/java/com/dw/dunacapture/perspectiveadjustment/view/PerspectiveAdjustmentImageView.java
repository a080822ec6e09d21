/*
 * Hosts an ImageView and a PerspectiveAdjustmentOverlayView that are inflated from one layout, and
 * keeps the overlay in step with the picture. setImageBitmap pads the bitmap with a white border
 * and shows it. It also computes the on-screen rectangle where the unpadded image sits, and passes
 * that rectangle and the unpadded size to the overlay. Regions come in as URegion points, which
 * are converted to PointF for the overlay, and go back out as integer UPoints. The overlay maps
 * corners against its image bounds, so setImageBitmap with a non-null bitmap must run before
 * setRegion or setOriginalRegion.
 */
package com.dw.dunacapture.perspectiveadjustment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dw.dunacapture.R;
import com.dw.dunacapture.utils.UPoint;
import com.dw.dunacapture.utils.URegion;

public class PerspectiveAdjustmentImageView extends FrameLayout {

    public ImageView imageView;
    public PerspectiveAdjustmentOverlayView overlayView;
    /**
     * Padded copy owned by this view; the next setImageBitmap call recycles and replaces it.
     */
    public Bitmap bitmap;

    public PerspectiveAdjustmentImageView(Context context) {
        this(context, null);
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (this.bitmap == null) {
            if (bitmap != null) {
                // The copy has a 1-pixel white border on each side, so a 100x50 input becomes
                // 102x52.
                Bitmap paddedBitmap = Bitmap.createBitmap(bitmap.getWidth() + 2, bitmap.getHeight() + 2, bitmap.getConfig());
                Canvas canvas = new Canvas(paddedBitmap);

// Fill the Bitmap with white
                canvas.drawColor(Color.WHITE);
// Copy the input Bitmap into the middle of this Bitmap
                canvas.drawBitmap(bitmap, null, new Rect(1, 1, bitmap.getWidth() + 1, bitmap.getHeight() + 1), null);

                this.bitmap = paddedBitmap;
            } else {
                this.bitmap = null;
            }
        } else {
            // The held bitmap is recycled here, so a bitmap obtained earlier from getImageBitmap
            // must not be used after this call. The new bitmap is then padded as above.
            this.bitmap.recycle();
            this.bitmap = null;
            // With the field now null, the recursive call takes the first branch, so the new
            // bitmap is padded exactly once, or cleared if it is null.
            setImageBitmap(bitmap);
            return;
        }

        // Clearing the resource first drops any drawable that was set before the new bitmap is
        // shown.
        imageView.setImageResource(0);
        imageView.setImageBitmap(this.bitmap);

        overlayView.setImageBitmap(this.bitmap);
        // A null bitmap stops here, after the image view and the overlay have been cleared, so no
        // bounds are computed.
        if (this.bitmap == null) return;

        // Removing the 2-pixel border gives the caller's own dimensions, which the overlay uses as
        // its coordinate range.
        int originalWidth = this.bitmap.getWidth() - 2;
        int originalHeight = this.bitmap.getHeight() - 2;

        RectF destRect;

        // A bitmap smaller than the view in both directions is shown at natural size and centered:
        // a 300x200 original in a 1080x1500 view spans 390..690 across and 650..850 down.
        if (this.bitmap.getWidth() < imageView.getWidth() && this.bitmap.getHeight() < imageView.getHeight()) {
            float destWidth = originalWidth * 1.0F;
            float destHeight = originalHeight * 1.0F;

            float left = (imageView.getWidth() - destWidth) / 2;
            float top = (imageView.getHeight() - destHeight) / 2;

            destRect = new RectF();
            destRect.left = left;
            destRect.right = left + destWidth;
            destRect.top = top;
            destRect.bottom = top + destHeight;
        } else {
            float fitWidthScale = (imageView.getWidth() * 1.0F) / originalWidth;
            float fitHeightScale = (imageView.getHeight() * 1.0F) / originalHeight;

            // The image is fitted without enlarging it. For a 2160x1000 original in a 1080x1500
            // view, the scales are 0.5 and 1.5, so 0.5 is used, giving a 1080x500 rect at left 0,
            // top 500. The view must already be laid out, since a zero width makes the scale 0.
            float scale = Math.min(Math.min(fitWidthScale, 1.0F), Math.min(fitHeightScale, 1.0F));
            float destWidth = originalWidth * scale;
            float destHeight = originalHeight * scale;

            float left = (imageView.getWidth() - destWidth) / 2;
            float top = (imageView.getHeight() - destHeight) / 2;

            destRect = new RectF();
            destRect.left = left;
            destRect.right = left + destWidth;
            destRect.top = top;
            destRect.bottom = top + destHeight;
        }

        overlayView.setImageOriginalWidth(originalWidth);
        overlayView.setImageOriginalHeight(originalHeight);
        // Setting the bounds also rebuilds the overlay's displayed quad from its stored corners,
        // if it has any.
        overlayView.setImageBounds(destRect);
        invalidate();
    }

    /**
     * Stores the region in the overlay without redrawing or rechecking validity; the displayed
     * quad picks it up at the next setImageBounds.
     */
    public void setOriginalRegion(URegion region) {
        UPoint[] sourcePoints = region.points;
        PointF[] corners = new PointF[sourcePoints.length];
        for (int i = 0; i < sourcePoints.length; i++) {
            UPoint point = sourcePoints[i];
            corners[i] = new PointF(point.x, point.y);
        }
        overlayView.setOriginalCorners(corners);
    }

    /**
     * Unlike setOriginalRegion, this also rebuilds the displayed quad and midpoints, updates the
     * valid or invalid colors and redraws.
     */
    public void setRegion(URegion region){
        UPoint[] sourcePoints = region.points;
        PointF[] corners = new PointF[sourcePoints.length];
        for (int i = 0; i < sourcePoints.length; i++) {
            UPoint point = sourcePoints[i];
            corners[i] = new PointF(point.x, point.y);
        }
        overlayView.setCorners(corners);
    }


    public PerspectiveAdjustmentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        // attachToRoot is true, so the layout's children become children of this FrameLayout and
        // the lookups below find them.
        View root = LayoutInflater.from(context).inflate(R.layout.perspective_adjustment_image_view, this, true);
        imageView = root.findViewById(R.id.image_view);
        overlayView = root.findViewById(R.id.perspective_adjustment_overlay_view);
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /**
     * Returns null until the overlay has a displayed quad; each coordinate is truncated, so 12.9
     * becomes 12.
     */
    public URegion getRegion() {
        PointF[] corners = overlayView.getCorners();
        if (corners == null) return null;
        UPoint[] points = new UPoint[corners.length];
        for (int i = 0; i < corners.length; i++) {
            PointF corner = corners[i];
            points[i] = new UPoint((int) corner.x, (int) corner.y);
        }
        return new URegion(points);
    }

    public void setEdgePointsRadius(int radius) {
        // The overlay stores the radius in a static field, so it changes every overlay view.
        overlayView.setEdgePointRadius(radius);
    }

    public void setInvalidSelectorColor(int color) {
        overlayView.setInvalidOverlayColor(color);
    }

    public void setValidSelectorColor(int color) {
        // Unlike the invalid color, this replaces the overlay's paints at once, so the outline
        // shows this color until the next validity check.
        overlayView.setValidOverlayColor(color);
    }

    public void setZoomColor(int color) {
        overlayView.setZoomColor(color);
    }
}
