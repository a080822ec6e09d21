package com.dw.dunacapture.extractor.entity.model;

import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.extractor.FieldResult;
import com.dw.dunacapture.extractor.methods.AnchorMethod;
import com.dw.dunacapture.extractor.methods.BetweenWordsMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import results.GroupResult;

/**
 * Fields read together inside each block that the group's method finds (the whole page when no
 * method is set).
 */
public class Group {
    public String label;
    public List<Field> fields;
    public AnchorMethod anchorMethod;
    public BetweenWordsMethod betweenWordsMethod;

    /**
     * One result per block, holding every field of the group run on that block's words.
     */
    public List<GroupResult> execute(List<Word> words) {
        List<List<Word>> blocks = new ArrayList<>();
        if (this.anchorMethod != null) {
            blocks = this.anchorMethod.execute(words);
        } else if (this.betweenWordsMethod != null) {
            blocks = this.betweenWordsMethod.execute(words);
        } else {
            blocks.add(words);
        }
        List<GroupResult> results = new ArrayList<>();
        for (List<Word> block : blocks) {
            Map<String, List<FieldResult>> fieldResults = new HashMap<>();
            if (this.fields != null) {
                for (Field field : this.fields) {
                    fieldResults.put(field.getLabel(), field.executeMethod(block));
                }
            }
            results.add(new GroupResult(fieldResults));
        }
        return results;
    }

    public String getLabel() {
        return label;
    }
}
