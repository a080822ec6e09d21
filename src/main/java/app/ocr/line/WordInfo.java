package app.ocr.line;

import com.dw.dunacapture.commons.models.document.Word;

/**
 * Pairs the recognised attributes of one word with the horizontal span of another.
 */
public final class WordInfo {

  public final Word word;

  public int minX;
  public int maxX;

  public String text;
  /**
   * Boxed types stay null when columnSpec returns null for them.
   */
  public Boolean rotated;
  public String label;
  public String suffix;
  public Integer angle;
  public Integer column;
  public String pattern;
  /**
   * The column's header phrase in the template, searched among the words.
   */
  public String regexFlag;

  /**
   * Text, label, rotation and the other attributes come from columnSpec. minX, maxX and the word
   * reference come from headerWord.
   */
  public WordInfo(WordInfo columnSpec, Word headerWord){

    setRotated(columnSpec.getRotated());
    setText(columnSpec.getText());
    setLabel(columnSpec.getLabel());
    setSuffix(columnSpec.getSuffix());
    setAngle(columnSpec.getAngle());
    setColumn(columnSpec.getColumn());
    setPattern(columnSpec.getPattern());

    this.minX = headerWord.getMinX();
    this.maxX = headerWord.getMaxX();

    this.word = headerWord;
  }

  public Boolean getRotated() {
    return rotated;
  }

  public String getText() {
    return text;
  }

  public String getLabel() {
    return label;
  }

  public Integer getAngle() {
    return angle;
  }

  public Integer getColumn() {
    return column;
  }

  public String getPattern() {
    return pattern;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setRotated(Boolean rotated) {
    this.rotated = rotated;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setColumn(Integer column) {
    this.column = column;
  }

  public void setAngle(Integer angle) {
    this.angle = angle;
  }
}
