/*
 * Runs a JSON extraction template over every page of an OCR document and gathers the results into
 * one ExtractionResult. The template is parsed once. For each page the words get fresh ids and are
 * optionally deskewed, and each template group, field and table then runs on them, with results
 * keyed by label. Field results are refined by FieldExtractor and cut down by each field's regex
 * filter. Each page's maps are merged into document-wide maps with putAll, so when two pages yield
 * the same label the later page's entry replaces the earlier one.
 */
package app.ocr.extract;

import results.GroupResult;
import results.TableResult;
import extraction.FieldExtractor;
import extraction.WordRotation;
import spec.FieldSpec;
import convert.FieldProcessor;

import com.dw.dunacapture.commons.models.document.Document;
import com.dw.dunacapture.commons.models.document.Page;
import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.extractor.ExtractionResult;
import com.dw.dunacapture.commons.models.extractor.FieldResult;
import com.dw.dunacapture.extractor.entity.model.Field;
import com.dw.dunacapture.extractor.entity.model.Group;
import com.dw.dunacapture.extractor.entity.model.Table;
import com.dw.dunacapture.extractor.entity.model.Template;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TemplateExtractor {

    public static ExtractionResult extract(String template, Document doc) {
        Template parsedTemplate = null;
        try {
            // Gson throws when the JSON does not fit the Template shape, for instance a top-level
            // array, and control falls to the catch, which reads the same text as an array of
            // legacy field specs.
            parsedTemplate = new Gson().fromJson(template, Template.class);
        }catch (Exception e){
            List<FieldSpec> legacySpecs = Arrays.asList(new Gson().fromJson(template, FieldSpec[].class));
            parsedTemplate = new Template();
            ArrayList<Field> newFields = new ArrayList<>();
            Iterator<FieldSpec> iterator = legacySpecs.iterator();
            // any legacy field spec aborts here with a NullPointerException
            if (iterator.hasNext()) {
                FieldProcessor.process(iterator.next());
                new ArrayList<>();
                throw null;
            }
            // Only an empty legacy array reaches this line, so the resulting template has an empty
            // field list.
            parsedTemplate.setFields(newFields);
        }
        ExtractionResult extractionResult = new ExtractionResult();
        // Document-wide results, keyed by label and filled page by page at the end of the loop.
        HashMap<String, List<FieldResult>> mergedFields = new HashMap<>();
        HashMap<String, List<GroupResult>> mergedGroups = new HashMap<>();
        HashMap<String, TableResult> mergedTables = new HashMap<>();

        // FOR ALL THE PAGES OF THE DOCUMENT ...
        for (Page p : doc.pages) {
            List<Word> words = p.getWords();

            // SET ID UNIQUE TO EACH WORD IN PAGE
            int wordId = 0;
            // Ids restart at 0 on every page and are set on the page's own Word objects, so they
            // are unique only within one page: a page of three words gets ids 0, 1 and 2.
            for (Word word : words) {
                word.setId(wordId);
                wordId++;
            }

            // DESKEW WORDS -- adjust the position of each word
            List<Word> nwords = null;
            if (parsedTemplate.correct_rotation())
                nwords = WordRotation.deskewWords(words);
            else
                nwords = words;

            ExtractionResult pageResult = new ExtractionResult();

            // These empty maps are what the page result receives for any section the template
            // lacks.
            HashMap<String, List<FieldResult>> fields = new HashMap<>();
            HashMap<String, List<GroupResult>> groups = new HashMap<>();
            HashMap<String, TableResult> table = new HashMap<>();
            if (parsedTemplate.correct_rotation())
                nwords = WordRotation.deskewWords(nwords);
            // SET GROUPS TO THE EXTRACTION RESULTS OBJECT, IF ANY
            if (parsedTemplate.getGroups() != null) {
                List<Group> templateGroups = parsedTemplate.getGroups();
                groups = new HashMap<>();
                // In this loop and in the field and table loops below, each label maps to its
                // item's result on this page, and two items with the same label leave only the
                // later one's result.
                for (Group g : templateGroups) {
                    groups.put(g.getLabel(), g.execute(nwords));
                }
            }
            // SET ALONEFIELDS TO THE EXTRACTION RESULTS OBJ, IF ANY
            if (parsedTemplate.getFields() != null) {
                List<Field> templateFields = parsedTemplate.getFields();
                fields = new HashMap<>();
                for (Field f : templateFields) {
                    fields.put(f.getLabel(), f.executeMethod(nwords));
                }
            }
            // SET TABLE TO THE EXTRACTION RESULTS OBJ, IF ANY
            if (parsedTemplate.getTables() != null) {
                List<Table> templateTables = parsedTemplate.getTables();
                table = new HashMap<>();
                for (Table t : templateTables) {
                    table.put(t.getLabel(), t.execute(nwords));
                }
            }

            // SET THE RESULTING PARAMETERS TO THE EXTRACTION RESULT OBJECT
            pageResult.setAloneFieldsResult(fields);
            pageResult.setAloneTablesResult(table);
            pageResult.setGroupsResult(groups);
            Map<String, List<FieldResult>> aloneRes = pageResult.getAloneFieldsResult();
            Map<String, List<GroupResult>> groupRes = pageResult.getGroupsResult();
            Map<String, TableResult> tableRes = pageResult.getAloneTablesResult();
            /***************************************/
            /*********** EXTRACTION LOGIC **********/
            /***************************************/
            HashMap<String, String> regexSentences = new LinkedHashMap();
            HashMap<String, String[]> ignoreTag = new LinkedHashMap();
            HashMap<String, String> regexFilters = new LinkedHashMap();

            // The three maps are keyed by field label and keep the template's field order. A
            // repeated label keeps its last field's settings. A template without fields leaves them empty.
            if (parsedTemplate.getFields() != null)
            for (Field f : parsedTemplate.getFields()) {
                regexSentences.put(f.getLabel(), f.getRegexSentence());
                ignoreTag.put(f.getLabel(), f.getIgnoreTags());
                regexFilters.put(f.getLabel(), f.getRegexFilter());
            }
            // With no field results there is nothing to refine, and aloneRes goes on to the merge
            // as it is.
            if (aloneRes == null || aloneRes.size() == 0) {

            } else {
                // FieldExtractor works on the page's words as given, together with the label-keyed
                // sentences, ignore tags and filters gathered above.
                FieldExtractor fieldExtractor = new FieldExtractor(aloneRes, words, regexSentences, ignoreTag, regexFilters);
                Map<String, List<FieldResult>> extractedFields = fieldExtractor.extractFields();

                Map<String, List<FieldResult>> filteredFields = new HashMap<>();
                extractedFields.forEach((key, value) -> {
                    String text = "";

                    // Only the first result of a label survives. Every match of the filter in its
                    // text is joined with single spaces: text "Ref 12 and 34" with filter \d+
                    // gives "12 34", and text without any match gives an empty string.
                    if (value.size() != 0) {
                        String regexFilter = regexFilters.get(key);
                        text = value.get(0).getText();

                        // KEEP ONLY THE PARTS OF THE FIRST RESULT THAT MATCH THE FIELD'S REGEX FILTER
                        String label = value.get(0).getLabel();
                        Pattern pat = Pattern.compile(regexFilter);
                        Matcher matcher = pat.matcher(text);

                        String filteredText = "";
                        while (matcher.find()) {

                            filteredText += matcher.group() + " ";
                        }
                        filteredText = filteredText.trim();
                        FieldResult fr = new FieldResult(filteredText, label, 0);
                        List<FieldResult> filteredResults = new ArrayList<>();
                        filteredResults.add(fr);
                        filteredFields.put(key, filteredResults);
                    } else {
                        // A label with an empty result list keeps that empty list.
                        filteredFields.put(key, value);
                    }

                });
                aloneRes = filteredFields;
            }

            // putAll overwrites existing labels, so a label found on pages 1 and 3 ends up with
            // page 3's results.
            mergedFields.putAll(aloneRes);
            mergedGroups.putAll(groupRes);
            mergedTables.putAll(tableRes);
        }

        //SALIDA
        extractionResult.setAloneFieldsResult(mergedFields);
        extractionResult.setAloneTablesResult(mergedTables);
        extractionResult.setGroupsResult(mergedGroups);
        return extractionResult;
    }

}
