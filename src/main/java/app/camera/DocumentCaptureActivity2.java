/*
 * Runs on-device text recognition on an image file and reports back, through the activity result,
 * the rotation at which a known document keyword was read plus the recognized words as JSON.
 * onCreate decodes the file, shows a non-cancelable progress dialog, starts a 10-second timeout
 * and submits the image at rotation 0; each successful recognition reaches buildResult through
 * TextSuccessListener. buildResult either resubmits the same bitmap turned another 90 degrees, or
 * cancels the timeout and posts ResultRunnable or FallbackResultRunnable to finish. The rotation,
 * keywordFound and bitmap fields carry state between passes, and TimeoutRunnable ends the activity
 * if no final decision arrives in time.
 */
package app.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.logging.TaggedLogger;

import com.dw.dunacapture.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocumentCaptureActivity2 extends AppCompatActivity {

  public static final TaggedLogger logger = new TaggedLogger();

  public String loadingTitle;
  public String analysingMessage;
  public String imagePath;
  /**
   * Decoded once in onCreate and reused by every rotation pass, each wrapping it with a different
   * rotation.
   */
  public static Bitmap bitmap;
  public ProgressDialog progressDialog;
  /**
   * Rotation in degrees used for the pass now running; buildResult raises it in 90-degree steps.
   */
  public int rotation = 0;
  /**
   * Stays true once set, because buildResult skips the keyword check after the first match.
   */
  public boolean keywordFound = false;
  public final Handler timeoutHandler = new Handler();
  /**
   * A single instance, so the removeCallbacks call in buildResult can match and cancel the
   * callback posted in onCreate.
   */
  public final TimeoutRunnable timeoutRunnable = new TimeoutRunnable(this);
  /** One client serves every rotation pass; it is closed when the activity is destroyed. */
  public TextRecognizer recognizer;


  /**
   * Turns one recognition result into a words array and either starts the next rotation pass or
   * posts the final result; it is reached once per successful pass.
   */
  public final void buildResult(Text visionText) throws JSONException {
    JSONObject resultJson = new JSONObject();
    JSONObject emptyBoundings = new JSONObject();
    emptyBoundings.put("x", 0);
    emptyBoundings.put("y", 0);
    JSONArray pages = new JSONArray();
    JSONObject page = new JSONObject();
    JSONArray words = new JSONArray();

    // The first entry holds the whole recognized text
    String fullText = visionText.getText();
    JSONObject fullTextWord = new JSONObject();
    fullTextWord.put("idline", 0);
    fullTextWord.put("id", 0);
    fullTextWord.put("text", fullText);
    fullTextWord.put("boundings", emptyBoundings);
    fullTextWord.put("minY", 0);
    fullTextWord.put("minX", 0);
    fullTextWord.put("maxY", 0);
    fullTextWord.put("maxX", 0);
    words.put(0, fullTextWord);

    // Slot 0 holds the full-text entry, so elements are numbered from 1 in reading order.
    int wordIndex = 1;
    for (Text.TextBlock block : visionText.getTextBlocks()) {
      block.getText();
      block.getCornerPoints();
      block.getBoundingBox();
      for (Text.Line line : block.getLines()) {
        line.getText();
        line.getCornerPoints();
        line.getBoundingBox();
        for (Text.Element element : line.getElements()) {
          String elementText = element.getText();

          // The current orientation is accepted once a known document keyword is read
          if (!keywordFound) {
            // The whole element text must equal a keyword after upper-casing: "Estado" becomes
            // "ESTADO" and matches, but "ESTADO," with a trailing comma does not.
            String upperText = elementText.toUpperCase();
            boolean matched;
            switch (upperText) {
              case "PARANA":
              case "PESSOA":
              case "DIPLOMA":
              case "DIRETOR":
              case "RECIBO":
              case "REPUBLICA":
              case "NACIONALIDADE":
              case "SERGIPE":
              case "INSTITUTO":
              case "EXPEDI\u00c7\u00c3O":
              case "ESPIRITO":
              case "MUNICIPIO":
              case "IDENTIDADE":
              case "AMAZONAS":
              case "JANEIRO":
              case "PREFEITURA":
              case "SECRETARIA":
              case "ELETRONICA":
              case "CASAMENTO":
              case "ESCOLAR":
              case "VALIDADE":
              case "IDENTIFICACAO":
              case "UNIVERSIDADE":
              case "VALDETEC":
              case "FAZENDA":
              case "FEDERAL":
              case "ALAGOAS":
              case "CERTIFICADO":
              case "PARAIBA":
              case "CPF":
              case "ISS":
              case "MEC":
              case "NFE":
              case "RIO":
              case "SAO":
              case "SUL":
              case "ACRE":
              case "DATA":
              case "ICMS":
              case "MATO":
              case "NFSE":
              case "NOME":
              case "PARA":
              case "TOCANTINS":
              case "CERTIDAO":
              case "CERTID\u00c3O":
              case "ALUNO":
              case "AMAPA":
              case "BAHIA":
              case "CARGA":
              case "CEARA":
              case "GOIAS":
              case "MINAS":
              case "NORTE":
              case "PAULO":
              case "PIAUI":
              case "SANTA":
              case "SANTO":
              case "REGISTRO":
              case "HISTORICO":
              case "MINISTERIO":
              case "NASCIMENTO":
              case "RONDONIA":
              case "PERNAMBUCO":
              case "CATARINA":
              case "DECLARACAO":
              case "DECLARA\u00c7\u00c3O":
              case "UNICESUMAR":
              case "MARANHAO":
              case "DIRETORA":
              case "DISTRITO":
              case "DIVORCIO":
              case "PORTARIA":
              case "FILICA\u00c7\u00c3O":
              case "COLEGIO":
              case "HORARIA":
              case "BRASIL":
              case "ESCOLA":
              case "ESTADO":
              case "FISICA":
              case "GERAIS":
              case "RORAIMA":
              case "GRANDE":
              case "GROSSO":
                matched = true;
                break;
              default:
                matched = false;
                break;
            }
            // Once this is true the check is skipped for all later elements, so one match anywhere
            // on the page accepts the rotation.
            keywordFound = matched;
          }

          Point[] cornerPoints = element.getCornerPoints();
          JSONArray points = new JSONArray();
          assert cornerPoints != null;
          int pointIndex = 0;
          // Corner points are stored in the order the recognizer returns them, indexed from 0.
          for (Point point : cornerPoints) {
            JSONObject pointJson = new JSONObject();
            pointJson.put("x", point.x);
            pointJson.put("y", point.y);
            points.put(pointIndex, pointJson);
            pointIndex++;
          }
          JSONObject boundings = new JSONObject();
          boundings.put("points", points);

          Rect boundingBox = element.getBoundingBox();
          JSONObject word = new JSONObject();
          word.put("idline", 0);
          word.put("id", 0);
          word.put("text", elementText);
          word.put("boundings", boundings);
          assert boundingBox != null;
          word.put("minY", boundingBox.top);
          word.put("minX", boundingBox.left);
          word.put("maxY", boundingBox.bottom);
          word.put("maxX", boundingBox.right);
          // Every element entry gets idline and id 0; only its array position tells entries apart.
          words.put(wordIndex, word);
          wordIndex++;
        }
      }
    }

    // No keyword yet: try again with the image turned by another 90 degrees
    if (!keywordFound && rotation < 270) {
      // Passes run at 0, 90, 180 and 270 degrees; after the 270 pass the condition fails, so there
      // are at most four recognitions.
      rotation += 90;
      InputImage rotatedImage = InputImage.fromBitmap(bitmap, rotation);
      recognizer.process(rotatedImage)
              .addOnSuccessListener(new TextSuccessListener(this))
              .addOnFailureListener(new FailureLogger());
      // The timeout and the progress dialog stay active, and the new pass calls buildResult again
      // through its own listener.
      return;
    }

    Handler handler;
    Runnable runnable;
    // From here on the outcome is decided, so the pending timeout is cancelled before the delayed
    // result is posted.
    timeoutHandler.removeCallbacks(timeoutRunnable);
    if (keywordFound) {
      page.put("words", words);
      pages.put(0, page);
      resultJson.put("pages", pages);
      Intent returnIntent = new Intent();
      // Reports the rotation of the pass that matched, for example "180" when the keyword was
      // first read on the third pass.
      returnIntent.putExtra("DOCUMENT_CORRECT_ORIENTATION", String.valueOf(rotation));
      returnIntent.putExtra("DOCUMENT_INFORMATION_DETECTED", String.valueOf(resultJson));
      handler = new Handler();
      runnable = new ResultRunnable(this, returnIntent);
    } else {
      Intent returnIntent = new Intent();
      // Without a keyword the orientation is reported as "0" and no information extra is added.
      returnIntent.putExtra("DOCUMENT_CORRECT_ORIENTATION", "0");
      handler = new Handler();
      runnable = new FallbackResultRunnable(this, returnIntent);
    }
    // Both outcomes finish the activity 500 ms later on the handler bound to the calling thread's
    // looper.
    handler.postDelayed(runnable, 500);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When OCR is disabled the result is set to cancelled and finishing is requested.
    if (!FeatureLicense.ocrEnabled) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }

    loadingTitle = getString(R.string.loading);
    analysingMessage = getString(R.string.analysing_image);

    Intent intent = getIntent();

    final String doCheckOrientation = intent.getStringExtra("DOCUMENT_CHECK_ORIENTATION");
    imagePath = intent.getStringExtra("IMAGE_INPUT_PATH");
    final String resolutionDetected = intent.getStringExtra("IMAGE_RESOLUTION_DETECTED");

    // -----------------------------
    // First do OCR on unmodified image
    // -----------------------------

    bitmap = BitmapFactory.decodeFile(imagePath);

    progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
    progressDialog.setTitle(loadingTitle);
    progressDialog.setMessage(analysingMessage);
    // Not cancelable, so the dialog remains until one of the result or timeout runnables dismisses
    // it.
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The 10,000 ms timer is posted once and covers all rotation passes together.
    timeoutHandler.postDelayed(timeoutRunnable,10_000);

    // Initialize the input image
    InputImage inputImage = InputImage.fromBitmap(bitmap, rotation);

    // Get an instance of TextRecognizer
    recognizer = TextRecognition.getClient();

    // Process the image
    recognizer.process(inputImage)
            .addOnSuccessListener(new TextSuccessListener(this))
            .addOnFailureListener(new FailureLogger());

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The null check covers the case where onCreate never created the client.
    if (recognizer != null) recognizer.close();
  }
}
