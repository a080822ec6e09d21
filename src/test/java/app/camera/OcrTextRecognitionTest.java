/*
 * Runs the text recognition screen on PNGs drawn with known lines of text and checks what it
 * returns: an orientation string and JSON whose pages[0].words holds the whole text in entry 0 and
 * single words with boxes and corner points after it. draw writes a page into a temporary folder,
 * start launches the screen on that path, and waitResult advances the main looper until the screen
 * finishes. Each test sets the static FeatureLicense.ocrEnabled first, and the last test leaves it
 * false.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.dw.dunacapture.TextRecognitionActivityApi;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OcrTextRecognitionTest {
    /**
     * The rule deletes the drawn images after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Black text on white; turned 90 degrees counter-clockwise when sideways. */
    private String draw(boolean sideways, String... lines) throws Exception {
        // Text is 64 px high; baselines fall at y = 140 + i × 130, so the two lines sit at 140 and
        // 270, starting at x 60.
        Bitmap page = Bitmap.createBitmap(1400, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 140 + i * 130, paint);
        // translate(0, 1400) then rotate(-90) maps a page point (x, y) to (y, 1400 − x). So (0, 0)
        // goes to the bottom-left, (1400, 0) to the top-left, and the text reads upward within
        // 500x1400.
        if (sideways) {
            Bitmap turned = Bitmap.createBitmap(500, 1400, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(turned);
            c.translate(0, 1400);
            c.rotate(-90);
            c.drawBitmap(page, 0, 0, null);
            page = turned;
        }
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the glyph edges reach the
            // recogniser unchanged.
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private ActivityController<TextRecognitionActivityApi> start(String path) {
        Intent intent = new Intent().putExtra("IMAGE_INPUT_PATH", path);
        return Robolectric.buildActivity(TextRecognitionActivityApi.class, intent).setup();
    }

    /**
     * Waits for tesseract (a real process) while the main looper's clock runs at a quarter of real
     * speed, so a slow machine does not reach the 10 s timeout first.
     */
    private Intent waitResult(Activity activity) throws Exception {
        // At 5 ms of looper time per 20 ms sleep, reaching the 10 s timeout takes 2000 iterations,
        // about 40 s, which stays inside this 60 s cap.
        long end = System.currentTimeMillis() + 60_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Entry 0 must hold both lines joined by a newline; later entries are searched for NOME and
     * BRASIL, a repeated word keeps its last match, and a missing one leaves null, which fails at
     * the first getInt.
     */
    private void assertWords(Intent result, String orientation) throws Exception {
        assertEquals(orientation, result.getStringExtra("DOCUMENT_CORRECT_ORIENTATION"));
        JSONArray words = new JSONObject(result.getStringExtra("DOCUMENT_INFORMATION_DETECTED"))
                .getJSONArray("pages").getJSONObject(0).getJSONArray("words");
        String all = words.getJSONObject(0).getString("text");
        assertTrue(all, all.contains("REPUBLICA FEDERATIVA DO BRASIL\nNOME"));
        JSONObject nome = null, brasil = null;
        for (int i = 1; i < words.length(); i++) {
            JSONObject w = words.getJSONObject(i);
            if (w.getString("text").equals("NOME")) nome = w;
            if (w.getString("text").equals("BRASIL")) brasil = w;
        }
        // NOME sits on the line below, at the left of BRASIL; its box and corners agree
        assertTrue(nome.getInt("minX") < nome.getInt("maxX") && nome.getInt("minY") < nome.getInt("maxY"));
        assertTrue(nome.getInt("minY") > brasil.getInt("maxY") && nome.getInt("maxX") < brasil.getInt("minX"));
        JSONArray p = nome.getJSONObject("boundings").getJSONArray("points");
        assertEquals(4, p.length());
        // Point 0 must be the box's top-left (minX, minY) and point 2 its bottom-right (maxX,
        // maxY).
        assertEquals(nome.getInt("minX"), p.getJSONObject(0).getInt("x"));
        assertEquals(nome.getInt("minY"), p.getJSONObject(0).getInt("y"));
        assertEquals(nome.getInt("maxX"), p.getJSONObject(2).getInt("x"));
        assertEquals(nome.getInt("maxY"), p.getJSONObject(2).getInt("y"));
    }

    @Test
    public void uprightDocumentReturnsOrientation0AndItsWords() throws Exception {
        FeatureLicense.ocrEnabled = true;
        TextRecognitionActivityApi activity =
                start(draw(false, "REPUBLICA FEDERATIVA DO BRASIL", "NOME JOAO DA SILVA")).get();
        // The dialog is already showing once setup returns and must be gone after the result.
        assertTrue(activity.progressDialog.isShowing());
        assertWords(waitResult(activity), "0");
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void sidewaysDocumentIsTurnedUntilAKeywordIsRead() throws Exception {
        FeatureLicense.ocrEnabled = true;
        TextRecognitionActivityApi activity =
                start(draw(true, "REPUBLICA FEDERATIVA DO BRASIL", "NOME JOAO DA SILVA")).get();
        // The page drawn turned 90 degrees counter-clockwise is reported as "90".
        assertWords(waitResult(activity), "90");
    }

    @Test
    public void noKeywordTimeoutAndNoLicence() throws Exception {
        FeatureLicense.ocrEnabled = true;
        String plain = draw(false, "OLA MUNDO", "TEXTO QUALQUER");
        TextRecognitionActivityApi first = start(plain).get();
        Intent result = waitResult(first);
        assertEquals("0", result.getStringExtra("DOCUMENT_CORRECT_ORIENTATION"));
        // With no keyword read, the detection extra is left out altogether, unlike the timeout
        // case below, which sets it to "".
        assertFalse(result.hasExtra("DOCUMENT_INFORMATION_DETECTED"));

        // no answer within 10 s: orientation "0" and an empty detection
        TextRecognitionActivityApi slow = start(plain).get();
        // idleFor moves the looper clock 10 s at once with no real waiting, so the timeout fires
        // before the process can answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(slow.isFinishing());
        assertEquals("0", shadowOf(slow).getResultIntent().getStringExtra("DOCUMENT_CORRECT_ORIENTATION"));
        assertEquals("", shadowOf(slow).getResultIntent().getStringExtra("DOCUMENT_INFORMATION_DETECTED"));
        // the first screen's timeout went with its answer
        assertFalse(shadowOf(first).getResultIntent().hasExtra("DOCUMENT_INFORMATION_DETECTED"));

        FeatureLicense.ocrEnabled = false;
        // With the licence flag off, the screen finishes cancelled during setup, without waiting.
        TextRecognitionActivityApi refused = start(plain).get();
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
