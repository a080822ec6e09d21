package com.dw.dunacapture.commons.models.geometry;

import java.util.List;

/**
 * Bounds of a word: its corner points ("points" in the words JSON) or a plain box. With points,
 * the min/max getters are taken from them; without (as for the whole-text entry), from the box.
 */
public class Borders {
    public List<Point> points;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public Borders() {
    }

    public Borders(List<Point> points) {
        this.points = points;
    }

    public Borders(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public List<Point> getPoints() {
        return points;
    }

    private boolean hasPoints() {
        return points != null && !points.isEmpty();
    }

    public int getMinX() {
        if (!hasPoints()) return minX;
        int v = Integer.MAX_VALUE;
        for (Point p : points) v = Math.min(v, p.getX());
        return v;
    }

    public int getMinY() {
        if (!hasPoints()) return minY;
        int v = Integer.MAX_VALUE;
        for (Point p : points) v = Math.min(v, p.getY());
        return v;
    }

    public int getMaxX() {
        if (!hasPoints()) return maxX;
        int v = Integer.MIN_VALUE;
        for (Point p : points) v = Math.max(v, p.getX());
        return v;
    }

    public int getMaxY() {
        if (!hasPoints()) return maxY;
        int v = Integer.MIN_VALUE;
        for (Point p : points) v = Math.max(v, p.getY());
        return v;
    }
}
