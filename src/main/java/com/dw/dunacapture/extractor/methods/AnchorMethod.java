/*
 * Locates labels among OCR words by fuzzy text match, then collects the words that fall in a
 * search box placed relative to each label. execute calls findLabels, which first groups the words
 * into lines with createLines and then matches single-word or multi-word text, and for each label
 * it calls findWords, which tests every word with isWordInsideBox. A label is kept only when
 * verifyAnchors finds each nested AnchorMethod's text inside that anchor's own box around the
 * label, so anchors are recursive instances of this same class. Box offsets are in reference units
 * and are rescaled by the label's size against correctDimension when that is set.
 */
package com.dw.dunacapture.extractor.methods;

import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.geometry.Borders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class AnchorMethod {

    /**
     * Label to search for; it is split on single spaces, so several words must appear one after
     * another in the same line.
     */
    public String text;
    /**
     * Offsets of the search box from the label's top-left corner, in reference units that
     * isWordInsideBox rescales.
     */
    public Integer marginTop;
    public Integer marginLeft;
    /**
     * Size of the search box, scaled the same way as the margins.
     */
    public Integer width;
    public Integer height;
    /**
     * Largest edit distance accepted when comparing text, with both sides lower-cased.
     */
    public Integer errorMarginLevenshtein = 0;
    /**
     * Reference label size, with width at index 0 and height at index 1; when null no scaling is
     * applied.
     */
    public Integer[] correctDimension;
    /**
     * A box word whose whole text equals one of these, ignoring case, ends the search in
     * findWords.
     */
    public String[] stopTags;
    /**
     * Percentage of a word's area that must lie in the box; the test is strictly greater than.
     */
    public Double percentInside;
    /**
     * Nested anchors that must all be found around a label; the constructor replaces this default,
     * and verifyAnchors needs it non-null, while an empty list accepts every label.
     */
    public List<AnchorMethod> anchors = new ArrayList<>();


    public AnchorMethod(String text, Integer marginTop, Integer marginLeft, Integer width, Integer height, Integer errorMarginLevenshtein, Integer[] correctDimension, String[] stopTags, Double percentInside, List<AnchorMethod> anchors) {
        this.text = text;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.width = width;
        this.height = height;
        this.errorMarginLevenshtein = errorMarginLevenshtein;
        this.correctDimension = correctDimension;
        this.stopTags = stopTags;
        this.percentInside = percentInside;
        this.anchors = anchors;
    }

    public float calcResizeRatio(int foundSize, int referenceSize)
    {
        // Scales reference offsets to the size found on the page. For example, a label 200 wide
        // against a reference 100 gives 2.0, so every offset and size doubles. A zero referenceSize
        // yields Infinity or NaN rather than an exception.
        return (float)foundSize / (float)referenceSize;
    }

    /**
     * Clusters words into lines keyed 0, 1, 2 and so on. It takes the first remaining word as a
     * seed and pulls in every later word for which seed.isSameLine is true, so membership is
     * tested against the seed only, not chained. Each word lands in exactly one line, kept in
     * input order, and its idline is set on the caller's own Word objects, which findLabels relies
     * on afterwards. Empty input gives an empty map.
     */
    public HashMap<Integer, List<Word>> createLines(List<Word> words) {
        HashMap<Integer, List<Word>> result = new HashMap<>();
        ArrayList<Word> remainingWords = new ArrayList<>();
        ArrayList<Word> groupedWords = new ArrayList<Word>();

        // Works on a copy so that removals leave the caller's list intact.
        for (int i = 0; i < words.size(); i++ ) {
            remainingWords.add(words.get(i));
        }

        // percorre a lista de palavras registradas
        int idline = 0;

        while (remainingWords.size()>0) {
            Word word = remainingWords.get(0);
            word.setIdline(idline);
            groupedWords.add(word);

            ArrayList<Word> line = new ArrayList<>();
            line.add(word);

            for (int j=1; j<remainingWords.size(); ) {

                if (word.isSameLine(remainingWords.get(j))) {
                    remainingWords.get(j).setIdline(idline);
                    groupedWords.add(remainingWords.get(j));
                    line.add(remainingWords.get(j));
                    // j is not advanced after a removal, because the next word has shifted into
                    // position j.
                    remainingWords.remove(j);

                } else {
                    j++;
                }
            }

            // The seed is removed only after the scan; the inner loop starts at index 1 to skip
            // it.
            remainingWords.remove(0);
            result.put(idline, line);
            idline++;
        }

        return result;
    }


    /**
     * Returns one block per found label, in the order findLabels produced them; a label with
     * nothing in its box gives an empty block, and no labels give an empty result.
     */
    public List<List<Word>> execute(List<Word> registeredWords) {
        List<List<Word>> blocks = new ArrayList<>();

        List<Word> foundLabels = findLabels(registeredWords);

        for (int i = 0; i < foundLabels.size(); i++) {
            blocks.add(findWords(foundLabels.get(i), registeredWords));
        }

        return blocks;
    }


    /**
     * Builds the box from the label's top-left corner plus the scaled margins, with casts
     * truncating toward zero, then compares the word's overlap with the word's own area. For
     * example, with marginLeft 50, width 100 and a label 200 wide against a correctDimension width
     * of 100, the box starts 100 to the right of the label and is 200 wide. The margins, sizes and
     * percentInside must be non-null, since they are unboxed here.
     */
    public boolean isWordInsideBox(Word label, Word searchWord) {
        float widthRatio  = 1.0F;
        float heightRatio = 1.0F;

        if (this.correctDimension != null) {
            widthRatio  =  calcResizeRatio(label.getWidth(), this.correctDimension[0]);
            heightRatio =  calcResizeRatio(label.getHeight(), this.correctDimension[1]);
        }

        int boxLeft   = (int)(this.marginLeft * widthRatio) + label.getMinX();
        int boxTop    = (int)(this.marginTop * heightRatio) + label.getMinY();
        int boxWidth  = (int)(this.width * widthRatio);
        int boxHeight = (int)(this.height * heightRatio);

        Borders searchBox = new Borders(
                boxLeft,
                boxTop,
                boxLeft + boxWidth,
                boxTop + boxHeight
        );

        Borders wordBorders = searchWord.getBoundings();
        int x = 0, y = 0;

        // Overlap is measured separately on each axis. A word starting inside the box is clipped
        // at the box's right edge. A word starting before it is measured from the box's left edge
        // to the word's end or the box's right edge, whichever comes first.
        if (searchBox.getMinX() <= wordBorders.getMinX() && searchBox.getMaxX() >= wordBorders.getMinX()) {
            if (wordBorders.getMaxX() > searchBox.getMaxX()) {
                x = searchBox.getMaxX() - wordBorders.getMinX();
            } else {
                x = wordBorders.getMaxX() - wordBorders.getMinX();
            }
        } else if (searchBox.getMinX() <= wordBorders.getMaxX() && searchBox.getMaxX() >= wordBorders.getMinX()) {
            x = Math.min(wordBorders.getMaxX(), searchBox.getMaxX()) - searchBox.getMinX();
        }

        if (searchBox.getMinY() <= wordBorders.getMinY() && searchBox.getMaxY() >= wordBorders.getMinY()) {
            if (wordBorders.getMaxY() > searchBox.getMaxY()) {
                y = searchBox.getMaxY() - wordBorders.getMinY();
            } else {
                y = wordBorders.getMaxY() - wordBorders.getMinY();
            }
        } else if (searchBox.getMinY() <= wordBorders.getMaxY() && searchBox.getMaxY() >= wordBorders.getMinY()) {
            y = Math.min(wordBorders.getMaxY(), searchBox.getMaxY()) - searchBox.getMinY();
        }

        // The overlap is multiplied as int and then divided as float. A word 20 wide and 10 high
        // with 15 by 10 inside gives 150 / 200 = 0.75, which passes a percentInside of 50.
        float overlapArea = y * x;
        float result = overlapArea / (searchWord.getHeight() * searchWord.getWidth());

        if ( (result * 100) > this.percentInside) {
            return true;
        }
        return false;
    }


    /**
     * Walks registeredWords in list order and keeps each word that passes isWordInsideBox. When a
     * kept word's text equals a stop tag, ignoring case, the words gathered so far are returned,
     * so that word and everything after it in the list are left out. Stop tags use no edit
     * distance.
     */
    public List<Word> findWords(Word label, List<Word> registeredWords) {

        List<Word> foundWords = new ArrayList<>();

        for (Word searchWord : registeredWords) {
            if (isWordInsideBox(label, searchWord)) {

                if (this.stopTags != null) {
                    for (String stopTag: this.stopTags) {
                        if (searchWord.getText().toLowerCase().equals(stopTag.toLowerCase())) {
                            return foundWords;
                        }
                    }
                }

                foundWords.add(searchWord);
            }
        }
        return foundWords;

    }

    /**
     * Reads each word's idline, so createLines must run first, as it does here. Single-word text
     * is compared with every word. For several words, a word must match the first token, and the
     * entries that follow it in its line, in line order, must match the remaining tokens one by
     * one. With text "Due Date" and margin 1, a line holding "Due" then "Dale" matches and yields
     * a merged label spanning from Due's minX to Dale's maxX, with Due's id and vertical bounds.
     */
    public List<Word> findLabels(List<Word> registeredWords) {

        List<Word> foundLabels = new ArrayList<>();
        HashMap<Integer, List<Word>> lines = createLines(registeredWords);

        String[] searchWords = this.text.split(" ");
        for (Word registeredWord : registeredWords) {
            List<Word> wordLine = lines.get(registeredWord.getIdline());
            int index = 0;
            // Finds the word's position in its own line by id; createLines placed every word in
            // the line its idline names.
            for (;wordLine.get(index).getId() != registeredWord.getId(); index++);

            LevenshteinDistance levenshtein = new LevenshteinDistance();
            if (searchWords.length == 1) {
                if (levenshtein.apply(searchWords[0].toLowerCase(), registeredWord.getText().toLowerCase()) <= this.errorMarginLevenshtein
                        && verifyAnchors(registeredWords, registeredWord)) {
                    foundLabels.add(registeredWord);
                }
            } else {
                if (levenshtein.apply(searchWords[0].toLowerCase(), registeredWord.getText().toLowerCase()) <= this.errorMarginLevenshtein) {

                    int maxX = 0, minX = wordLine.get(index).getMinX();

                    // Counts consecutive token matches; the label is built only when all of them
                    // matched, so a line that ends early or a single mismatch rejects it.
                    int matchedCount = 0;
                    for (String searchWord : searchWords) {
                        // the phrase cannot continue past the end of the line
                        if (index >= wordLine.size()) {
                            break;
                        }
                        maxX = wordLine.get(index).getMaxX();
                        if (levenshtein.apply(searchWord.toLowerCase(), wordLine.get(index).getText().toLowerCase()) <= this.errorMarginLevenshtein) {
                            maxX = wordLine.get(index).getMaxX();
                            index++;
                            matchedCount++;
                        } else {
                            break;
                        }
                    }


                    if (matchedCount == searchWords.length) {
                        Word mergedLabel = new Word(registeredWord, this.text, registeredWord.getId(), minX, registeredWord.getMinY(), maxX, registeredWord.getMaxY());

                        if (verifyAnchors(registeredWords, mergedLabel)) {
                            foundLabels.add(mergedLabel);
                        }

                    }
                }
            }
        }
        return foundLabels;

    }

    /**
     * Each nested anchor searches around the given label with its own margins, size, scaling and
     * stop tags. It counts as found when any word in its box lies within the edit margin of its
     * text. The label passes only when every anchor is found, so an empty anchors list always
     * passes.
     */
    public boolean verifyAnchors(List<Word> registeredWords, Word label) {
        LevenshteinDistance levenshtein = new LevenshteinDistance();

        int score = 0;
        for (AnchorMethod anchor : this.anchors) {
            boolean foundAnchor = false;
            for (Word searchWord: anchor.findWords(label, registeredWords)) {
                int distance = levenshtein.apply(
                        searchWord.getText().toLowerCase(),
                        anchor.getText().toLowerCase()
                );
                // The nested anchor's own errorMarginLevenshtein, or this object's when it has none.
                if (distance <= (anchor.errorMarginLevenshtein != null ? anchor.errorMarginLevenshtein : this.errorMarginLevenshtein)) {
                    foundAnchor = true;
                    break;
                }
            }
            if (foundAnchor) score++;
        }
        if (score >= this.anchors.size()) return true;

        return false;
    }


    public Integer getErrorMarginLevenshtein() {
        return errorMarginLevenshtein;
    }


    public String getText() {
        return text;
    }

}
