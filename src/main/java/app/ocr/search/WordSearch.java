/*
 * Finds where a phrase occurs among OCR words, allowing a Levenshtein distance per word. Words are
 * first grouped into lines, with each word's idline set on the given objects. Each word is then
 * tried as a phrase start, and the phrase is matched part by part along its line and on into
 * following lines. Single-word phrases return the matching words themselves, and longer phrases
 * return new Words spanning the matched run.
 */
package app.ocr.search;

import com.dw.dunacapture.commons.models.document.Word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;

public abstract class WordSearch {

  public static ArrayList findPhraseMatches(List docWords, String text, int maxDistDiffToSuccess) {
    ArrayList output = new ArrayList();
    String[] parts = text.split(" ");

    LevenshteinDistance levenshtein = new LevenshteinDistance();
    HashMap listOfLines = new HashMap();
    ArrayList remainingWords = new ArrayList();
    for (Object word : docWords)
      remainingWords.add(word);
    ArrayList groupedWords = new ArrayList();

    // group the words into lines; the first remaining word opens each line
    for (int lineId = 0; remainingWords.size() > 0; lineId++) {
      ((Word) (remainingWords.get(0))).setIdline(lineId);
      // A line is the first remaining word plus every other remaining word that isSameLine accepts
      // against it, in docWords order.
      groupedWords.add(((Word) remainingWords.get(0)));
      ArrayList lineWords = new ArrayList();
      lineWords.add(((Word) remainingWords.get(0)));
      for (int u = 1; u < remainingWords.size(); u++)
        if (((Word) (remainingWords.get(0))).isSameLine(((Word) (remainingWords.get(u))))) {
          ((Word) (remainingWords.get(u))).setIdline(lineId);
          groupedWords.add(((Word) remainingWords.get(u)));
          lineWords.add(((Word) (remainingWords.get(u))));
          // Removing a grouped word shifts later ones left, so u steps back to test the word that
          // moved into its slot.
          remainingWords.remove(u);
          u--;
        }
      remainingWords.remove(0);
      // Line ids count up in the order lines are opened, so id n+1 is the line opened next in
      // docWords order.
      listOfLines.put(lineId, lineWords);
    }

    for (Object startObj : docWords) {
      Word startWord = (Word) startObj;

      List lineWords = (List) (listOfLines.get(startWord.getIdline()));
      // Finds the start word's position in its line by id, so ids must be distinct within a line.
      int index = 0;
      while (true) {
        if (((Word) lineWords.get(index)).getId() == startWord.getId()) {
          break;
        }
        index++;
      }

      if (parts.length == 1) {
        if (levenshtein.apply(parts[0].toLowerCase(), startWord.getText().toLowerCase()) <= maxDistDiffToSuccess)
          output.add(startWord);
      } else {
        // The loop below re-checks the first part against the start word, then each further part
        // against the following word: with "Total Due" and distance 1, the words "Tota1 Due"
        // match.
        if (levenshtein.apply(parts[0].toLowerCase(), startWord.getText().toLowerCase()) <= maxDistDiffToSuccess) {

          // startId and minX come from the start word. maxX and maxY move to the last matched
          // word.
          int startId = startWord.getId();
          int minX = ((Word) lineWords.get(index)).getMinX();
          int maxX = ((Word) lineWords.get(index)).getMaxX();
          int maxY = ((Word) lineWords.get(index)).getMaxY();
          int lineId = startWord.getIdline();

          // every part of the phrase must match the following words, continuing on the next lines
          boolean allMatched = true;
          for (String part : parts) {
            // Running past a line's end continues at index 0 of the line with the next id, and the
            // phrase fails when no such line exists.
            if (index >= lineWords.size()) {
              index = 0;
              lineId = lineId + 1;
              lineWords = (List) listOfLines.get(lineId);
            }
            if (lineWords != null) {
              maxX = ((Word) lineWords.get(index)).getMaxX();
              if (levenshtein.apply(part.toLowerCase(), ((Word) lineWords.get(index)).getText().toLowerCase()) <= maxDistDiffToSuccess) {
                maxX = ((Word) lineWords.get(index)).getMaxX();
                maxY = ((Word) lineWords.get(index)).getMaxY();
              } else
                allMatched = false;
            } else
              allMatched = false;

            if (!allMatched)
              break;
            index++;
          }
          if (allMatched) {
            // The result is built from the start word's minX and minY and the last matched word's
            // maxX and maxY, with the full search text passed in.
            Word out = new Word(startWord, text, startWord.getId(), minX, startWord.getMinY(), maxX, maxY);
            out.setId(startId);
            out.setIdline(startWord.getIdline());
            output.add(out);
          }
        }
      }
    }
    return output;
  }

}
