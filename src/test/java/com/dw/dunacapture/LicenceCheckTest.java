/*
 * Checks the licence code directly. setupLicense refuses every serial and clears the licence and
 * OCR switches. parseLicense turns each feature on or off from a list of dated entries. Dates are
 * built relative to the run day, so the checks hold on any day.
 */
package com.dw.dunacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.camera.FeatureLicense;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class LicenceCheckTest {

    /**
     * Today shifted by offset days, in yyyy-MM-dd with the US locale so the digits stay ASCII.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void setupLicenseRefusesEverySerial() {
        for (String serial : new String[] {"", "DunaCaptureSDK,ocr:2999-01-01", "ABCD-1234-EFGH", null}) {
            // licenseValid starts true, so the refusal must clear it.
            FeatureLicense.licenseValid = true;
            FeatureLicense.ocrEnabled = false;
            assertEquals(1, LicenseManagerApi.setupLicense(serial));
            assertFalse(FeatureLicense.licenseValid);
            assertFalse(FeatureLicense.ocrEnabled);
        }
    }

    @Test
    public void parseLicenseEnablesAFeatureOnlyBeforeItsDate() {
        // The detector and perspective switches start opposite to their expected results, so only
        // the parse can make those asserts pass.
        FeatureLicense.detectorEnabled = true;
        FeatureLicense.extractorEnabled = false;
        FeatureLicense.perspectiveEnabled = false;
        FeatureLicense.parseLicense("ocr:" + day(1) + ";detector:" + day(0) + ";extractor:" + day(-1)
                + ";perspective:" + day(-1) + ";perspective:" + day(30) + ";scanner:" + day(30));
        assertTrue(FeatureLicense.ocrEnabled);             // tomorrow
        assertFalse(FeatureLicense.detectorEnabled);       // today: off on the date itself
        assertFalse(FeatureLicense.extractorEnabled);      // yesterday
        assertTrue(FeatureLicense.perspectiveEnabled);     // the last duplicate wins
        // The later, expired ocr entry wins and turns OCR off, the reverse order of the
        // perspective case.
        FeatureLicense.parseLicense("ocr:" + day(30) + ";ocr:" + day(-1));
        assertFalse(FeatureLicense.ocrEnabled);
        assertTrue(FeatureLicense.perspectiveEnabled);     // untouched by an entry it is not in
    }
}
