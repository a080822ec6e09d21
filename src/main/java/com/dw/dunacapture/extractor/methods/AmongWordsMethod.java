/*
 * Selects the page words that lie inside a box bounded by up to four anchor phrases: left, right,
 * top and bottom. findWords searches each configured side's phrase list and cuts the word list
 * against that side's anchor with splitWords; a side with no phrase list leaves every word. Words
 * that survive all four cuts are kept in page order. The optional same-column and same-line flags
 * then narrow that selection against the anchor matches, and the result is wrapped as a single
 * list inside an outer list.
 */
package com.dw.dunacapture.extractor.methods;

import com.dw.dunacapture.commons.models.document.Word;

import app.ocr.search.WordSearch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AmongWordsMethod {
    public List<String> leftWord;
    public List<String> rightWord;
    public List<String> topWord;
    public List<String> downWord;
    public Boolean sameLineL = false;
    public Boolean sameLineR = false;
    public Boolean sameColumnTop = false;
    public Boolean sameColumnDown = false;
    public Integer horizontalLimit;
    public Integer verticalLimit;
    /**
     * Minimum overlap for isSameColumn, as a percent of the narrower word's width; 50 means half
     * of it.
     */
    public int percentage_column = 50;

    public Word leftWordFinded;
    public Word rightWordFinded;
    public Word topWordFinded;
    public Word downWordFinded;

    public String reference = "left";
    public Boolean intersection = false;
    /**
     * Edit distance passed to every phrase search on the four sides; 0 by default.
     */
    public int errorMarginLevenshtein=0;
    /**
     * Delegates to findWords, whose outer list always holds exactly one inner list.
     */
    public List<List<Word>> execute(List<Word> words){
        List<List<Word>> groupCoincides = new ArrayList<>();
        return findWords(words);
    }

    public List<List<Word>> findWords(List<Word> words){
        List<List<Word>> groupCoincides = new ArrayList<List<Word>>();
        List<Word> leftMatches = new ArrayList();
        List<Word> rightMatches = new ArrayList();
        List<Word> topMatches = new ArrayList();
        List<Word> downMatches = new ArrayList();
        List<Word> leftSide = words;
        // Phrases are tried in list order, and the first one with any match wins. If none matches,
        // or the list is empty, the match list is empty, splitWords returns no words, and the
        // final selection ends empty. A null list leaves this side unbounded.
        if (this.leftWord != null ){
            for(String  phrase : this.leftWord){
                leftMatches = WordSearch.findPhraseMatches(words, phrase, this.errorMarginLevenshtein);
                if (leftMatches.size() > 0){
                    break;
                }
            }
            leftSide = splitWords('L', words, leftMatches);
        }
        List<Word> rightSide = words;
        if(this.rightWord != null){
            for(String  phrase : this.rightWord){
                rightMatches = WordSearch.findPhraseMatches(words, phrase, this.errorMarginLevenshtein);
                if (rightMatches.size() > 0){
                    break;
                }
            }
            rightSide = splitWords('R', words, rightMatches);
        }

        // Top and bottom follow the same rule as left and right, cutting on Y instead of X.
        List<Word> topSide = words;
        if(this.topWord != null){
            for(String  phrase : this.topWord){
                topMatches = WordSearch.findPhraseMatches(words, phrase, this.errorMarginLevenshtein);
                if (topMatches.size() > 0){
                    break;
                }
            }
            topSide = splitWords('T', words, topMatches);
        }

        List<Word> downSide = words;
        if(this.downWord != null){
            for(String  phrase : this.downWord){
                downMatches = WordSearch.findPhraseMatches(words, phrase, this.errorMarginLevenshtein);
                if (downMatches.size() > 0){
                    break;
                }
            }
            downSide = splitWords('D', words, downMatches);
        }
        List<Word> sideWords = new ArrayList();

        List<Word> selected = new ArrayList();
        sideWords.addAll(leftSide);
        sideWords.addAll(rightSide);
        sideWords.addAll(topSide);
        sideWords.addAll(downSide);
        // Palabras que quedan dentro de los cuatro límites a la vez
        Iterator<Word> wordIterator = words.iterator();
        while(wordIterator.hasNext()){
            Word word = wordIterator.next();
            // Walking the full page list keeps the selection in page order; membership in each
            // side relies on contains and therefore on Word equality.
            if (leftSide.contains(word) && rightSide.contains(word) && topSide.contains(word) && downSide.contains(word)){
                selected.add(word);
            }

        }


        // The four filters run in a fixed order (down, top, left, right), each on the previous
        // result. The found flag breaks both loops at the first hit. So after any enabled filter,
        // selected holds at most one word: the first one in the same column as any bottom anchor
        // match.
        if (this.sameColumnDown) {

            Boolean found = false;
            List<Word> filtered = new ArrayList<>();
            Iterator<Word> secondIterator;
            Iterator<Word> firstIterator = selected.iterator();
            while(firstIterator.hasNext()) {
                Word candidate = firstIterator.next();
                secondIterator = downMatches.iterator();
                while(secondIterator.hasNext()) {
                    Word anchor = secondIterator.next();
                    if (isSameColumn(candidate, anchor)) {
                        filtered.add(candidate);
                        found = true;
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            selected = filtered;
        }

        // Same as the bottom filter, but against the top anchor matches.
        if (this.sameColumnTop) {
            Boolean found = false;

            List<Word> filtered = new ArrayList<>();
            Iterator<Word> secondIterator;
            Iterator<Word> firstIterator = selected.iterator();
            while(firstIterator.hasNext()) {
                Word candidate = firstIterator.next();
                secondIterator = topMatches.iterator();
                while(secondIterator.hasNext()) {
                    Word anchor = secondIterator.next();
                    if (isSameColumn(candidate, anchor)) {
                        filtered.add(candidate);
                        found = true;
                    }

                    if (found) {
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            selected = filtered;
        }

        // Same-line tests go through the anchor's own isSameLine. As above, only the first
        // matching candidate is kept.
        if (this.sameLineL) {

            Boolean found = false;


            List<Word> filtered = new ArrayList<>();
            Iterator<Word> secondIterator;
            Iterator<Word> firstIterator = selected.iterator();
            while(firstIterator.hasNext()) {
                Word candidate = firstIterator.next();
                secondIterator = leftMatches.iterator();
                while(secondIterator.hasNext()) {
                    Word anchor = secondIterator.next();
                    if (anchor.isSameLine(candidate)) {
                        filtered.add(candidate);
                        found = true;
                    }

                    if (found) {
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
            selected = filtered;
        }

        if (this.sameLineR) {

            Boolean found  = false;


            List<Word> filtered = new ArrayList<>();
            Iterator<Word> secondIterator;
            Iterator<Word> firstIterator = selected.iterator();
            while(firstIterator.hasNext()) {
                Word candidate = firstIterator.next();
                secondIterator = rightMatches.iterator();
                while(secondIterator.hasNext()) {
                    Word anchor = secondIterator.next();
                    if (anchor.isSameLine(candidate)) {
                        filtered.add(candidate);
                        found = true;
                    }

                    if (found) {
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
            selected = filtered;
        }
        groupCoincides.add(selected);
        return groupCoincides;
    }
    /**
     * True when the X ranges of m and w overlap by at least percentage_column percent of the
     * narrower width. The threshold uses integer division.
     */
    public boolean isSameColumn(Word m, Word w){
        int mmin = m.getMinX();
        int mmax = m.getMaxX();
        int wmin = w.getMinX();
        int wmax = w.getMaxX();
        int mlength = mmax - mmin ;
        int wlength = wmax - wmin;
        int minlength = Math.min(wlength,mlength);
        // The strict comparisons mean ranges that only touch, such as 100..140 and 140..180, count
        // as no overlap and give false.
        if (mmax > wmin && wmax > mmin ){
            // For m 100..160 and w 140..200: overlap 20, minlength 60, threshold 60*50/100 = 30,
            // result false.
            int overlap = Math.min(mmax, wmax) - Math.max(mmin, wmin);
            int threshold = minlength*percentage_column/100;
            if (overlap >= threshold){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }
    
    /**
     * Only the first anchor is used, because the method returns during the first pass of the loop.
     * With no anchors it returns an empty list, not the whole word list.
     */
    public List<Word> splitWords(char side, List<Word> words, List<Word> anchors){
        Iterator<Word> anchorIterator = anchors.iterator();
        Word anchor ;
        while(anchorIterator.hasNext()) {
            anchor = anchorIterator.next();
            List<Word> kept = new ArrayList();
            Iterator<Word> wordIterator = words.iterator();
            while (wordIterator.hasNext()) {
                Word word = wordIterator.next();
                double cutoff;
                switch (side) {
                    case 'L':
                        // For an anchor at 100..160 with width 60, the cutoff is 130. A word
                        // starting at 140 is kept; one starting at 120 is not. Left keeps words
                        // starting past the cutoff, and right keeps words ending before it.
                        cutoff = anchor.getMaxX() - anchor.getWidth() * 0.5;
                        if (cutoff < word.getMinX()) {
                            kept.add(word);
                        }
                        break;
                    case 'R':
                        cutoff = (double)anchor.getMinX() + anchor.getWidth() * (1.0 - 0.5);
                        if (cutoff > word.getMaxX()) {
                            kept.add(word);
                        }
                        break;
                    case 'T':
                        // Top keeps words whose minY exceeds the cutoff. Down keeps words whose
                        // maxY is below it.
                        cutoff = anchor.getMaxY() - anchor.getHeight() * (1.0 - 0.5);
                        if (cutoff < word.getMinY()) {
                            kept.add(word);
                        }
                        break;
                    case 'D':
                        cutoff = (double)anchor.getMinY() + anchor.getHeight() * (1.0 - 0.5);
                        if (cutoff > word.getMaxY()) {
                            kept.add(word);
                        }
                    // The down case has no break and falls through to this empty default, which
                    // adds nothing.
                    default:
                }
            }

            return kept;
        }
        return new ArrayList();
    }
        
    
}
