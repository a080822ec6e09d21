package com.dw.dunacapture.utils;

import android.os.Parcel;
import android.os.Parcelable;

import app.detection2.UPointCreator;

public class UPoint implements Parcelable {
    public final int x;
    public final int y;

    public UPoint() {
        x = 0;
        y = 0;
    }

    public UPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Rotates by angle degrees around center and returns a new point. With y pointing down,
     * positive angles turn clockwise on screen, and results round to whole pixels.
     */
    public final UPoint rotateAround(UPoint center, int angle){

        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));


        final int newx = (int) Math.round(((x - center.x) * cos) - ((y - center.y) * sin) + center.x);
        final int newy = (int) Math.round(((y - center.y) * cos) + ((x - center.x) * sin) + center.y);

        return new UPoint(newx, newy);
    }
    /**
     * Reads x then y, the order writeToParcel writes them.
     */
    public UPoint(Parcel in) {
        x = in.readInt();
        y = in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    public static final Creator<UPoint> CREATOR = new UPointCreator();
}
