package com.dw.dunacapture.extractor.entity.model;

import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.geometry.Borders;
import com.dw.dunacapture.extractor.methods.AnchorMethod;
import com.dw.dunacapture.extractor.methods.BetweenWordsMethod;

import app.ocr.line.WordInfo;
import app.ocr.line.WordVerticalSpan;
import results.TableResult;
import app.ocr.search.WordSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Table located by column header phrases. Rows come from configured lines, or from the entries
 * under a rotated column. Cells are the text of words that fall inside both a row band and a
 * column band.
 */
public class Table {
    /**
     * Lista de columnas que componen la tabla.
     */
    public List<WordInfo> columns;
    /**
     * Lista de lineas que componen la tabla.
     */
    public List<WordVerticalSpan> lines;
    /**
     * Etiqueta de texto que indica tipo.
     */
    public String label;
    /**
     * Metodo de limitacion de la zona del documento donde se encuentra la tabla
     */
    public AnchorMethod anchorMethod;
    /**
     * Método de limitación de la zona del documento donde se encuentra la tabla
     */
    public BetweenWordsMethod betweenWordsMethod;
    /**
     * Número mínimo de líneas requeridas en la tabla.
     */
    public Integer minLines;
    /**
     * Número de error de Levenshtein (opcional).
     */
    public Integer errorMarginLevenshtein = 1;

    /**
     * Método para buscar una columna que sea rotada y, en caso de encontrarla, realizar los métodos necesarios para buscar la tabla.
     * @param words Lista de palabras extraídas del documento.
     * @return Matriz de cadenas que representa la tabla.
     */
    public String[][] columnMethod(List<Word> words){//se hace con para buscar columna rotada en funcion
        // Only the first column with rotated set to true counts. A null rotated is the same as
        // false. That column's entries then define the rows.
        for(WordInfo column: this.columns){
            if(column.rotated != null && column.rotated == true){
                List<WordInfo> columnlimits = this.createLimitsColumn(words);
                List<WordVerticalSpan> lineslimits = this.createLimitsLineFromId(words, columnlimits);

                return makeTable(words,columnlimits, lineslimits);
            }
        }
        // Reached when no column is rotated, including when columns is empty.
        return this.withoutColumnId(words);
    }

    /**
     * Crea los límites de las columnas de la tabla.
     *
     * @param words Lista de palabras extraídas del documento.
     * @return Lista de objetos WordInfo que representan los límites de las columnas.
     */
    // Definine el limite de la columnas
    public List<WordInfo> createLimitsColumn(List<Word> words){
        List<WordInfo> columnLimits = new ArrayList<>();
        for(WordInfo column: this.columns){
            List<Word> headerMatches = WordSearch.findPhraseMatches(words, column.regexFlag, this.errorMarginLevenshtein);
            if(headerMatches.size() > 0){
                // Only the first match of each phrase is used. Columns whose phrase is not found
                // are skipped, so the result can be shorter than this.columns and its indices need
                // not line up with it.
                columnLimits.add(new WordInfo(column, headerMatches.get(0))) ;
            }
        }

        // Bounds are rewritten in place, in list order. "endOther" reads the previous entry's
        // maxX, which this loop has already rewritten. "beginningOther" reads the next entry's
        // minX, which has not been rewritten yet.
        for(int i = 0; i < columnLimits.size(); i++){
            WordInfo limit = columnLimits.get(i);
            new Borders();
            int minX = 0;
            int maxX = 0;


            if(limit.label != null){
                if(limit.label.equalsIgnoreCase("endOther")){
                    // The first column starts at 0. A label that matches neither keyword leaves
                    // minX at 0.
                    minX = (i == 0) ? 0 :  columnLimits.get(i-1).maxX;
                }else if(limit.label.equalsIgnoreCase("beginningThis")){
                    minX = limit.minX;
                }
            }else if(limit.angle != null){
                // angle acts as a left margin: minX 120 with angle 10 gives 110.
                minX = limit.minX - limit.angle;
            }

            if(limit.suffix != null){
                if(limit.suffix.equalsIgnoreCase("beginningOther")){
                    // The last column has no real right edge: 99999999 takes in any word to its
                    // right.
                    maxX = (i == (columnLimits.size() - 1)) ? 99999999 : columnLimits.get(i+1).minX;
                }else if(limit.suffix.equalsIgnoreCase("endThis")){
                    maxX = limit.maxX ;
                }
            }else if(limit.column !=  null){
                // column acts as a right margin: maxX 300 with column 20 gives 320.
                maxX = limit.maxX + limit.column;
            }else{
                // With neither suffix nor column set, this also overrides any minX worked out from
                // label or angle.
                minX = limit.minX;
                maxX = limit.maxX;
            }
            limit.minX = minX;
            limit.maxX = maxX;

        }
        return columnLimits;
    }

    /**
     * Crea los límites de las líneas de la tabla.
     *
     * @param words Lista de palabras extraídas del documento.
     * @return Lista de objetos WordVerticalSpan que representan los límites de las líneas.
     */
    public List<WordVerticalSpan> createLimitsLine(List<Word> words){
        List<WordVerticalSpan> lineLimits = new ArrayList<>();
        for(WordVerticalSpan line: this.lines){
            List<Word> lineMatches = WordSearch.findPhraseMatches(words, line.text, this.errorMarginLevenshtein);
            List<Integer> minY = new ArrayList<>();
            // Cualquier línea configurada termina aquí con NullPointerException
            throw new NullPointerException();
        }
        for(int i = 0; i< lineLimits.size(); i++){
            WordVerticalSpan line = lineLimits.get(i);
            new Borders();
            int minY = line.minY;
            int maxY = line.maxY;
            line.minY = minY;
            line.maxY = maxY;
        }
        return lineLimits;
    }

    /**
     * Crea los límites de las líneas de la tabla a partir de los límites de las columnas.
     *
     * @param words Lista de palabras extraídas del documento.
     * @param columnLimits Lista de objetos WordInfo que representan los límites de las columnas.
     * @return Lista de objetos WordVerticalSpan que representan los límites de las líneas.
     */
    public List<WordVerticalSpan> createLimitsLineFromId(List<Word> words, List<WordInfo> columnLimits ){
        List<WordVerticalSpan> lineLimits = new ArrayList<>();
        WordInfo column = null ;
        // The first rotated column supplies the rows. If its header was not found there are none.
        for(WordInfo candidate : columnLimits){
            if(candidate.rotated != null && candidate.rotated == true){
                column = candidate;
                break;
            }
        }
        if(column == null) return lineLimits;

        // Each word lying fully inside the column's horizontal range and starting at or below the
        // header's bottom becomes one row. Rows keep the order of the words list and are not
        // sorted.
        for(Word word : words){
            if(word.getMinX() >= column.minX && word.getMaxX() <= column.maxX ){
                if(word.getMinY() >= column.word.getMaxY() ){
                    lineLimits.add(new WordVerticalSpan(word));
                }
            }
        }
        // Neighbouring rows split the gap between them at its midpoint, using integer division.
        // Row 0 maxY 100 and row 1 minY 110 first give row 0 maxY 105. Then row 1 minY becomes
        // (105+110)/2 = 107, because the previous row's bottom has already moved.
        for(int i = 0; i< lineLimits.size(); i++){
            WordVerticalSpan line = lineLimits.get(i);
            if(i != 0 || i == lineLimits.size()-1){
                if(i ==  lineLimits.size()-1){
                    // The last row only gets its top moved, unless it is the only row; its bottom
                    // stays at the word's own maxY.
                    if(i != 0) line.minY = (lineLimits.get(i-1).maxY + line.minY)/2;
                    continue;
                }
                line.minY = (lineLimits.get(i-1).maxY + line.minY)/2;
            }
            line.maxY = (lineLimits.get(i+1).minY + line.maxY)/2;
        }
        return lineLimits;
    }

    /**
     * Ejecuta el análisis de la tabla en el conjunto de palabras dado.
     *
     * @param words Lista de palabras extraídas del documento.
     * @return Resultado del análisis de tabla.
     */
    //Main para el apartado de tablas.
    public TableResult execute(List<Word> words){
        // A null margin falls back to 1 before any search runs.
        if(this.errorMarginLevenshtein == null) this.errorMarginLevenshtein = 1;
        this.findTable(words);
        List<String> flagNames = new ArrayList<>();
        List<List<Word>> groupCoincides = new ArrayList<>();
        for(WordInfo column: this.columns){
            flagNames.add(column.regexFlag);
        }
        return new TableResult();
    }

    /**
     * Busca la tabla en el conjunto de palabras dado.
     *
     * @param words Lista de palabras extraídas del documento.
     * @return Matriz de cadenas que representa la tabla.
     */
    public String[][] findTable(List<Word> words){
        //Ver donde hay excepctiones y cosas que no estan planteadas
        // No restriction method (or both) leaves every word; a restriction that finds no area, none.
        List<List<Word>> restricted = this.restrictAnalysis(words);
        List<Word> restrictedWords = restricted == null ? words : restricted.isEmpty() ? new ArrayList<Word>() : restricted.get(0);
        // With both columns and lines set, the full word list is used. Only the column-only path
        // works on the restricted words.
        if(this.columns != null && this.lines != null){
            List<WordVerticalSpan> lineLimits = this.createLimitsLine(words);
            List<WordInfo> columnLimits = this.createLimitsColumn(words);
            return makeTable(words,columnLimits,lineLimits);
        }else{
            if(this.columns != null){
                return this.columnMethod(restrictedWords);
            }else {
                // No columns configured yields null.
                return null;
            }
        }
    }

    /**
     * Obtiene la etiqueta de la tabla.
     *
     * @return Etiqueta de la tabla.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Crea la matriz que representa la tabla.
     *
     * @param words    Lista de palabras extraídas del documento.
     * @param columnlimits Lista de objetos WordInfo que representan los límites de las columnas.
     * @param linelimits   Lista de objetos WordVerticalSpan que representan los límites de las líneas.
     * @return Matriz de cadenas que representa la tabla.
     */
    public String[][] makeTable(List<Word> words, List<WordInfo> columnlimits, List<WordVerticalSpan> linelimits){
        // A word lands in a cell only when it lies fully inside both the row band and the column
        // band. With overlapping bands, one word can appear in several cells. An empty cell holds
        // "".
        String [][]matrix = new String[linelimits.size()][columnlimits.size()];
        for(int i = 0; i< linelimits.size(); i++) {
            WordVerticalSpan linelimit = linelimits.get(i);
            ArrayList wordline = new ArrayList();
            for(Word word:words) {
                if(word.getMinY() >= linelimit.minY  && word.getMaxY() <= linelimit.maxY ) {
                    wordline.add(word);
                }
            }
            for(int j = 0; j < columnlimits.size(); j++) {
                WordInfo columnlimit = columnlimits.get(j);
                ArrayList wordcolumn = new ArrayList();
                Iterator<Word> lineIterator = wordline.iterator();
                while (lineIterator.hasNext()) {
                    Word word1 = lineIterator.next();
                    if (word1.getMinX() >= columnlimit.minX && word1.getMaxX() <= columnlimit.maxX ) {
                        wordcolumn.add(word1);
                    }
                }
                String text = "";
                Iterator<Word> cellIterator = wordcolumn.iterator();
                while(cellIterator.hasNext()){
                    Word word1 = cellIterator.next();
                    // Words are joined with single spaces in list order. No space follows a word
                    // equal to the last one.
                    text = word1.equals(wordcolumn.get(wordcolumn.size()-1))? text + word1.getText(): text + word1.getText() + " ";
                }
                matrix[i][j] = text;
            }
        }
        return matrix;
    }

    /**
     * Analiza las restricciones para la tabla en el conjunto de palabras dado.
     *
     * @param words Lista de palabras extraídas del documento.
     * @return Lista de listas de palabras que representan las restricciones.
     */
    //canalizador sobre el tipo de restrics
    public List<List<Word>> restrictAnalysis(List<Word> words){
        // Setting both restriction methods yields null, as does setting neither. Exactly one must
        // be set to get a result.
        if(this.anchorMethod != null && this.betweenWordsMethod != null){
            return null;
        }
        if (this.anchorMethod != null){
            return this.anchorMethod.execute(words);
        }
        if(this.betweenWordsMethod != null){
            return this.betweenWordsMethod.execute(words);
        }
        return null;
    }

    /**
     * Crea la matriz de la tabla para casos en los que las columnas no tienen id.
     *
     * @param words Lista de palabras extraídas del documento.
     * @return Matriz de cadenas que representa la tabla.
     */
    //Ajuste para cuando la columna no es identificada como ID
    public String[][] withoutColumnId(List<Word> words){
        Map<Integer,List<Word>> linelimits = new HashMap<>();
        List<WordInfo> columnlimits = this.createLimitsColumn(words);
        String[][] matrix = new String[linelimits.size()][this.columns.size()];
        for (int i = 0; i < columnlimits.size(); i++) {
            for(int k = linelimits.size()-matrix.length; k < linelimits.size(); k++) {
                List wordline = linelimits.get(k);
                ArrayList<Word> wordcolumn = new ArrayList();
                Iterator<Word> lineIterator = wordline.iterator();
                while (lineIterator.hasNext()) {
                    Word word1 = lineIterator.next();
                    if (columnlimits.get(i).minX <= word1.getMinX() && columnlimits.get(i).maxX >= word1.getMaxX() ) {
                        wordcolumn.add(word1);
                    }
                }
                String text = "";
                Iterator<Word> cellIterator = wordcolumn.iterator();
                while(cellIterator.hasNext()) {
                    Word word1 = cellIterator.next();
                    text = word1.equals(wordcolumn.get(wordcolumn.size() - 1)) ? text + word1.getText() : text + word1.getText() + " ";
                    
                }
                matrix[k][i] = text;
            }

        }
        return matrix;
    }


}
