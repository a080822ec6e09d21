/*
 * Writes a document's bytes to a uniquely named file in the given cache directory, parses the same
 * bytes as a JSON Document, runs TemplateExtractor on it and removes the file afterwards.
 */
package app.ocr.file;

import android.os.Build;
import android.util.Log;

import app.ocr.extract.TemplateExtractor;

import com.dw.dunacapture.commons.models.document.Document;
import com.dw.dunacapture.commons.models.extractor.ExtractionResult;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public final class FileExtractor {

    public static ExtractionResult extractFromBytes(String template, byte[] document, String cacheDir) throws IOException {
        // A random UUID keeps concurrent calls from sharing a file name.
        String fileId = UUID.randomUUID().toString()+"_"+"temp";
        String filePath = cacheDir + File.separator + fileId;
        File file = new File(filePath);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.write(file.toPath(), document);
            } else {

                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(document);
                } catch (IOException e) {
                    Log.e("dunacapture", "Extractor: " + e.getMessage());

                }
            }
            // The bytes are decoded with the platform default charset before Gson parses them.
            Document doc = new Gson().fromJson(new String(document),Document.class);
            return TemplateExtractor.extract(template, doc);
        } catch (Exception e) {
            // Any exception reaching here is printed, and the method falls through to return null.
            e.printStackTrace();
        }finally {
            System.out.println(file.getPath());
            // Deletion runs on success and failure alike; on API 26 and above a failed delete
            // throws IOException out of the method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.delete(file.toPath());
            } else {
                file.delete();
            }
        }
        return null;
    }
}
