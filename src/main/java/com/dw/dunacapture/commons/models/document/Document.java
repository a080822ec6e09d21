package com.dw.dunacapture.commons.models.document;

import java.util.List;

/**
 * The words JSON of text recognition: {"pages": [{"words": [...]}]}.
 */
public class Document {
    public List<Page> pages;
}
