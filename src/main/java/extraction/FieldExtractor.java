/*
 * Fills in empty fields of an OCR result by searching the document text line by line. Fields that
 * already have values are located in the text to mark line positions. Each missing field is
 * searched between the line of the last found field that precedes it in patterns and the nearest
 * later line of any found field, keeping lines that fully match its pattern. Candidates with
 * exactly one value are assigned first, then the rest, by replacing lists inside results, which is
 * changed in place and returned.
 */
package extraction;

import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.extractor.FieldResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FieldExtractor{
    /**
     * Maps each field name to a List of FieldResult; an empty list marks a field still to be
     * found, and extractFields overwrites those entries.
     */
    public final Map results;
    /**
     * Only the first Word's text is read, treated as the whole document and split on newlines.
     */
    public final List words;
    /**
     * Field name to a regex that a whole line must match; its iteration order decides which found
     * field comes before a missing one.
     */
    public final Map patterns;
    public final Map excludedTerms;
    public final Map captureRegexes;



    public FieldExtractor(Map results, List words, Map patterns, Map excludedTerms, Map captureRegexes) {
        this.results = results;
        this.words = words;
        this.patterns = patterns;
        this.excludedTerms = excludedTerms;
        this.captureRegexes = captureRegexes;
    }

    public Map extractFields() {
        HashMap<String, String> knownValues = new HashMap<>();
        ArrayList<String> fieldToFind = new ArrayList<>();


        // Only pattern keys whose results list exists and is empty are searched, so fields absent
        // from results are never looked for.
        for (Object patternKey : patterns.keySet()) {
            for (Object resultKey : results.keySet()) {
                List result = ((List) results.get(resultKey));
                if (patternKey.equals(resultKey) && result.size() == 0) {

                    fieldToFind.add((String) patternKey);
                }
            }
        }
        for (Object key : results.keySet()) {
            List result = ((List) results.get(key));
            if (result.size() == 0) {
                continue;
            }
            // Only the first FieldResult of each non-empty field serves as that field's known
            // text.
            knownValues.put((String) key, ((FieldResult) ((List) results.get(key))
                    .get(0))
                    .getText());
        }

        String text = ((Word) words.get(0))
                .getText();
        String[] lines = text.split("\n");

        LinkedHashMap<String, Integer> resultsIndex = new LinkedHashMap<>();

        for (Object key : knownValues.keySet()) {
            for (int i = 0; i < lines.length; i++) {
                String value = knownValues.get(key).replace("\n", "")
                                                   .trim();

                // Overwritten on each hit, so a field maps to the last line containing its value;
                // newlines are stripped from the value first because split lines contain none.
                if (lines[i].contains(value)) {
                    resultsIndex.put((String) key, i);
                }
            }
        }

        LinkedHashMap<String, List<String>> found = new LinkedHashMap<>();
        for (String fieldName : fieldToFind) {
            String fieldPattern = "";
            String[] excludedTermsField = null;
            String fieldRegex = "";
            ArrayList<String> possibleKeys = new ArrayList<>();
            // Walks patterns in order up to fieldName, collecting found fields that come before
            // it; the last one collected becomes the anchor whose line starts the search.
            for (Map.Entry entry : ((Set<Map.Entry>) patterns.entrySet())) {
                if (((String) entry.getKey()).equals(fieldName)) {
                    fieldPattern = (String) entry.getValue();
                    fieldRegex = (String) captureRegexes.get(fieldName);
                    excludedTermsField = (String[]) excludedTerms.get(fieldName);

                    break;
                } else {
                    for (Map.Entry result : resultsIndex.entrySet()) {
                        if (((String) entry.getKey()).equals(result.getKey())) {
                            possibleKeys.add((String) entry.getKey());
                        }
                    }
                }
            }
            int fieldIndex = 0;
            if (possibleKeys.size() != 0) {
                String possibleKey = possibleKeys.get(possibleKeys.size() - 1);
                for (Map.Entry result : resultsIndex.entrySet()) {
                    if (((String) result.getKey()).equals(possibleKey)) {
                        fieldIndex = (Integer) result.getValue();
                        break;
                    }
                }
            }
            ArrayList<Integer> laterIndexes = new ArrayList<>();
            for (Map.Entry result : resultsIndex.entrySet()) {
                if ((Integer) result.getValue() > fieldIndex) {
                    laterIndexes.add((Integer) result.getValue());
                }
            }
            int endIndex;
            if (!laterIndexes.isEmpty()) {
                Collections.sort(laterIndexes);
                endIndex = laterIndexes.get(0);
            } else {
                endIndex = fieldIndex;
            }
            if (endIndex == fieldIndex) {
                endIndex = lines.length - 1;
            }

            ArrayList<String> values = new ArrayList<>();
            for (int i = fieldIndex + 1; i <= endIndex; i++) {
                String line = lines[i];
                // The keyword test is case-insensitive per space-separated word, so the line is
                // upper-cased before cutting, and the field pattern is then tested against the
                // upper-case text.
                if (containsAnyKeyword(line, excludedTermsField)) {
                    line = line.toUpperCase();

                    for (String term : excludedTermsField) {
                        String upperTerm = term.toUpperCase();
                        // Terms of three characters or fewer still cause upper-casing but are
                        // never cut from the line.
                        if (upperTerm.length() <= 3) {
                            continue;
                        }
                        if (line.contains(upperTerm)) {
                            int j = line.indexOf(upperTerm);
                            line = line.substring(j + upperTerm.length());

                        }
                    }
                }

                // String.matches needs the whole line to fit fieldPattern, while the capture regex
                // collects every match inside it; with a capture regex for digit runs, "A 12 B 34"
                // yields the candidate "12 34".
                if (line.matches(fieldPattern)) {
                    StringBuilder sb = new StringBuilder();
                    Pattern p = Pattern.compile(fieldRegex);
                    Matcher m = p.matcher(line);
                    while (m.find()) {
                        sb.append(m.group());
                        sb.append(" ");
                    }
                    String match = sb.toString();
                    match = match.trim();

                    // A candidate equal to any already-known field value is rejected.
                    if (!containsMapValue(match, knownValues)) {
                        values.add(match);

                    }

                }
            }

            found.put(fieldName, values);

        }

        if (!found.isEmpty()) {

            ArrayList<String> assignedValues = new ArrayList<>();
            for (Map.Entry entry : (found.entrySet())) {


                // Fields with exactly one candidate are assigned first, and their values are
                // recorded so they can be stripped from other fields' lists.
                if (((List) entry.getValue()).size() == 1) {
                    String fieldValue = ((List<String>) entry.getValue()).get(0);
                    String field = (String) entry.getKey();
                    FieldResult result = new FieldResult(fieldValue,
                            field,
                            0);
                    ArrayList<FieldResult> fieldResults = new ArrayList<>();
                    fieldResults.add(result);
                    results.replace(field,
                            fieldResults);
                    assignedValues.add(fieldValue);
                }
            }
            // The clone is shallow, so removing from candidates also changes the lists in found;
            // fields assigned above end with empty lists and are dropped below.
            LinkedHashMap<String, List<String>> prunedFound = (LinkedHashMap<String, List<String>>) found.clone();
            for (Map.Entry entry : (found.entrySet())) {
                if (((List) entry.getValue()).size() >= 1) {
                    List candidates = ((List) entry.getValue());
                    for (String assignedValue : assignedValues) {
                        if (candidates.contains(assignedValue)) {
                            candidates.remove(assignedValue);
                        }
                    }
                    prunedFound.replace((String) entry.getKey(),
                            candidates);
                }
            }

            for (Map.Entry entry : (found.entrySet())) {
                if (((List) entry.getValue()).size() == 0) {
                    prunedFound.remove(entry.getKey());
                }
            }

            found = prunedFound;
        }

        // Runs once per remaining field: each pass assigns the first candidate of the first field
        // left in insertion order and removes that field, and the break stops iteration right
        // after the map is modified.
        for (int i = found.size(); i > 0; i--) {


            for (Map.Entry entry : (found.entrySet())) {

                if (((List) entry.getValue()).size() < 1) {
                    continue;
                }

                String fieldValue = ((List<String>) entry.getValue()).get(0);
                String field = (String) entry.getKey();
                FieldResult result = new FieldResult(fieldValue,
                        field,
                        0);
                ArrayList<FieldResult> fieldResults = new ArrayList<>();
                fieldResults.add(result);
                results.replace(field,
                        fieldResults);
                found.remove(field);
                break;

            }


        }


        return results;
    }


    /**
     * Uses a substring test per word, so the key "NO" matches the word "nombre".
     */
    public static boolean containsAnyKeyword(String s, String[] keywords) {
        String[] words = s.split(" ");
        boolean result = false;
        for (String word : words) {
            for (String key : keywords) {
                if (word.toUpperCase()
                        .contains(key.toUpperCase())) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }

        return result;

    }

    /**
     * Uses exact String equality against every value in the map, so all map values must be
     * Strings.
     */
    public static boolean containsMapValue(String value, HashMap map) {
        boolean result = false;
        for (Iterator<Map.Entry> it = map.entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry entry = it.next();
            if (((String) entry.getValue()).equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }


}
