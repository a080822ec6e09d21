package com.dw.dunacapture.commons.models.extractor;

/**
 * The text found for one field; index is the number of the block it came from.
 */
public class FieldResult {
    public String text;
    public String label;
    public int index;

    public FieldResult(String text, String label, int index) {
        this.text = text;
        this.label = label;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }
}
