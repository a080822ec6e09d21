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

    /**
     * Runs every group, field and table of the template on each page. The per-page results are
     * then merged into one result.
     */
    public static ExtractionResult extract(String template, Document doc) {
        Template temp = null;
        try {
            temp = new Gson().fromJson(template, Template.class);
        }catch (Exception e){
            // Only reached when the JSON does not parse as a Template. An empty legacy array
            // yields a new Template with an empty field list.
            List<FieldSpec> oldhps = Arrays.asList(new Gson().fromJson(template, FieldSpec[].class));
            temp = new Template();
            ArrayList<Field> newFields = new ArrayList<>();
            Iterator<FieldSpec> iterator = oldhps.iterator();
            // any legacy field spec aborts here with a NullPointerException
            if (iterator.hasNext()) {
                FieldProcessor.process(iterator.next());
                new ArrayList<>();
                throw null;
            }
            temp.setFields(newFields);
        }
        ExtractionResult extractionResult = new ExtractionResult();
        HashMap<String, List<FieldResult>> fieldsR = new HashMap<>();
        HashMap<String, List<GroupResult>> groupsR = new HashMap<>();
        HashMap<String, TableResult> tableR = new HashMap<>();

        // FOR ALL THE PAGES OF THE DOCUMENT ...
        for (Page p : doc.pages) {
            List<Word> words = p.getWords();

            // SET ID UNIQUE TO EACH WORD IN PAGE
            int wordId = 0;
            for (Word word : words) {
                word.setId(wordId);
                wordId++;
            }

            // DESKEW WORDS -- adjust the position of each word
            List<Word> nwords = null;
            // Words are deskewed only when the template asks for it. Otherwise the page's own list
            // is used.
            if (temp.correct_rotation())
                nwords = WordRotation.deskewWords(words);
            else
                nwords = words;

            ExtractionResult eRPage = new ExtractionResult();

            HashMap<String, List<FieldResult>> fields = new HashMap<>();
            HashMap<String, List<GroupResult>> groups = new HashMap<>();
            HashMap<String, TableResult> table = new HashMap<>();
            if (temp.correct_rotation())
                nwords = WordRotation.deskewWords(nwords);
            // SET GROUPS TO THE EXTRACTION RESULTS OBJECT, IF ANY
            if (temp.getGroups() != null) {
                List<Group> gps = temp.getGroups();
                groups = new HashMap<>();
                // Results are keyed by label, so a repeated group label keeps only its last
                // group's result.
                for (Group g : gps) {
                    groups.put(g.getLabel(), g.execute(nwords));
                }
            }
            // SET ALONEFIELDS TO THE EXTRACTION RESULTS OBJ, IF ANY
            if (temp.getFields() != null) {
                List<Field> fiel = temp.getFields();
                fields = new HashMap<>();
                for (Field f : fiel) {
                    fields.put(f.getLabel(), f.executeMethod(nwords));
                }
            }
            // SET TABLE TO THE EXTRACTION RESULTS OBJ, IF ANY
            if (temp.getTables() != null) {
                List<Table> tabl = temp.getTables();
                table = new HashMap<>();
                for (Table t : tabl) {
                    table.put(t.getLabel(), t.execute(nwords));
                }
            }

            // SET THE RESULTING PARAMETERS TO THE EXTRACTION RESULT OBJECT
            eRPage.setAloneFieldsResult(fields);
            eRPage.setAloneTablesResult(table);
            eRPage.setGroupsResult(groups);
            Map<String, List<FieldResult>> aloneRes = eRPage.getAloneFieldsResult();
            Map<String, List<GroupResult>> groupRes = eRPage.getGroupsResult();
            Map<String, TableResult> tableRes = eRPage.getAloneTablesResult();
            /***************************************/
            /*********** EXTRACTION LOGIC **********/
            /***************************************/
            HashMap<String, String> regexSentences = new LinkedHashMap();
            HashMap<String, String[]> ignoreTag = new LinkedHashMap();
            HashMap<String, String> addsInFilters = new LinkedHashMap();

            // The three maps are keyed by field label and keep the template's field order. A
            // repeated label keeps its last field's settings. A template without fields leaves them empty.
            if (temp.getFields() != null)
            for (Field f : temp.getFields()) {
                regexSentences.put(f.getLabel(), f.getRegexSentence());
                ignoreTag.put(f.getLabel(), f.getIgnoreTags());
                addsInFilters.put(f.getLabel(), f.getRegexFilter());
            }
            if (aloneRes == null || aloneRes.size() == 0) {

            } else {
                FieldExtractor m = new FieldExtractor(aloneRes, words, regexSentences, ignoreTag, addsInFilters);
                Map<String, List<FieldResult>> resFilter = m.extractFields();

                Map<String, List<FieldResult>> resFilterFixed = new HashMap<>();
                resFilter.forEach((key, value) -> {
                    String text = "";

                    // An empty result list is passed through unchanged.
                    if (value.size() != 0) {
                        String addFilter = addsInFilters.get(key);
                        text = value.get(0).getText();

                        // KEEP ONLY THE PARTS OF THE FIRST RESULT THAT MATCH THE FIELD'S REGEX FILTER
                        String label = value.get(0).getLabel();
                        // Keeps only the text of the first result that matches the field's regex
                        // filter, with matches joined by single spaces. For example, filter \d+ on
                        // "Total 12 EUR 34" gives "12 34". If nothing matches, the text becomes
                        // empty.
                        Pattern pat = Pattern.compile(addFilter);
                        Matcher matcher = pat.matcher(text);

                        String specialRegexp = "";
                        while (matcher.find()) {

                            specialRegexp += matcher.group() + " ";
                        }
                        specialRegexp = specialRegexp.trim();
                        FieldResult fr = new FieldResult(specialRegexp, label, 0);
                        List<FieldResult> nl = new ArrayList<>();
                        nl.add(fr);
                        resFilterFixed.put(key, nl);
                    } else {
                        resFilterFixed.put(key, value);
                    }

                });
                aloneRes = resFilterFixed;
            }

            // A label found on several pages keeps the later page's result, because each page's
            // map is merged over the earlier ones.
            fieldsR.putAll(aloneRes);
            groupsR.putAll(groupRes);
            tableR.putAll(tableRes);
        }

        //SALIDA
        extractionResult.setAloneFieldsResult(fieldsR);
        extractionResult.setAloneTablesResult(tableR);
        extractionResult.setGroupsResult(groupsR);
        return extractionResult;
    }

}
