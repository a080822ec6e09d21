// Stand-in for ML Kit's TextRecognition (com.google.mlkit.vision.text). ML Kit's recognizer is
// native Android code that cannot run on this JVM, so the client here turns the bitmap as the
// InputImage asks, hands it to Debian's `tesseract` (Portuguese, TSV output) in the background and
// builds Text from its blocks, lines and words. The result comes back through a real
// play-services Task, whose listeners run on the main thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TextRecognition {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "text-recognition");
        t.setDaemon(true);
        return t;
    });

    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return image -> Tasks.call(EXECUTOR, () -> recognize(image));
    }

    private static Text recognize(InputImage image) throws IOException, InterruptedException {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "por", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv;
            try (InputStream in = process.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                tsv = buf.toString(StandardCharsets.UTF_8);
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit);
            }
            return parseTsv(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * TSV columns: level page block par line word left top width height conf text. Level 2 rows give
     * the block boxes, level 4 rows the line boxes, level 5 rows the words; empty words are left out,
     * and so are lines and blocks left without words.
     */
    private static Text parseTsv(String tsv) {
        Map<String, Rect> blockBoxes = new LinkedHashMap<>();
        Map<String, Rect> lineBoxes = new LinkedHashMap<>();
        Map<String, Map<String, List<Text.Element>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(c[0]);
            int left = Integer.parseInt(c[6]);
            int top = Integer.parseInt(c[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
            String blockKey = c[1] + "/" + c[2];
            String lineKey = blockKey + "/" + c[3] + "/" + c[4];
            String word = c[11].trim();
            if (level == 2) {
                blockBoxes.put(blockKey, box);
            } else if (level == 4) {
                lineBoxes.put(lineKey, box);
            } else if (level == 5 && !word.isEmpty()) {
                blocks.computeIfAbsent(blockKey, k -> new LinkedHashMap<>())
                        .computeIfAbsent(lineKey, k -> new ArrayList<>())
                        .add(new Text.Element(word, box));
            }
        }
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        List<String> allLines = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<Text.Element>>> block : blocks.entrySet()) {
            List<Text.Line> lines = new ArrayList<>();
            List<String> lineTexts = new ArrayList<>();
            for (Map.Entry<String, List<Text.Element>> line : block.getValue().entrySet()) {
                List<String> words = new ArrayList<>();
                for (Text.Element element : line.getValue()) {
                    words.add(element.getText());
                }
                String lineText = String.join(" ", words);
                lines.add(new Text.Line(lineText, lineBoxes.get(line.getKey()), line.getValue()));
                lineTexts.add(lineText);
            }
            textBlocks.add(new Text.TextBlock(String.join("\n", lineTexts), blockBoxes.get(block.getKey()), lines));
            allLines.addAll(lineTexts);
        }
        return new Text(String.join("\n", allLines), textBlocks);
    }
}
