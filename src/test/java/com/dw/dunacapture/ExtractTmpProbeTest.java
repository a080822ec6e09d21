package com.dw.dunacapture;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ExtractTmpProbeTest {
    @Test public void probe() {
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "dunacapture").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtractorActivityApi.class)
                .putExtra("DOCUMENT_TYPE", "cnh").putExtra("DOCUMENT_INFORMATION_DETECTED", ExtractCnhTest.wordsJson(ExtractCnhTest.CNH));
        Activity a = Robolectric.buildActivity(ExtractorActivityApi.class, intent).create().get();
        System.out.println("PROBE code=" + shadowOf(a).getResultCode() + " finishing=" + a.isFinishing() + " data=" + (shadowOf(a).getResultIntent() == null ? null : shadowOf(a).getResultIntent().getStringExtra("EXTRACTOR_DATA_RESULT")));
    }
}
