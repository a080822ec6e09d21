package com.dw.dunacapture.commons.models.geometry;

/**
 * A corner point of a recognised word, as {"x": .., "y": ..} in the words JSON.
 */
public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
