/*
 * Drives field extraction on a synthetic CNH page given as compact rows. wordsJson turns the rows
 * into the words JSON that the extractor activity reads, and words turns them into Word objects
 * for calling the extraction methods directly. The activity tests check the returned fields, and
 * the cancelled end when the work folder is missing. The other tests pin the behaviour of the
 * anchor, between-words and among-words methods, phrase search, the line filler, table splitting
 * and deskew, on the CNH rows or on small pages. FeatureLicense.extractorEnabled is static, so
 * tests that set it rely on the reset after each test.
 */
package com.dw.dunacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.camera.FeatureLicense;
import app.ocr.extract.TemplateExtractor;
import app.ocr.search.WordSearch;

import com.dw.dunacapture.commons.models.document.Document;
import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.extractor.FieldResult;
import com.dw.dunacapture.commons.models.geometry.Borders;
import com.dw.dunacapture.commons.models.geometry.Point;
import com.dw.dunacapture.extractor.entity.model.Table;
import com.dw.dunacapture.extractor.methods.AmongWordsMethod;
import com.dw.dunacapture.extractor.methods.AnchorMethod;
import com.dw.dunacapture.extractor.methods.BetweenWordsMethod;
import com.google.gson.Gson;

import extraction.FieldExtractor;
import extraction.WordRotation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Field extraction (job 12) on a CNH-like page: the words JSON that text recognition hands over,
 * one row per recognised line, "top bottom" then "text left right" per word.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractCnhTest {
    /**
     * Each row is one recognised line: top and bottom y, then triples of text, left x and right x.
     * The two rows at 620..636 share a height but stay separate lines, with LOCAL at the left and
     * DATA EMISSÃO at the right, and the two rows at 642..666 hold their values.
     */
    static final String[] CNH = {
        "20 42 REP\u00daBLICA 250 380 FEDERATIVA 386 520 DO 526 556 BRASIL 562 660",
        "46 64 MINIST\u00c9RIO 280 420 DA 426 456 INFRAESTRUTURA 462 640",
        "68 86 DEPARTAMENTO 260 420 NACIONAL 426 530 DE 536 562 TR\u00c2NSITO 568 680",
        "92 114 CARTEIRA 240 380 NACIONAL 386 520 DE 526 560 HABILITA\u00c7\u00c3O 566 740",
        "130 146 NOME 330 380",
        "152 176 JOSE 330 390 DA 396 426 SILVA 432 510 SANTOS 516 610",
        "190 206 DOC.IDENTIDADE/ORG. 330 556 EMISSOR 562 650 / 656 664 UF 670 696",
        "212 236 123456789 330 470 SSP 476 530 SP 536 570",
        "250 266 CPF 330 370 DATA 640 690 NASCIMENTO 696 820",
        "272 296 123.456.789-09 330 500 15/03/1985 640 770",
        "310 326 FILIA\u00c7\u00c3O 330 420",
        "332 356 JOAO 330 390 DA 396 426 SILVA 432 510 SANTOS 516 610",
        "362 386 MARIA 330 400 APARECIDA 406 530 DA 536 566 SILVA 572 650",
        "400 416 PERMISS\u00c3O 330 440 ACC 560 600 CAT. 760 800 HAB. 806 850",
        "422 446 AB 780 810",
        "460 476 N\u00ba 330 352 REGISTRO 358 460 VALIDADE 560 660 1\u00aa 760 780 HABILITA\u00c7\u00c3O 786 920",
        "482 506 01234567890 330 480 20/05/2028 560 690 10/01/2005 760 890",
        "520 536 OBSERVA\u00c7\u00d5ES 330 470",
        "620 636 LOCAL 40 100",
        "642 666 CURITIBA, 40 150 PR 156 190",
        "620 636 DATA 560 610 EMISS\u00c3O 616 720",
        "642 666 20/05/2023 560 690",
    };

    /** The words JSON as DocumentCaptureActivity2.buildResult writes it: entry 0 is the whole text. */
    static String wordsJson(String... rows) {
        // full collects the whole page text, with rows joined by a backslash and n, which become a
        // newline once the JSON is parsed.
        StringBuilder full = new StringBuilder();
        // words collects one JSON object per word, each led by a comma, because entry 0, the whole
        // text, is written before them.
        StringBuilder words = new StringBuilder();
        for (String row : rows) {
            String[] t = row.split(" ");
            int top = Integer.parseInt(t[0]), bottom = Integer.parseInt(t[1]);
            StringBuilder line = new StringBuilder();
            // Tokens after the first two come in triples, so i steps by 3 from index 2; a word's
            // text cannot hold a space, since the row is split on spaces.
            for (int i = 2; i < t.length; i += 3) {
                int l = Integer.parseInt(t[i + 1]), r = Integer.parseInt(t[i + 2]);
                // The four points go clockwise from the top-left: (l,top), (r,top), (r,bottom),
                // (l,bottom). The min and max fields repeat the same box, and idline and id are 0
                // for every word.
                words.append(String.format(",{\"idline\":0,\"id\":0,\"text\":\"%s\",\"boundings\":{\"points\":"
                        + "[{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d},{\"x\":%d,\"y\":%d}]},"
                        + "\"minY\":%d,\"minX\":%d,\"maxY\":%d,\"maxX\":%d}",
                        t[i], l, top, r, top, r, bottom, l, bottom, top, l, bottom, r));
                line.append(line.length() > 0 ? " " : "").append(t[i]);
            }
            full.append(full.length() > 0 ? "\\n" : "").append(line);
        }
        // Entry 0 gets the full text and an all-zero box; the per-word objects follow it in the
        // same array.
        return "{\"pages\":[{\"words\":[{\"idline\":0,\"id\":0,\"text\":\"" + full
                + "\",\"boundings\":{\"x\":0,\"y\":0},\"minY\":0,\"minX\":0,\"maxY\":0,\"maxX\":0}" + words + "]}]}";
    }

    /** Page words with unique ids, as TemplateExtractor hands them to the methods. */
    static List<Word> words(String... rows) {
        // Every parsed id is 0, so each id is set to the word's list index; the whole-text entry
        // stays at index 0 with id 0.
        List<Word> words = new Gson().fromJson(wordsJson(rows), Document.class).pages.get(0).getWords();
        for (int i = 0; i < words.size(); i++) words.get(i).setId(i);
        return words;
    }

    static <T> T parse(String json, Class<T> type) {
        // Lets specs be written with single quotes: every ' becomes ", so a spec value cannot hold
        // an apostrophe.
        return new Gson().fromJson(json.replace('\'', '"'), type);
    }

    /**
     * Joins each block's word texts with single spaces; an empty block gives an empty string,
     * which is how the tests below see a block found with nothing in it.
     */
    static List<String> texts(List<List<Word>> blocks) {
        List<String> out = new ArrayList<>();
        for (List<Word> block : blocks) {
            StringBuilder sb = new StringBuilder();
            for (Word w : block) sb.append(sb.length() > 0 ? " " : "").append(w.getText());
            out.add(sb.toString());
        }
        return out;
    }

    @After
    public void resetLicense() {
        // The flag is static, so it is cleared after every test and the next test starts
        // unlicensed unless it sets the flag itself.
        FeatureLicense.extractorEnabled = false;
    }

    @Test
    public void extractorActivityReturnsCnhFields() throws Exception {
        FeatureLicense.extractorEnabled = true;
        // The work folder must exist for extraction to succeed; the cancelled-end test below
        // leaves it out.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "dunacapture").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtractorActivityApi.class)
                .putExtra("DOCUMENT_TYPE", "cnh")
                .putExtra("DOCUMENT_INFORMATION_DETECTED", wordsJson(CNH));
        // The result is checked right after create(), so the activity extracts and sets its result
        // during onCreate.
        Activity activity = Robolectric.buildActivity(ExtractorActivityApi.class, intent).create().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String result = shadowOf(activity).getResultIntent().getStringExtra("EXTRACTOR_DATA_RESULT");
        System.out.println("EXTRACTOR_DATA_RESULT " + result);
        JSONObject json = new JSONObject(result);
        assertEquals("JOSE DA SILVA SANTOS", json.getString("nome"));
        // its label was read as one word, so FieldExtractor fills it from the line below
        assertEquals("123456789 SSP SP", json.getString("doc_identidade"));
        assertEquals("123.456.789-09", json.getString("cpf"));
        assertEquals("15/03/1985", json.getString("data_nascimento"));
        assertEquals("JOAO DA SILVA SANTOS MARIA APARECIDA DA SILVA", json.getString("filiacao"));
        assertEquals("AB", json.getString("categoria"));
        assertEquals("01234567890", json.getString("registro"));
        assertEquals("20/05/2028", json.getString("validade"));
        assertEquals("10/01/2005", json.getString("primeira_habilitacao"));
        assertEquals("CURITIBA, PR", json.getString("local"));
        assertEquals("20/05/2023", json.getString("data_emissao"));
        // Eleven keys: exactly the fields asserted above and no others.
        assertEquals(11, json.length());
    }

    @Test
    public void extractorActivityEndsCancelledWhenExtractionFails() {
        FeatureLicense.extractorEnabled = true;
        // no <filesDir>/dunacapture: the extractor cannot write its work file
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtractorActivityApi.class)
                .putExtra("DOCUMENT_TYPE", "cnh")
                .putExtra("DOCUMENT_INFORMATION_DETECTED", wordsJson(CNH));
        Activity activity = Robolectric.buildActivity(ExtractorActivityApi.class, intent).create().get();
        // Without the folder the activity is already finishing after create, with the cancelled
        // code.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void templateWithoutFieldsExtractsNoFields() {
        Document doc = new Gson().fromJson(wordsJson(CNH), Document.class);
        // An empty groups list yields an empty field result rather than an error.
        assertTrue(TemplateExtractor.extract("{\"groups\":[]}", doc).getAloneFieldsResult().isEmpty());
    }

    @Test
    public void anchorBoxStopTagsAndNestedAnchors() {
        List<Word> page = words(CNH);
        // The box is placed relative to the anchor word, 36 to the left of it and 200 wide;
        // percentInside is the share of a word that must lie in the box, and
        // errorMarginLevenshtein the edit distance allowed when matching the anchor text.
        String box = "'marginTop':18,'marginLeft':-36,'width':200,'height':34,'correctDimension':[134,16],"
                + "'percentInside':50,'errorMarginLevenshtein':2";
        AnchorMethod alone = parse("{'text':'HABILITA\u00c7\u00c3O'," + box + ",'anchors':[]}", AnchorMethod.class);
        // the title's HABILITACAO is found too (one block per label), with nothing inside its box
        assertEquals(Arrays.asList("", "10/01/2005"), texts(alone.execute(page)));
        AnchorMethod nested = parse("{'text':'HABILITA\u00c7\u00c3O'," + box + ",'anchors':[{'text':'VALIDADE',"
                + "'marginTop':-4,'marginLeft':-240,'width':230,'height':24,'percentInside':50,'anchors':[]}]}",
                AnchorMethod.class);
        // The nested VALIDADE must lie in a box 240 left of each HABILITAÇÃO; for the second one
        // that is x 546..776, where VALIDADE sits at 560..660, while the title has other words
        // there, so only one block remains.
        assertEquals(Arrays.asList("10/01/2005"), texts(nested.execute(page)));

        AnchorMethod name = parse("{'text':'nome','marginTop':18,'marginLeft':-10,'width':640,'height':34,"
                + "'percentInside':50,'errorMarginLevenshtein':0,'stopTags':['silva'],'anchors':[]}", AnchorMethod.class);
        // 'nome' matches NOME with distance 0, so matching ignores case; the stop tag silva ends
        // the block before SILVA, leaving JOSE DA.
        assertEquals(Arrays.asList("JOSE DA"), texts(name.execute(page)));
        // a word less than half inside the box is left out
        name.stopTags = null;
        name.width = 220;
        // The box starts at 320 (330 less 10) and ends at 540, so SANTOS at 516..610 has 24 of its
        // 94 pixels inside and is dropped.
        assertEquals(Arrays.asList("JOSE DA SILVA"), texts(name.execute(page)));
        // a word wider than the box is inside when enough of it is
        name.marginLeft = 10;
        name.width = 40;
        // The box is now 340..380, holding 40 of JOSE's 60 pixels, two thirds, so JOSE counts; DA
        // starts at 396, outside.
        assertEquals(Arrays.asList("JOSE"), texts(name.execute(page)));
    }

    @Test
    public void betweenWordsTakesWordsUpToTheFirstRightPhraseAfterTheLeft() {
        List<Word> page = words(CNH);
        // In page order the rows between LOCAL and DATA EMISSÃO hold only CURITIBA, and PR, which
        // form the block.
        BetweenWordsMethod local = parse("{'leftWord':'LOCAL','rightWord':'DATA EMISS\u00c3O'}", BetweenWordsMethod.class);
        assertEquals(Arrays.asList("CURITIBA, PR"), texts(local.execute(page)));
        // DATA NASCIMENTO comes first after CPF
        BetweenWordsMethod cpf = parse("{'leftWord':'CPF','rightWord':'DATA'}", BetweenWordsMethod.class);
        // Nothing lies between CPF and DATA on their row, yet one empty block is still returned,
        // unlike the case below.
        assertEquals(Arrays.asList(""), texts(cpf.execute(page)));
        // a right phrase only before the left one gives no block
        BetweenWordsMethod none = parse("{'leftWord':'LOCAL','rightWord':'NOME'}", BetweenWordsMethod.class);
        // NOME occurs only before LOCAL in page order, so no pair forms and the list holds no
        // blocks.
        assertEquals(0, none.execute(page).size());
    }

    @Test
    public void amongWordsSidesAndSameLineAndColumnFilters() {
        List<Word> page = words(CNH);
        // Four sides: right of REGISTRO (ends at 460), left of 1ª (starts at 760), below VALIDADE
        // and above the first down phrase found, here OBSERVAÇÕES since XYZ is absent. On the row
        // at 482, 01234567890 starts at 330 and 10/01/2005 at 760, so only 20/05/2028 at 560
        // passes.
        AmongWordsMethod area = parse("{'leftWord':['REGISTRO'],'rightWord':['1\u00aa'],'topWord':['VALIDADE'],"
                + "'downWord':['XYZ','OBSERVA\u00c7\u00d5ES']}", AmongWordsMethod.class);
        assertEquals(Arrays.asList("20/05/2028"), texts(area.execute(page)));
        // no phrase of a side found: nothing passes
        area.downWord = Arrays.asList("XYZ");
        // The result still holds one block, empty, rather than none.
        assertEquals(Arrays.asList(""), texts(area.execute(page)));

        AmongWordsMethod rightOfCpf = parse("{'leftWord':['CPF'],'sameLineL':true}", AmongWordsMethod.class);
        // The block is DATA alone, even though NASCIMENTO lies further right on the same line.
        assertEquals(Arrays.asList("DATA"), texts(rightOfCpf.execute(page)));
        AmongWordsMethod underValidade = parse("{'topWord':['VALIDADE'],'sameColumnTop':true}", AmongWordsMethod.class);
        // 20/05/2028 at 560..690 lies under VALIDADE at 560..660 and is kept; 01234567890 and
        // 10/01/2005 lie outside that column.
        assertEquals(Arrays.asList("20/05/2028"), texts(underValidade.execute(page)));
        // X overlaps only the end of VALIDADE: not its column
        assertEquals(Arrays.asList("20/05/2028"), texts(underValidade.execute(
                words("10 26 VALIDADE 100 200", "40 56 X 190 280", "60 76 20/05/2028 100 200"))));
    }

    @Test
    public void wordSearchMatchesPhrasesAcrossLines() {
        List<Word> page = words(CNH);
        List<Word> found = WordSearch.findPhraseMatches(page, "transito carteira nacional", 1);
        assertEquals(1, found.size());
        Word phrase = found.get(0);
        // The match is one new Word holding the searched text; its x box comes from the first
        // word's left and the last word's right, so minX 568 is larger than maxX 520.
        assertEquals("transito carteira nacional", phrase.getText());
        // from TRANSITO (line 3) to NACIONAL (line 4)
        assertEquals(Arrays.asList(568, 68, 520, 114),
                Arrays.asList(phrase.getMinX(), phrase.getMinY(), phrase.getMaxX(), phrase.getMaxY()));
        // one word: the page's own words, within the distance
        assertEquals(2, WordSearch.findPhraseMatches(page, "nacionai", 1).size());
        // All four words occur on the page but never in this order, so there is no match.
        assertEquals(0, WordSearch.findPhraseMatches(page, "carteira nacional de transito", 1).size());
    }

    @Test
    public void fieldExtractorFillsEmptyFieldsFromTheLinesBetweenFoundValues() {
        // Four lines, each a label followed by values; nome and cpf are given as found, while rg
        // and expedicao must be filled from the lines between them.
        List<Word> page = words("10 26 NOME 10 60 JOSE 70 120 SILVA 130 190", "40 56 IDENTIDADE 10 100 12.345.678 110 200 SSP 210 250",
                "70 86 EXPEDICAO 10 100 01/02/2003 110 220", "100 116 CPF 10 50 123.456.789-09 60 230");
        // Rows of two are found fields (name, value); rows of four are empty ones: name,
        // regexSentence, ignore tag and filter.
        String[][] spec = {{"nome", "JOSE SILVA"}, {"rg", "\\s*[\\d.]+ [A-Z]+", "identidade", "[\\d.]+"},
            {"expedicao", "\\s*\\d{2}/\\d{2}/\\d{4}", "expedicao", "[\\d/]+"}, {"cpf", "123.456.789-09"}};
        Map<String, List<FieldResult>> results = new LinkedHashMap<>();
        LinkedHashMap<String, String> sentences = new LinkedHashMap<>();
        LinkedHashMap<String, String[]> ignore = new LinkedHashMap<>();
        LinkedHashMap<String, String> filters = new LinkedHashMap<>();
        for (String[] f : spec) {
            // Found fields get one result holding their value, an empty sentence, no ignore tags
            // and an empty filter; empty fields get an empty result list.
            boolean found = f.length == 2;
            results.put(f[0], found ? new ArrayList<>(Arrays.asList(new FieldResult(f[1], f[0], 0))) : new ArrayList<>());
            sentences.put(f[0], found ? "" : f[1]);
            ignore.put(f[0], found ? new String[0] : new String[] {f[2]});
            filters.put(f[0], found ? "" : f[3]);
        }
        // nome and cpf sit on the first and last lines, so the IDENTIDADE and EXPEDICAO lines
        // between them are the candidates for the empty fields.
        Map<String, List<FieldResult>> filled = new FieldExtractor(results, page, sentences, ignore, filters).extractFields();
        // each label (an ignore tag) is cut off its line, the rest must match regexSentence whole
        assertEquals("12.345.678", filled.get("rg").get(0).getText());
        assertEquals("01/02/2003", filled.get("expedicao").get(0).getText());
        // A field given as found is returned with its text unchanged.
        assertEquals("JOSE SILVA", filled.get("nome").get(0).getText());
    }

    @Test
    public void tableColumnsSplitRowsFromTheRotatedColumn() {
        List<Word> page = words("100 116 CAT. 40 80 VALIDADE 200 300 OBS 400 440",
                "130 150 A 50 62 20/05/2028 200 320", "160 180 B 50 62 20/05/2028 200 320 EAR 400 440",
                "300 316 ASSINATURA 40 200");
        // The same label and suffix settings apply to all three columns.
        String edges = "'label':'endOther','suffix':'beginningOther'";
        Table table = parse("{'label':'categorias','columns':[{'regexFlag':'CAT.','rotated':true," + edges + "},"
                + "{'regexFlag':'VALIDADE'," + edges + "},{'regexFlag':'OBS'," + edges + "}],"
                + "'anchorMethod':{'text':'CAT.','marginTop':-5,'marginLeft':-40,'width':600,'height':100,"
                + "'percentInside':50,'errorMarginLevenshtein':0,'anchors':[]}}", Table.class);
        // The anchor box spans x 0..600 and is 100 tall near CAT., holding the header and both
        // entry rows but not ASSINATURA at y 300.
        String[][] cells = table.findTable(page);
        // Row A has no OBS entry, so its third cell is an empty string, not a missing one.
        assertEquals(Arrays.asList("A", "20/05/2028", ""), Arrays.asList(cells[0]));
        assertEquals(Arrays.asList("B", "20/05/2028", "EAR"), Arrays.asList(cells[1]));
        assertEquals(2, cells.length);
        // one entry under the rotated column is one row
        assertEquals("A", table.findTable(words("100 116 CAT. 40 80", "130 150 A 50 62"))[0][0]);
        // the rotated header missing, or no rotated column: no rows
        table.columns.get(0).regexFlag = "QQQQ";
        // With the rotated header not found there are no rows at all, even though the other two
        // headers are found.
        assertEquals(0, table.findTable(page).length);
        table.columns.get(0).regexFlag = "CAT.";
        table.columns.get(0).rotated = false;
        assertEquals(0, table.findTable(page).length);
        table.columns.get(0).rotated = true;
        // the anchor not on the page: no area, no rows; no restriction: the whole page
        table.anchorMethod.text = "XYZ";
        assertEquals(0, table.findTable(page).length);
        table.anchorMethod = null;
        // Without an anchor the whole page is searched, so ASSINATURA, which overlaps the CAT.
        // column at x 40..80, becomes a third row.
        assertEquals("ASSINATURA", table.findTable(page)[2][0]);
    }

    @Test
    public void deskewTurnsTheWordsByTheirMedianAngle() {
        // Words leaning 0.05, 0.5 and 0 radians: the median is 0.05, whatever their order.
        List<Word> words = new ArrayList<>();
        // Each word gets a 1000-long top edge at angle theta from (100,100) and a box 40 high
        // below it.
        for (double theta : new double[] {0.05, 0.5, 0}) {
            // For 0.05 this gives dx 998 and dy 49; for 0.5, dx 877 and dy 479; for 0, dx 1000 and
            // dy 0.
            int dx = (int) (1000 * Math.cos(theta)), dy = (int) (1000 * Math.sin(theta));
            words.add(new Word("w", 1, new Borders(Arrays.asList(new Point(100, 100), new Point(100 + dx, 100 + dy),
                    new Point(100 + dx - 20, 140 + dy), new Point(80, 140)))));
        }
        // Turning back by the median 0.05 levels the first word, so its two top points agree in y
        // to within 2.
        List<Point> flat = WordRotation.deskewWords(words).get(0).getBoundings().getPoints();
        assertEquals(flat.get(0).getY(), flat.get(1).getY(), 2);
    }
}

