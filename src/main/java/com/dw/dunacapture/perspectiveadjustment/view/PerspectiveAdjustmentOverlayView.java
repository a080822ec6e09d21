/*
 * Keeps the quad in two forms: corners holds it as last set, and displayCorners holds copies that
 * drags edit in place. snapshot points at the same arrays for hit testing. A touch-down selects
 * the first corner, or else the first edge midpoint, within hitRadius. Each move shifts that
 * corner, or both ends of that edge, by the finger's offset from the start, rebuilds the
 * midpoints, repositions the loupe and recolors the outline by isValidQuad. While a handle is
 * held, onDraw adds a disc filled from a shader of the image.
 */
package com.dw.dunacapture.perspectiveadjustment.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import drag.CornerSnapshot;
import drag.DragHandle;

import app.detection2.CoordinateMapper;

/**
 * Draws the selected quadrilateral over the image and lets the user drag its corners and edge midpoints,
 * showing a magnifier loupe while dragging.
 */
public class PerspectiveAdjustmentOverlayView extends View {
    /**
     * Padded bitmap from the image view; it is also the source of the loupe shader.
     */
    public Bitmap image;
    public int imageOriginalWidth;
    public int imageOriginalHeight;
    /**
     * Quad as last set; getOriginalCorners copies these points, so drags on displayCorners leave
     * them unchanged.
     */
    public PointF[] corners;
    public Paint cornerPaint;
    public Paint edgePaint;
    public Paint zoomPaint;
    public Paint zoomBorderPaint;
    public Paint crosshairPaint;
    /**
     * Static, so setEdgePointRadius on any instance resizes handles in all of them.
     */
    public static int cornerRadius = 25;
    public int validColor;
    public int invalidColor;
    public float loupeY;
    public float loupeX;
    public Matrix shaderMatrix;
    /**
     * Midpoint i lies halfway between corners i and i+1 (mod 4), which is how an edge drag knows
     * which two corners to move.
     */
    public PointF[] edgeMidpoints;
    public PointF[] displayCorners;
    public RectF imageBounds;
    /**
     * Half-width of the square hit box around each handle, 44dp; at density 2 that is 88 pixels on
     * each axis.
     */
    public float hitRadius;
    public final CornerSnapshot snapshot = new CornerSnapshot();
    /**
     * Handle being dragged, or null; only while it is set does onDraw show the loupe.
     */
    public DragHandle selection;

    public PerspectiveAdjustmentOverlayView(Context context) {
        super(context);
        init();
    }

    public PerspectiveAdjustmentOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public static Paint createStrokePaint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(5f);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        return p;
    }
    public final void init() {
        hitRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44,
                Resources.getSystem().getDisplayMetrics()
        );
        if (imageBounds != null && corners != null) {
            displayCorners = getOriginalCorners();
            edgeMidpoints = midpoints(displayCorners);
            snapshot.corners = displayCorners;
            snapshot.midpoints = edgeMidpoints;
            invalidate();
        }
        this.validColor = Color.GREEN;
        this.invalidColor = Color.RED;

        // cornerPaint keeps the default fill style, so handles are solid discs, while the other
        // paints draw 5-pixel outlines.
        cornerPaint = new Paint();
        cornerPaint.setColor(Color.GREEN);
        edgePaint = createStrokePaint(validColor);
        zoomPaint = new Paint();
        zoomBorderPaint = createStrokePaint(Color.CYAN);
        crosshairPaint = createStrokePaint(Color.CYAN);
        shaderMatrix = new Matrix();
        invalidate();
    }

    /**
     * Passes each displayed corner through CoordinateMapper with 0..imageOriginalWidth (or height)
     * and the image bounds, the reverse of the ranges setCorners uses. Each result is truncated to
     * a whole number, and imageBounds must be set.
     */
    public PointF[] getCorners() {
        if (displayCorners != null) {
            float imageOriginalWidth = this.imageOriginalWidth;
            float imageOriginalHeight = this.imageOriginalHeight;
            PointF[] newCorners = new PointF[displayCorners.length];
            for (int i = 0; i < displayCorners.length; i++) {
                PointF point = displayCorners[i];

                PointF newPoint = new PointF();
                newPoint.x = (int) CoordinateMapper.map(point.x, 0, imageOriginalWidth,
                        imageBounds.left, imageBounds.right);
                newPoint.y = (int) CoordinateMapper.map(point.y, 0, imageOriginalHeight,
                        imageBounds.top, imageBounds.bottom);
                newCorners[i] = newPoint;
            }
            return newCorners;
        }
        return null;
    }

    /**
     * Always returns four entries, all null when corners is null. Entry i averages corners i and
     * i+1 with wraparound, so (0,0) and (100,40) give (50,20). corners needs at least four points.
     */
    public static PointF[] midpoints(PointF[] corners) {
        PointF[] midpoints = new PointF[4];
        if (corners != null) {
            for (int i = 0; i < 4; i++) {
                PointF p1 = corners[i];
                PointF p2 = corners[(i + 1) % 4];
                midpoints[i] = new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            }
        }
        return midpoints;
    }
    public final boolean isValidQuad() {
        // With no quad yet, the outline counts as valid.
        if (displayCorners == null) return true;
        if (imageBounds != null && displayCorners.length == 4) {
            // The quad's bounding box must cover at least a tenth of the image's width and height
            int width = (int) (Math.abs(imageBounds.right - imageBounds.left) / 10.0);
            int height = (int) (Math.abs(imageBounds.bottom - imageBounds.top) / 10.0);
            int minX = (int) Math.min(Math.min(displayCorners[0].x,displayCorners[1].x),Math.min(displayCorners[2].x,displayCorners[3].x));
            int maxX = (int) Math.max(Math.max(displayCorners[0].x,displayCorners[1].x),Math.max(displayCorners[2].x,displayCorners[3].x));
            int minY = (int) Math.min(Math.min(displayCorners[0].y,displayCorners[1].y),Math.min(displayCorners[2].y,displayCorners[3].y));
            int maxY = (int) Math.max(Math.max(displayCorners[0].y,displayCorners[1].y),Math.max(displayCorners[2].y,displayCorners[3].y));
            int boundWidth = Math.abs(maxX - minX);
            int boundHeight = Math.abs(maxY - minY);
            // Bounds of 1000x800 give 100 and 80, so the corners' bounding box needs an area of at
            // least 8000, for example 100x80.
            if (boundWidth * boundHeight < width * height) return false;
        }
        // The quad must be convex: all consecutive cross products share the same sign
        boolean sameSign = true;
        // Starting at 0 lets the first product pass, and a zero product (collinear corners) never
        // fails the test and resets the comparison.
        float previousSign = 0;
        for (int i = 0; i < displayCorners.length; i++) {
            PointF p1 = displayCorners[i];
            PointF p2 = displayCorners[(i + 1) % displayCorners.length];
            PointF p3 = displayCorners[(i + 2) % 4];

            float sign = (p1.x - p2.x) * (p2.y - p3.y);
            sign -= (p1.y - p2.y) * (p2.x - p3.x);

            if (previousSign * sign < 0) {
                sameSign = false;
                break;
            } else
                previousSign = sign;
        }

        if (sameSign) {
            double area = 0;
            // Shoelace formula. The quad must enclose at least 200 square units, so a 15x15 square
            // (225) passes and a 14x14 square (196) fails.
            for (int i = 0; i < displayCorners.length; i++) {
                int j = (i + 1) % 4;
                area += displayCorners[i].x * displayCorners[j].y - displayCorners[j].x * displayCorners[i].y;
            }

            area /= 2.0;
            area = Math.abs(area);
            return area >= (100 * 2.0);
        }

        return false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (displayCorners != null) {

            // Draw lines
            for (int i = 0; i < displayCorners.length; i++) {
                PointF p1 = displayCorners[i];
                PointF p2 = displayCorners[(i + 1) % displayCorners.length];
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, edgePaint);
            }

            // Draw handles
            for (PointF p : displayCorners) {
                canvas.drawCircle(p.x, p.y, cornerRadius, cornerPaint);
            }

            // Draw midpoint handles
            edgeMidpoints = midpoints(displayCorners);
            for (PointF mid : edgeMidpoints) {
                canvas.drawCircle(mid.x, mid.y, cornerRadius, cornerPaint);
            }
            DragHandle h = selection;
            if (h == null) return;
            PointF src;
            if (h.index == -1) {
                src = null;
            } else if (h.isCorner) {
                src = displayCorners[h.index];
            } else {
                src = edgeMidpoints[h.index];
            }
            // The image check also guarantees that zoomPaint has a shader, since setImageBitmap
            // attaches one only for a non-null image.
            if (src == null || image == null) return;

            // Magnifier loupe showing the image around the dragged point
            float panX = CoordinateMapper.map(src.x, 0, image.getWidth(), imageBounds.left, imageBounds.right);
            float panY = CoordinateMapper.map(src.y, 0, image.getHeight(), imageBounds.top, imageBounds.bottom);
            float shaderTranslateX = panX - loupeX;
            float shaderTranslateY = panY - loupeY;
            shaderMatrix.reset();
            // Translating the unscaled shader by loupe minus pan puts the bitmap pixel at (panX,
            // panY) under the loupe center. For example, pan (400,300) and loupe (400,50) shift
            // the bitmap up 250.
            shaderMatrix.postTranslate(-shaderTranslateX, -shaderTranslateY);
            zoomPaint.getShader().setLocalMatrix(shaderMatrix);
            // Radius-100 disc and ring, then a 30-pixel crosshair marking the center.
            canvas.drawCircle(loupeX, loupeY, 100, zoomPaint);
            canvas.drawCircle(loupeX, loupeY, 100, zoomBorderPaint);
            canvas.drawLine(loupeX - 15, loupeY, loupeX + 15, loupeY, crosshairPaint);
            canvas.drawLine(loupeX, loupeY - 15, loupeX, loupeY + 15, crosshairPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled view declines the gesture, leaving it to the parent.
        if (!isEnabled()) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested before midpoints and the first handle in range wins, so a
                // touch near both selects the corner.
                int idx = -1;
                if (snapshot.corners != null) {
                    for (int i = 0; i < snapshot.corners.length; i++) {
                        PointF corner = snapshot.corners[i];
                        if (Math.abs(x - corner.x) <= hitRadius && Math.abs(y - corner.y) <= hitRadius) {
                            idx = i;
                            break;
                        }
                    }
                }
                int midIdx = -1;
                if (idx == -1 && snapshot.midpoints != null) {
                    for (int i = 0; i < snapshot.midpoints.length; i++) {
                        PointF mid = snapshot.midpoints[i];
                        if (Math.abs(x - mid.x) <= hitRadius && Math.abs(y - mid.y) <= hitRadius) {
                            midIdx = i;
                            break;
                        }
                    }
                }
                if (idx != -1) {
                    // The touch point becomes the drag start; moves measure their offset from it
                    // and apply it to startCorners.
                    selection = new DragHandle(idx, true, new PointF(x, y), snapshot.corners);
                } else if (midIdx != -1) {
                    selection = new DragHandle(midIdx, false, new PointF(x, y), snapshot.corners);
                } else {
                    selection = null;
                }
                if (selection != null) {
                    // The loupe normally sits 250 above the finger. If that passes the image top,
                    // it sits 250 to the side at the same height, on the right unless that passes
                    // the right edge. Example: with top 80, a touch at (500,200) places the loupe
                    // at (750,200) when right exceeds 750.
                    if (y - 250 < imageBounds.top) {
                        if (x + 250 < imageBounds.right)
                            loupeX = x + 250;
                        else
                            loupeX = x - 250;
                        loupeY = y;
                    } else {
                        loupeX = x;
                        loupeY = y - 250;
                    }
                    invalidate();
                }
                // Returns true even with no handle, so the rest of the gesture still arrives here.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (selection != null) {

                    PointF p = new PointF(x, y);

                    PointF[] work = snapshot.corners;
                    // The snapshot array is edited in place and adopted as the displayed quad.
                    displayCorners = work;
                    RectF bounds = imageBounds;

                    // Offset of the finger from where the drag started
                    PointF offset = selection.offset;
                    offset.x = p.x - selection.startPoint.x;
                    offset.y = p.y - selection.startPoint.y;

                    if (selection.isCorner) {

                        int index = selection.index;
                        PointF target = work[index];
                        PointF start = selection.startCorners[index];

                        // The offset goes through DragHandle.clampOffset with the start point and
                        // bounds, and the corner lands at its start plus the resulting offset.
                        DragHandle.clampOffset(start, offset, bounds);

                        target.x = start.x + offset.x;
                        target.y = start.y + offset.y;

                    } else {

                        // The offset passes through clampOffset for each end in turn, and the one
                        // resulting offset moves both corners, so the edge keeps its length and
                        // direction.
                        int i = selection.index;

                        PointF p1 = work[i];
                        int next = (i + 1) % 4;
                        PointF p2 = work[next];
                        PointF start1 = selection.startCorners[i];
                        PointF start2 = selection.startCorners[next];

                        DragHandle.clampOffset(start1, offset, bounds);
                        DragHandle.clampOffset(start2, offset, bounds);

                        p1.x = start1.x + offset.x;
                        p1.y = start1.y + offset.y;

                        p2.x = start2.x + offset.x;
                        p2.y = start2.y + offset.y;
                    }

                    // These are shared with the snapshot so the next touch-down hit-tests the new
                    // positions.
                    edgeMidpoints = midpoints(displayCorners);

                    snapshot.corners = displayCorners;
                    snapshot.midpoints = edgeMidpoints;

                    if (y - 250 < bounds.top) {
                        loupeX = (x + 250 < bounds.right) ? x + 250 : x - 250;
                        loupeY = y;
                    } else {
                        loupeX = x;
                        loupeY = y - 250;
                    }

                    // Recolors on every move, so an invalid shape shows in invalidColor while it
                    // is being dragged.
                    if (isValidQuad()) {
                        cornerPaint.setColor(validColor);
                        edgePaint.setColor(validColor);
                    } else {
                        cornerPaint.setColor(invalidColor);
                        edgePaint.setColor(invalidColor);
                    }

                    invalidate();
                }

                // Stops a scrolling parent from taking over the drag; the request is lifted on up
                // or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Clearing the selection hides the loupe on the next draw; the corners stay where
                // the drag left them.
                if (selection != null) {
                    selection = null;
                    invalidate();
                }
                return true;
        }
        return false;
    }

    public void setImageOriginalHeight(int imageOriginalHeight) {
        this.imageOriginalHeight = imageOriginalHeight;
    }

    public void setImageOriginalWidth(int imageOriginalWidth) {
        this.imageOriginalWidth = imageOriginalWidth;
    }

    /**
     * Maps input from the image-bounds range to 0..imageOriginalWidth or height, so imageBounds
     * and the original size must be set first. It then copies the stored points into a fresh
     * displayed quad, rebuilds the midpoints and snapshot, and colors the outline by isValidQuad.
     */
    public void setCorners(PointF[] corners) {
        this.corners = new PointF[corners.length];
        for (int i = 0; i < corners.length; i++) {
            this.corners[i] = new PointF(
                    CoordinateMapper.map(corners[i].x, imageBounds.left, imageBounds.right, 0, imageOriginalWidth),
                    CoordinateMapper.map(corners[i].y, imageBounds.top, imageBounds.bottom, 0, imageOriginalHeight));
        }
        displayCorners = getOriginalCorners();
        edgeMidpoints = midpoints(displayCorners);
        snapshot.corners = displayCorners;
        snapshot.midpoints = edgeMidpoints;
        if (isValidQuad()) {
            cornerPaint.setColor(validColor);
            edgePaint.setColor(validColor);
        } else {
            cornerPaint.setColor(invalidColor);
            edgePaint.setColor(invalidColor);
        }
        invalidate();
    }

    /**
     * Same conversion as setCorners, but only the stored corners change; the displayed quad
     * follows at the next setImageBounds.
     */
    public void setOriginalCorners(PointF[] corners) {
        this.corners = new PointF[corners.length];
        for (int i = 0; i < corners.length; i++) {
            this.corners[i] = new PointF(
                    CoordinateMapper.map(corners[i].x, imageBounds.left, imageBounds.right, 0, imageOriginalWidth),
                    CoordinateMapper.map(corners[i].y, imageBounds.top, imageBounds.bottom, 0, imageOriginalHeight));
        }
    }

    /**
     * Copies the first four stored corners into new objects. With no stored corners, all four
     * entries are null.
     */
    private PointF[] getOriginalCorners() {
        PointF[] corners = new PointF[4];
        if (this.corners != null) {
            corners[0] = new PointF(this.corners[0].x, this.corners[0].y);
            corners[1] = new PointF(this.corners[1].x, this.corners[1].y);
            corners[2] = new PointF(this.corners[2].x, this.corners[2].y);
            corners[3] = new PointF(this.corners[3].x, this.corners[3].y);
        }
        return corners;
    }

    public void setEdgePointRadius(int radius) {
        // Goes through CoordinateMapper.dpToPx into the static field, so every instance changes.
        cornerRadius = (int) CoordinateMapper.dpToPx(radius);
        invalidate();
    }

    /**
     * A new bounds value resets the displayed quad to the stored corners, replacing any dragged
     * positions.
     */
    public void setImageBounds(RectF imageBounds) {
        this.imageBounds = imageBounds;
        if (imageBounds != null && corners != null) {
            displayCorners = getOriginalCorners();
            edgeMidpoints = midpoints(displayCorners);
            snapshot.corners = displayCorners;
            snapshot.midpoints = edgeMidpoints;
            invalidate();
        }
    }

    public void setImageBitmap(Bitmap image) {
        this.image = image;
        // CLAMP repeats the edge pixels past the image, and the image view pads those edges white.
        // A null image removes the shader.
        BitmapShader shader = image == null ? null : new BitmapShader(this.image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        zoomPaint.setShader(shader);
    }

    /**
     * Takes effect only at the next validity check, on a move or setCorners.
     */
    public void setInvalidOverlayColor(int color) {
        invalidColor = color;
        invalidate();
    }

    /**
     * Replaces both paints at once with the new color, whatever the current validity.
     */
    public void setValidOverlayColor(int color) {
        validColor = color;
        cornerPaint = new Paint();
        cornerPaint.setColor(validColor);
        edgePaint = createStrokePaint(validColor);
        invalidate();
    }

    public void setZoomColor(int color) {
        // The copy keeps the existing loupe shader, and the border and crosshair become 5-pixel
        // strokes in the given color.
        zoomPaint = new Paint(zoomPaint);
        zoomBorderPaint = createStrokePaint(color);
        crosshairPaint = createStrokePaint(color);
        invalidate();
    }
}
