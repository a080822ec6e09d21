package com.dw.dunacapture.commons.models.document;

import com.dw.dunacapture.commons.models.geometry.Borders;

/**
 * One recognised word of the words JSON: text, corner points (boundings) and its box
 * (minX/minY/maxX/maxY). id and idline are set by the extractor.
 */
public class Word {
    public int id;
    public int idline;
    public String text;
    public float score;
    public Borders boundings;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /**
     * A word placed by its corner points (deskewed words); the box is taken from them.
     */
    public Word(String text, float score, Borders boundings) {
        this.text = text;
        this.score = score;
        this.boundings = boundings;
        this.minX = boundings.getMinX();
        this.minY = boundings.getMinY();
        this.maxX = boundings.getMaxX();
        this.maxY = boundings.getMaxY();
    }

    /**
     * A word made of base and the words after it (a phrase match): new text and box, the line and
     * score of base.
     */
    public Word(Word base, String text, int id, int minX, int minY, int maxX, int maxY) {
        this.id = id;
        this.idline = base.getIdline();
        this.score = base.getScore();
        this.text = text;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.boundings = new Borders(minX, minY, maxX, maxY);
    }

    /**
     * Two words are on one line when their vertical spans overlap by at least half of the lower
     * word's height. A word without height (the whole-text entry) is on no other word's line.
     */
    public boolean isSameLine(Word other) {
        int overlap = Math.min(this.maxY, other.getMaxY()) - Math.max(this.minY, other.getMinY());
        int height = Math.min(this.getHeight(), other.getHeight());
        return overlap > 0 && overlap * 2 >= height;
    }

    public int getWidth() {
        return maxX - minX;
    }

    public int getHeight() {
        return maxY - minY;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdline() {
        return idline;
    }

    public void setIdline(int idline) {
        this.idline = idline;
    }

    public String getText() {
        return text;
    }

    public float getScore() {
        return score;
    }

    public Borders getBoundings() {
        return boundings;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }
}
