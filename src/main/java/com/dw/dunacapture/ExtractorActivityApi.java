/*
 * Runs field extraction as a short-lived activity. On create it loads a JSON template asset named
 * by the "DOCUMENT_TYPE" extra and passes it to `FileExtractor` together with the bytes of the
 * "DOCUMENT_INFORMATION_DETECTED" extra and a working folder. The result is flattened to a JSON
 * object of field texts and returned under "EXTRACTOR_DATA_RESULT" with `RESULT_OK`. An
 * `IOException` or `JSONException` during extraction returns `RESULT_CANCELED`. `onCreate` only
 * delegates to `handleCreate`, which makes the `super.onCreate` call.
 */
package com.dw.dunacapture;

import app.camera.FeatureLicense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dw.dunacapture.commons.models.extractor.ExtractionResult;
import com.dw.dunacapture.commons.models.extractor.FieldResult;

import app.ocr.file.FileExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractorActivityApi extends AppCompatActivity {
    public FileExtractor extractor;

    /**
     * Keys are field names and values are texts. When a field has several results, each `put`
     * overwrites the last, so ["A", "B"] yields {"name":"B"}; a null result gives "{}".
     */
    public static String toJson(ExtractionResult result) throws JSONException {
        JSONObject json = new JSONObject();

        if (result != null) {
            Map<String, List<FieldResult>> fields = result.getAloneFieldsResult();

            for (String fieldName : fields.keySet()) {
                List<FieldResult> fieldResults = fields.get(fieldName);
                for (FieldResult fr : fieldResults) {
                    json.put(fieldName, fr.getText());
                }
            }
        }

        return json.toString();
    }

    public final void handleCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Properties properties = new Properties();
        extractor = new FileExtractor();
        if (!FeatureLicense.extractorEnabled) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        Intent intent = getIntent();
        String documentName = intent.getStringExtra("DOCUMENT_TYPE");
        Context context = getApplicationContext();

        String json = null;
        try {
            // The asset name is the document type plus ".json", e.g. "rg" opens "rg.json"; an
            // `IOException` here is only printed and leaves json null.
            InputStream is = context.getAssets().open(documentName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String description = intent.getStringExtra("DOCUMENT_INFORMATION_DETECTED");
        // `getBytes()` with no argument uses the platform default charset.
        byte[] descriptionInBytes = description.getBytes();

        try {

            // The extractor's working folder is "dunacapture" inside the app's private files
            // directory.
            String path = getFilesDir() + File.separator + "dunacapture";
            ExtractionResult extractionResult = extractor.extractFromBytes(json, descriptionInBytes, path);
            String jsonResult = toJson(extractionResult);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("EXTRACTOR_DATA_RESULT",jsonResult);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        handleCreate(savedInstanceState);
    }
}
