/*
 * Draws a translucent white frame over the view, leaving the strip the theme reserves for the
 * action bar above it uncovered.
 */
package com.dw.dunacapture.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class Box extends View{
    public final Paint paint;
    public Box(Context context){

        super(context);
        paint = new Paint();

    }


    @Override
    public final void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // The action bar height is reread from the theme on each draw, and 0 is used if the
        // attribute is absent.
        final TypedArray styledAttributes = this.getContext().getTheme().obtainStyledAttributes(
        new int[] { android.R.attr.actionBarSize });
        final int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        Log.e("actionBarHeight", String.valueOf(actionBarSize));

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha(125);
        // The stroke straddles the rectangle's edges, so 50 pixels of it fall inside the canvas on
        // each side.
        paint.setStrokeWidth(100f);
        int centerX = canvas.getWidth()/2;
        int centerY = canvas.getHeight()/2;
        canvas.drawRect(0, actionBarSize, canvas.getWidth(), canvas.getHeight(), paint);

    }
}
