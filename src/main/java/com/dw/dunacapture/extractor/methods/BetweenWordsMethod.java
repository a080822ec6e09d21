/*
 * Collects the words that lie between matches of leftWord and rightWord, which
 * WordSearch.findPhraseMatches returns using the same edit margin. For each left match, a scan
 * starts just past it and runs forward through wordsData until it reaches a right match, yielding
 * one list of the words in between.
 */
package com.dw.dunacapture.extractor.methods;

import com.dw.dunacapture.commons.models.document.Word;

import app.ocr.search.WordSearch;

import java.util.ArrayList;
import java.util.List;

public class BetweenWordsMethod {

    public String leftWord;
    public String rightWord;
    /**
     * Replaced by 1 in execute when it is null.
     */
    public Integer errorMarginLevenshtein = 1;

    public List<List<Word>> execute(List<Word> wordsData)
    {
        if (errorMarginLevenshtein == null) {
            errorMarginLevenshtein = 1;
        }
        List<List<Word>> foundPhrases = new ArrayList<>();

        return findWords(wordsData);
    }


    public List<List<Word>> findWords(List<Word> wordsData) {

        List<List<Word>> foundPhrases = new ArrayList<>();
        ArrayList<Word> foundWordsLeft = WordSearch.findPhraseMatches(wordsData, leftWord, errorMarginLevenshtein);
        ArrayList<Word> foundWordsRight = WordSearch.findPhraseMatches(wordsData, rightWord, errorMarginLevenshtein);


        leftLoop:
        for(Word foundLeft : foundWordsLeft)
        {
            // Number of space-separated tokens in the matched text, used to skip that many entries
            // of wordsData.
            int count = foundLeft.getText().split(" ").length;
            for (Word foundRight : foundWordsRight)
            {
                int index = 0;
                for (int i = 0; i < wordsData.size(); i++)
                {
                    // There is no break, so if an id repeats the last position wins; if none
                    // matches, index stays 0 and the scan starts at the beginning.
                    if (foundLeft.getId() == wordsData.get(i).getId())
                    {
                        index = i + count;
                    }
                }
                ArrayList<Word> foundWords = new ArrayList<Word>();
                // If this right match never appears ahead, the collected words are dropped and the
                // next right match is tried; adjacent matches give an empty list.
                for (; index < wordsData.size(); index++)
                {
                    if (foundRight.getId() == wordsData.get(index).getId())
                    {
                        foundPhrases.add(foundWords);
                        // only the first matching right word is used per left word
                        continue leftLoop;
                    }
                    else
                    {
                        foundWords.add(wordsData.get(index));
                    }

                }
            }
        }

        return foundPhrases;
    }
}
