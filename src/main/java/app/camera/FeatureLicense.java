/*
 * Holds process-wide feature flags set from a license string. parseLicense splits the string on
 * ";" into "name:expiry" entries with expiry written as yyyy-MM-dd. A feature is enabled only when
 * today is strictly before its expiry, so an entry that expires today gives false.
 */
package app.camera;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FeatureLicense {
    public static boolean detectorEnabled;
    public static boolean perspectiveEnabled;
    public static boolean ocrEnabled;
    public static boolean extractorEnabled;
    public static boolean licenseValid;

    public static void parseLicense(String license){
        String[]keys = license.split(";");
        for(String elem : keys){
            // An entry with no ":" makes elems[1] throw ArrayIndexOutOfBoundsException; that
            // happens outside the try, so parseLicense stops at that entry.
            String[] elems = elem.split(":");
            boolean licenseStatus = false;
            String dateVal = elems[1];

            //validando data da licença
            try {
                // Today is formatted and then parsed again, so both sides are midnight dates and
                // only the day is compared.
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                DateFormat expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                licenseStatus = expirationDate.parse(timeStamp).before(expirationDate.parse(dateVal));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The name is trimmed, so spaces after ";" are allowed; unknown names change no flag,
            // and a repeated name keeps the value from its last entry.
            switch (elems[0].trim()){
                case "perspective":
                    FeatureLicense.perspectiveEnabled = licenseStatus;
                    break;
                case "ocr":
                    FeatureLicense.ocrEnabled = licenseStatus;
                    break;
                case "extractor":
                    FeatureLicense.extractorEnabled = licenseStatus;
                    break;
                case "detector":
                    FeatureLicense.detectorEnabled = licenseStatus;
                    break;
            }
        }

    }
}
