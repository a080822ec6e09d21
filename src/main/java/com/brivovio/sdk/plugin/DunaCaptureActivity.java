/*
 * Runs a document capture flow as a chain of activities started for result. The flow goes from the
 * detector, through either manual perspective adjustment or the auto-adjusted image, optionally
 * through text recognition and extraction, and then back to the caller. onCreate locks portrait,
 * reads the license and starts detection, asking for runtime permissions first when they are
 * missing. onActivityResult branches on the request code and moves the flow to its next step.
 * Static fields carry the image path, resolution, extractor result and a running flag between
 * steps and across recreated instances. Every cancellation deletes the image files and clears
 * those fields before returning.
 */
package com.brivovio.sdk.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dw.dunacapture.DetectorActivityApi;
import com.dw.dunacapture.ExtractorActivityApi;
import com.dw.dunacapture.LicenseManagerApi;
import com.dw.dunacapture.PerspectiveAdjustmentActivityApi;
import com.dw.dunacapture.TextRecognitionActivityApi;

import java.io.File;
import java.util.Objects;

public class DunaCaptureActivity extends AppCompatActivity {
    private final int PERMISSIONS_CODE = 1000;
    private static final int DETECT_DOCUMENT_REQUEST_CODE = 1001;
    private static final int OCR_DOCUMENT_DETECT_CODE = 1002;
    private static final int ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL = 1003;
    private static final int EXTRACTOR_OCR_REQUEST_CODE = 1004;
    /**
     * When true, a finished image goes to text recognition and extraction before returning; when
     * false, it returns straight to the host.
     */
    private static boolean mOcrStatus;
    private static boolean mAutoAdjust;
    private static String mExtractorResult = "";
    private static String mDocumentType = "cnh";

    private static String mResolutionDetected = "";

    /**
     * Static, so it outlives a single instance; while it is true, startCapture does not launch a
     * second detector.
     */
    private static boolean isCameraAlreadyRunning;

    private static String mCurrentPicturePath = "";

    /**
     * Region reported by the detector; it is passed unchanged to the perspective adjustment
     * screen.
     */
    public int[] mCurrentDetectedRegion = null;

    public boolean wasLastImageAdjusted = false;

    private static String INVALID_LICENSE = "A Licença do SDK está expirada!";
    private static String LICENSE_KEY = "";

    /**
     * hasPermissions and shouldRequestPermissions read these arrays by position, so reordering the
     * entries changes which permission each check tests.
     */
    String[] PERMISSIONS_UNDER_API_33 = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE

    };

    String[] PERMISSIONS_ABOVE_API_33 = new String[]{
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The license is read before capture starts so that LICENSE_KEY already holds the serial
        // that documentDetection forwards to the detector. A setupLicense result of 1 only shows a
        // toast, and capture still starts.
        validateLicense();

        startCapture();

    }

    private void validateLicense() {
        // Extras must be present, or requireNonNull throws and onCreate fails. The key is read
        // exactly as "lICENSE_SERIAL".
        LICENSE_KEY = Objects.requireNonNull(getIntent().getExtras()).getString("lICENSE_SERIAL");

        if (LICENSE_KEY != null && LicenseManagerApi.setupLicense(LICENSE_KEY) == 1) {
            Toast.makeText(getApplicationContext(), INVALID_LICENSE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start DunaCapture via DunaCaptureAPI
     */
    private void startCapture() {
        if (!isCameraAlreadyRunning) {
            checkSelfPermissionAndStartDocumentDetection();
        }
    }

    /**
     * Check if it has permission to use the camera and then starts the detection.
     * It also requests for permission if necessary.
     */
    private void checkSelfPermissionAndStartDocumentDetection() {
        // Without the permissions, detection is deferred until onRequestPermissionsResult reports
        // the user's answer.
        if (hasPermissions()) documentDetection();
        else requestDunaPermission();
    }



    private void documentDetection() {
        // The flag is set before launching. onActivityResult and a finishing onDestroy clear it.
        // Each detection start also resets the path of an earlier capture.
        isCameraAlreadyRunning = true;
        mCurrentPicturePath = "";
        // Missing extras default to "high" quality, no auto adjustment and greyscale on.
        String imageQuality = Objects.requireNonNull(getIntent().getExtras()).getString("IMAGE_QUALITY", "high");
        boolean autoAdjust = Objects.requireNonNull(getIntent().getExtras()).getBoolean("AUTO_ADJUST", false);
        mAutoAdjust = autoAdjust;
        boolean greyScale = Objects.requireNonNull(getIntent().getExtras().getBoolean("GREY_SCALE", true));
        Intent intent = new Intent(this, DetectorActivityApi.class);
        intent.putExtra("IMAGE_QUALITY", imageQuality);
        // The caller's AUTO_ADJUST extra is forwarded under the detector's key ADJUST_AUTO, while
        // blur and glare checks are always requested.
        intent.putExtra("ADJUST_AUTO", autoAdjust);
        intent.putExtra("CHECK_BLUR", true);
        intent.putExtra("CHECK_GLARE", true);
        intent.putExtra("GREY_SCALE", greyScale);
        intent.putExtra("LICENSE_KEY", LICENSE_KEY);
        startActivityForResult(intent, DETECT_DOCUMENT_REQUEST_CODE);
    }

    /**
     * Check if the permissions needed for the capture have been granted.
     *
     * @return True if permission is granted, else returns false.
     */
    private boolean hasPermissions() {
        // Up to API 32, camera and read storage are always required, and write storage only up to
        // API 28. For example, on API 30 with camera and read granted, the result is true whatever
        // the write state. From API 33 only camera counts.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (checkSelfPermission(PERMISSIONS_UNDER_API_33[0]) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(PERMISSIONS_UNDER_API_33[2]) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    return checkSelfPermission(PERMISSIONS_UNDER_API_33[1]) == PackageManager.PERMISSION_GRANTED;
                } else {
                    return true;
                }
            } else return false;
        } else {
            if (checkSelfPermission(PERMISSIONS_ABOVE_API_33[0]) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }



    /**
     * Request the permissions needed for the running API level.
     */
    private void requestDunaPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            requestPermissions(PERMISSIONS_UNDER_API_33, PERMISSIONS_CODE);
        } else {
            requestPermissions(PERMISSIONS_ABOVE_API_33, PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_CODE) {
            boolean isPermissionDenied = false;
            // Any single denial cancels the whole flow. An empty grantResults array leaves the
            // flag false, so detection starts anyway.
            for (int grantResult : grantResults) {
                isPermissionDenied |= grantResult == PackageManager.PERMISSION_DENIED;
            }
            if (isPermissionDenied) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                documentDetection();
            }
        }
    }

    /**
     * @return True if permission should be requested, else returns false.
     */
    private boolean shouldRequestPermissions() {
        // True if the system would show a rationale for any of the permissions requested on this
        // API level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            return shouldShowRequestPermissionRationale(PERMISSIONS_UNDER_API_33[0])
                    || shouldShowRequestPermissionRationale(PERMISSIONS_UNDER_API_33[1])
                    || shouldShowRequestPermissionRationale(PERMISSIONS_UNDER_API_33[2]);

        } else {
            return shouldShowRequestPermissionRationale(PERMISSIONS_ABOVE_API_33[0]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every returning child so that a later startCapture can launch detection
        // again.
        isCameraAlreadyRunning = false;

        if (requestCode == DETECT_DOCUMENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                mResolutionDetected = data.getStringExtra("IMAGE_RESOLUTION_DETECTED");
                String imagePathAdjusted;

                String imagePathNotAdjusted;

                // Both paths are read, but only one is kept: the unadjusted path when the image
                // goes to manual adjustment, and the auto-adjusted path otherwise.
                imagePathNotAdjusted = Objects.requireNonNull(data.getExtras()).getString("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING");
                imagePathAdjusted = Objects.requireNonNull(data.getExtras()).getString("IMAGE_OUTPUT_FILE_AUTO_ADJUST");
                mCurrentPicturePath = imagePathNotAdjusted;

                mCurrentDetectedRegion = data.getExtras().getIntArray("DETECTED_REGION_EXTRA_PARCELABLE");

                // Without auto adjustment, the user corrects the perspective by hand, and that
                // screen's result returns under ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL.
                if (!mAutoAdjust) {
                    adjustPerspective();
                } else {

                    mCurrentPicturePath = imagePathAdjusted;

                    if (mOcrStatus) {
                        OCRTextRecognize();
                    } else {
                        returnToLastActivity();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Files from the current path are deleted before the static fields are reset, so
                // the host receives empty strings rather than paths to deleted files. Results that
                // are neither OK-with-data nor CANCELED fall through without finishing.
                purgeFiles(mCurrentPicturePath);

                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                // The child may report its own image path, whose files are deleted as well.
                if (data != null) {
                    String imagePath = data.getStringExtra("RESULT_IMAGE_PATH");
                    purgeFiles(imagePath);
                }

                returnToLastActivity();
            }
        } else if (requestCode == ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL) {
            if (resultCode == RESULT_OK && data != null) {
                // The adjusted image replaces the detector's path, so later steps and the host see
                // only the adjusted file.
                mCurrentPicturePath = Objects.requireNonNull(data.getExtras()).getString("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING");
                wasLastImageAdjusted = true;

                Log.d("DunaCapture-file", new File(mCurrentPicturePath).getName());

                if (mOcrStatus) {
                    OCRTextRecognize();
                } else {
                    returnToLastActivity();
                }
            } else if (resultCode == RESULT_CANCELED) {
                purgeFiles(mCurrentPicturePath);

                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                if (data != null) {
                    String imagePath = data.getStringExtra("RESULT_IMAGE_PATH");

                    purgeFiles(imagePath);
                }

                returnToLastActivity();
            }
        }else if (requestCode == OCR_DOCUMENT_DETECT_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String documentInformationDetected = data.getStringExtra("DOCUMENT_INFORMATION_DETECTED");
                // Extraction starts only when the OCR result carries
                // DOCUMENT_INFORMATION_DETECTED; otherwise the image goes back to the host.
                if (data.hasExtra("DOCUMENT_INFORMATION_DETECTED")) {
                    Intent intent = new Intent(this, ExtractorActivityApi.class);
                    intent.putExtra("DOCUMENT_TYPE", mDocumentType);
                    intent.putExtra("DOCUMENT_INFORMATION_DETECTED", documentInformationDetected);
                    startActivityForResult(intent, EXTRACTOR_OCR_REQUEST_CODE);
                } else {
                    returnToLastActivity();
                }
            } else if (resultCode == RESULT_CANCELED) {
                purgeFiles(mCurrentPicturePath);

                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                if (data != null) {
                    String imagePath = data.getStringExtra("RESULT_IMAGE_PATH");

                    purgeFiles(imagePath);
                }

                returnToLastActivity();
            }
        }else if (requestCode == EXTRACTOR_OCR_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {

                // getStringExtra gives null when the extra is absent; the check below turns that
                // into an empty string for the host.
                mExtractorResult = data.getStringExtra("EXTRACTOR_DATA_RESULT");

                Log.e("EXTRACTOR_RESULT", "" + mExtractorResult);

                // Without the result extra the host gets the image with an empty extractor result.
                if (!data.hasExtra("EXTRACTOR_DATA_RESULT")) {
                    mExtractorResult = "";
                }
                returnToLastActivity();

            } else if (resultCode == RESULT_CANCELED) {
                purgeFiles(mCurrentPicturePath);

                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                if (data != null) {
                    String imagePath = data.getStringExtra("RESULT_IMAGE_PATH");

                    purgeFiles(imagePath);
                }

                returnToLastActivity();
            }
        }
    }

    public void purgeFiles(String source) {
        // For "/d/adjusted_image.jpg" this gives "/d/input_image.jpg" and "/d/output_image.jpg".
        // If source lacks that name, all three paths equal source, and only the first delete can
        // succeed. source must be non-null, because replace runs outside any try.
        String originFile = source.replace("adjusted_image.jpg", "input_image.jpg");
        String outputFile = source.replace("adjusted_image.jpg", "output_image.jpg");

        boolean deleteOrig = false;
        boolean deleteCropped = false;
        boolean deleteOutput = false;

        // Each deletion has its own try, so a failure on one file still lets the other two be
        // attempted.
        try {
            File orig = new File(originFile);
            if (orig.exists()) deleteOrig = orig.delete();
        } catch (Exception e) {
        }

        try {
            File crop = new File(source);
            if (crop.exists()) deleteCropped = crop.delete();
        } catch (Exception e) {
        }

        try {
            File output = new File(outputFile);
            if (output.exists()) deleteOutput = output.delete();
        } catch (Exception e) {
        }

        Log.i("deleteOrig", deleteOrig + "");
        Log.i("deleteOutput", deleteOutput + "");
        Log.i("deleteCropped", deleteCropped + "");
    }

    /**
     * Navigate to adjust perspective screen.
     */
    private void adjustPerspective() {
        // With a null path no screen is started, and this activity stays open.
        if (mCurrentPicturePath != null) {
            Intent intent = new Intent(this, PerspectiveAdjustmentActivityApi.class);
            intent.putExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING", mCurrentPicturePath);
            intent.putExtra("DETECTED_REGION_EXTRA_PARCELABLE", mCurrentDetectedRegion);
            intent.putExtra("IMAGE_LIMIT_SIZE", getImageLimitSize());

            startActivityForResult(intent, ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL);
        }
    }

    /**
     * Retrieves the limit size for the image to be saved.
     */
    private double getImageLimitSize() {
        // -1.0 is passed on when the caller gave no limit.
        return getIntent().getExtras().getDouble("IMAGE_LIMIT_SIZE", -1.0);
    }

    /**
     * Navigate to the TextRecognitionActivityApi.
     */
    private void OCRTextRecognize() {
        Intent intent = new Intent(this, TextRecognitionActivityApi.class);
        intent.putExtra("IMAGE_INPUT_PATH", mCurrentPicturePath);
        intent.putExtra("IMAGE_RESOLUTION_DETECTED", mResolutionDetected);
        startActivityForResult(intent, OCR_DOCUMENT_DETECT_CODE);
    }

    /**
     * Return the path of the captured image to the host application.
     */
    private void returnToLastActivity() {
        // The result is always RESULT_OK, even after a cancellation; the host recognizes a
        // cancelled flow by an empty RESULT_IMAGE_PATH.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("RESULT_IMAGE_PATH", mCurrentPicturePath);
        returnIntent.putExtra("RESULT_EXTRACTOR", mExtractorResult);
        returnIntent.putExtra("RESULT_RESOLUTION", mResolutionDetected);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only a real finish clears the flag. When the system recreates the activity, the static
        // stays true, and the new instance's startCapture does not open a second detector over the
        // one still running.
        if (isFinishing()) isCameraAlreadyRunning = false;
        super.onDestroy();
    }
}
