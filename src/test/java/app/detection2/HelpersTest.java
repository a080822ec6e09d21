/*
 * Checks two small helpers under Robolectric: the document model's rule for keeping a name and for
 * when its fields count as full for a given document type, and the orientation lock that pins an
 * activity to the orientation it is shown in.
 */
package app.detection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.dw.dunacapture.ocr.DocumentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void documentModelKeepsLongestNameAndIsFullPerType() {
        DocumentModel model = new DocumentModel();
        model.setName("MARIA SILVA");
        // The test expects a shorter name and then a null both to leave the longer name in place.
        model.setName("MARIA");
        model.setName(null);
        assertEquals("MARIA SILVA", model.getName());

        model.setDocumentType("Habilitação");
        model.setCpf("123.456.789-09");
        model.setBirthDate("01/02/1980");
        // Type, CPF and birth date alone are not full for this type; adding the RG below makes the
        // model full.
        assertFalse(model.isFull());
        model.setRg("1234567");
        assertTrue(model.isFull());

        model.setDocumentType("Conta");
        // Changing only the type makes the same fields no longer full, so fullness depends on the
        // type.
        assertFalse(model.isFull());
        // After clearFields a short name is taken, so the kept longest name is reset along with
        // the fields.
        model.clearFields();
        model.setName("ANA");
        assertEquals("ANA", model.getName());
    }

    @Test
    public void lockOrientationKeepsTheCurrentOrientation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrientationLock.lockOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The qualifier change affects activities built after it, so a new activity is made for
        // the landscape case.
        RuntimeEnvironment.setQualifiers("land");
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        OrientationLock.lockOrientation(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());
    }
}
