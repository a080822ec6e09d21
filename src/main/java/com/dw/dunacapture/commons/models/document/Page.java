/*
 * Holds one page's recognised words from the words JSON.
 */
package com.dw.dunacapture.commons.models.document;

import java.util.List;

public class Page {
    public List<Word> words;

    public List<Word> getWords() {
        return words;
    }
}
