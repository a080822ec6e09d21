/*
 * Holds a word's vertical bounds and text, copied from the given word once, at construction.
 */
package app.ocr.line;

import com.dw.dunacapture.commons.models.document.Word;

public final class WordVerticalSpan {


  public int minY;

  public int maxY;


  public String text;

  public WordVerticalSpan(Word baseWord){

    this.minY = baseWord.getMinY();
    this.maxY = baseWord.getMaxY();

    setText(baseWord.getText());
  }


  public void setText(String text) {
    this.text = text;
  }

}
