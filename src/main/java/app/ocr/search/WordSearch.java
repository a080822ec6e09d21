package app.ocr.search;

import com.dw.dunacapture.commons.models.document.Word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;

public abstract class WordSearch {

  /**
   * A one-word phrase returns the matching document words themselves. A longer phrase returns a
   * new Word for each match. Comparison ignores case, and a distance equal to maxDistDiffToSuccess
   * still counts as a match. For example, "Tota1" matches "total" at distance 1.
   */
  public static ArrayList findPhraseMatches(List docWords, String text, int maxDistDiffToSuccess) {
    ArrayList output = new ArrayList();
    String[] parts = text.split(" ");

    LevenshteinDistance leveinshteinDist = new LevenshteinDistance();
    HashMap listOfLines = new HashMap();
    ArrayList word_list = new ArrayList();
    // Grouping removes words from this copy, so docWords keeps every word. The Word objects still
    // get their line id set.
    for (Object word : docWords)
      word_list.add(word);
    ArrayList newWordList = new ArrayList();

    // group the words into lines; the first remaining word opens each line
    for (int y = 0; word_list.size() > 0; y++) {
      ((Word) (word_list.get(0))).setIdline(y);
      newWordList.add(((Word) word_list.get(0)));
      ArrayList idx2 = new ArrayList();
      idx2.add(((Word) word_list.get(0)));
      for (int u = 1; u < word_list.size(); u++)
        if (((Word) (word_list.get(0))).isSameLine(((Word) (word_list.get(u))))) {
          ((Word) (word_list.get(u))).setIdline(y);
          newWordList.add(((Word) word_list.get(u)));
          idx2.add(((Word) (word_list.get(u))));
          word_list.remove(u);
          // This step back keeps u on the element that shifted into the removed slot.
          u--;
        }
      word_list.remove(0);
      listOfLines.put(y, idx2);
    }

    for (Object currentd1obj : docWords) {
      Word currentd1 = (Word) currentd1obj;

      // Lines are only complete after the grouping above, so the search must run after it.
      List idx2 = (List) (listOfLines.get(currentd1.getIdline()));
      int x = 0;
      while (true) {
        // This relies on each word's id being unique. The first word in the line with the same id
        // is taken.
        if (((Word) idx2.get(x)).getId() == currentd1.getId()) {
          break;
        }
        x++;
      }

      if (parts.length == 1) {
        if (leveinshteinDist.apply(parts[0].toLowerCase(), currentd1.getText().toLowerCase()) <= maxDistDiffToSuccess)
          output.add(currentd1);
      } else {
        if (leveinshteinDist.apply(parts[0].toLowerCase(), currentd1.getText().toLowerCase()) <= maxDistDiffToSuccess) {

          // predictMinx holds the start word's id and predictMiny its minX. predictMaxx and
          // predictMaxy move to the last matched word.
          int predictMinx = currentd1.getId();
          int predictMiny = ((Word) idx2.get(x)).getMinX();
          int predictMaxx = ((Word) idx2.get(x)).getMaxX();
          int predictMaxy = ((Word) idx2.get(x)).getMaxY();
          int lineN = ((Word) currentd1).getIdline();

          // every part of the phrase must match the following words, continuing on the next lines
          boolean sameword = true;
          // The first part is checked again against the start word. When a line runs out, matching
          // continues at the first word of the next line id. No further line means no match.
          for (String part : parts) {
            if (x >= idx2.size()) {
              x = 0;
              lineN = lineN + 1;
              idx2 = (List) listOfLines.get(lineN);
            }
            if (idx2 != null) {
              predictMaxx = ((Word) idx2.get(x)).getMaxX();
              if (leveinshteinDist.apply(part.toLowerCase(), ((Word) idx2.get(x)).getText().toLowerCase()) <= maxDistDiffToSuccess) {
                predictMaxx = ((Word) idx2.get(x)).getMaxX();
                predictMaxy = ((Word) idx2.get(x)).getMaxY();
              } else
                sameword = false;
            } else
              sameword = false;

            if (!sameword)
              break;
            x++;
          }
          if (sameword) {
            Word out = new Word(currentd1, text, currentd1.getId(), predictMiny, currentd1.getMinY(), predictMaxx, predictMaxy);
            out.setId(predictMinx);
            out.setIdline(currentd1.getIdline());
            output.add(out);
          }
        }
      }
    }
    return output;
  }

}
