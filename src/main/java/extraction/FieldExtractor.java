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

/**
 * Fills fields of results that came back empty by searching the text lines between already located
 * values. Fields are tried in patterns key order, and results is changed in place and returned.
 */
public final class FieldExtractor{
    public final Map results;
    public final List words;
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
        HashMap<String, String> resultsUncertain = new HashMap<>();
        ArrayList<String> fieldToFind = new ArrayList<>();


        // Only keys present in patterns and mapped in results to an empty list are searched, in
        // patterns order.
        for (Object keyI : patterns.keySet()) {
            for (Object keyJ : results.keySet()) {
                List result = ((List) results.get(keyJ));
                if (keyI.equals(keyJ) && result.size() == 0) {

                    fieldToFind.add((String) keyI);
                }
            }
        }
        for (Object key : results.keySet()) {
            List result = ((List) results.get(key));
            if (result.size() == 0) {
                continue;
            }
            resultsUncertain.put((String) key, ((FieldResult) ((List) results.get(key))
                    .get(0))
                    .getText());
        }

        // The first word must carry the whole document text; its lines are the search space.
        String text = ((Word) words.get(0))
                .getText();
        String[] lines = text.split("\n");

        LinkedHashMap<String, Integer> resultsIndex = new LinkedHashMap<>();

        // Keeps, for each known value, the last line containing it, since later matches overwrite
        // earlier ones.
        for (Object key : resultsUncertain.keySet()) {
            for (int i = 0; i < lines.length; i++) {
                String value = ((String) resultsUncertain.get(key)).replace("\n", "")
                                                                  .trim();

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
            // Walks patterns up to fieldName and collects earlier fields whose values were
            // located; the last one is the nearest anchor above this field.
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
            ArrayList<Integer> indexM = new ArrayList<>();
            for (Map.Entry result : resultsIndex.entrySet()) {
                if ((Integer) result.getValue() > fieldIndex) {
                    indexM.add((Integer) result.getValue());
                }
            }
            int newIndex;
            if (!indexM.isEmpty()) {
                Collections.sort(indexM);
                newIndex = indexM.get(0);
            } else {
                newIndex = fieldIndex;
            }
            if (newIndex == fieldIndex) {
                newIndex = lines.length - 1;
            }

            ArrayList<String> values = new ArrayList<>();
            for (int i = fieldIndex + 1; i <= newIndex; i++) {
                String lineI = lines[i];
                // Terms of three characters or fewer can enter this branch but are never cut; a
                // longer term drops everything up to and including it, and the line stays upper
                // case.
                if (containsAnyKeyword(lineI, excludedTermsField)) {
                    lineI = lineI.toUpperCase();

                    for (String term : excludedTermsField) {
                        String excT = term.toUpperCase();
                        if (excT.length() <= 3) {
                            continue;
                        }
                        if (lineI.contains(excT)) {
                            int j = lineI.indexOf(excT);
                            lineI = lineI.substring(j + excT.length());

                        }
                    }
                }

                // The whole line must match fieldPattern; all captures are then joined with single
                // spaces.
                if (lineI.matches(fieldPattern)) {
                    StringBuilder sb = new StringBuilder();
                    Pattern p = Pattern.compile(fieldRegex);
                    Matcher m = p.matcher(lineI);
                    while (m.find()) {
                        sb.append(m.group());
                        sb.append(" ");
                    }
                    String match = sb.toString();
                    match = match.trim();

                    // A candidate equal to any already known value is dropped.
                    if (!containsMapValue(match, resultsUncertain)) {
                        values.add(match);

                    }

                }
            }

            found.put(fieldName, values);

        }

        // Fields with exactly one candidate are assigned first and their values removed from every
        // other field's candidates. The clone is shallow, so both maps share the lists, and any
        // field left empty, including each assigned one, is dropped.
        if (!found.isEmpty()) {

            ArrayList<String> uncertainValues = new ArrayList<>();
            for (Map.Entry entry : (found.entrySet())) {


                if (((List) entry.getValue()).size() == 1) {
                    String fieldValue = ((List<String>) entry.getValue()).get(0);
                    String field = (String) entry.getKey();
                    FieldResult result = new FieldResult(fieldValue,
                            field,
                            0);
                    ArrayList<FieldResult> resultStub = new ArrayList<>();
                    resultStub.add(result);
                    results.replace(field,
                            resultStub);
                    uncertainValues.add(fieldValue);
                }
            }
            LinkedHashMap<String, List<String>> oldFound = (LinkedHashMap<String, List<String>>) found.clone();
            for (Map.Entry entry : (found.entrySet())) {
                if (((List) entry.getValue()).size() >= 1) {
                    List field = ((List) entry.getValue());
                    for (String uncertainField : uncertainValues) {
                        if (field.contains(uncertainField)) {
                            field.remove(uncertainField);
                        }
                    }
                    oldFound.replace((String) entry.getKey(),
                            field);
                }
            }

            for (Map.Entry entry : (found.entrySet())) {
                if (((List) entry.getValue()).size() == 0) {
                    oldFound.remove(entry.getKey());
                }
            }

            found = oldFound;
        }

        // Each pass gives the first remaining field its first candidate and removes it; the break
        // stops iteration right after found changes. Values chosen here are not removed from later
        // fields.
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
                ArrayList<FieldResult> resultStub = new ArrayList<>();
                resultStub.add(result);
                results.replace(field,
                        resultStub);
                found.remove(field);
                break;

            }


        }


        return results;
    }


    /**
     * Case-insensitive substring test on each space-separated word.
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

    public static boolean containsMapValue(String value, HashMap map) {
        boolean result = false;
        for (Iterator<Map.Entry> k = map.entrySet()
                .iterator(); k.hasNext(); ) {
            Map.Entry entry = k.next();
            if (((String) entry.getValue()).equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }


}
