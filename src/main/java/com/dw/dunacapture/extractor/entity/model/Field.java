package com.dw.dunacapture.extractor.entity.model;

import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.extractor.FieldResult;
import com.dw.dunacapture.extractor.methods.AmongWordsMethod;
import com.dw.dunacapture.extractor.methods.AnchorMethod;
import com.dw.dunacapture.extractor.methods.BetweenWordsMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * A template field. Its words are found by one method (the first set of anchorMethod,
 * betweenWordsMethod, amongWordsMethod); regexSentence, regexFilter and ignoreTags serve
 * TemplateExtractor and FieldExtractor.
 */
public class Field {
    public String label;
    public String regexSentence;
    public String regexFilter;
    public String[] ignoreTags;
    public AnchorMethod anchorMethod;
    public BetweenWordsMethod betweenWordsMethod;
    public AmongWordsMethod amongWordsMethod;

    /**
     * One result per block of words found, its words' texts joined by single spaces. Blocks
     * without words give no result, so a field found nowhere maps to an empty list.
     */
    public List<FieldResult> executeMethod(List<Word> words) {
        List<FieldResult> results = new ArrayList<>();
        List<List<Word>> blocks = null;
        if (this.anchorMethod != null) {
            blocks = this.anchorMethod.execute(words);
        } else if (this.betweenWordsMethod != null) {
            blocks = this.betweenWordsMethod.execute(words);
        } else if (this.amongWordsMethod != null) {
            blocks = this.amongWordsMethod.execute(words);
        }
        if (blocks == null) {
            return results;
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Word> block = blocks.get(i);
            if (block.isEmpty()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (Word word : block) {
                if (text.length() > 0) {
                    text.append(" ");
                }
                text.append(word.getText());
            }
            results.add(new FieldResult(text.toString(), this.label, i));
        }
        return results;
    }

    public String getLabel() {
        return label;
    }

    public String getRegexSentence() {
        return regexSentence;
    }

    public String getRegexFilter() {
        return regexFilter;
    }

    public String[] getIgnoreTags() {
        return ignoreTags;
    }
}
