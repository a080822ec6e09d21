/*
 * Runs document capture as a chain of child activities: detection, then either manual perspective
 * adjustment or the auto-adjusted image, then optional text recognition and extraction, and
 * finally hands back a result intent. Each step is started with startActivityForResult under its
 * own request code, and onActivityResult dispatches on that code to choose the next step. Progress
 * between steps lives in static fields, so values outlast a single instance. When a step is
 * canceled, its files are purged and the path, extractor result and resolution are cleared before
 * returning.
 */
package com.dw.dunacapture;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.Logger;

import java.io.File;
import java.util.Objects;

public class DunaCaptureActivity extends AppCompatActivity {

    private static final Logger LOGGER = new Logger();
    /**
     * Overwritten in onCreate from the "lICENSE_SERIAL" extra that the plugin puts on its launch
     * intent.
     */
    private static String LICENSE_KEY = "";

    private static final int MY_PERMISSIONS_REQUEST_CODE = 777;

    /**
     * Requested once in onCreate under MY_PERMISSIONS_REQUEST_CODE.
     */
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET};

    /**
     * These fields are static, so their values survive between captures. Each detection start
     * resets the path, and the cancel branches reset all three to "".
     */
    private static String mCurrentPicturePath = "";
    private static String mResolutionDetected = "";
    private static String mExtractorResult = "";

    /**
     * Sent to the extractor as "DOCUMENT_TYPE".
     */
    private static String mDocumentType = "cnh";
    /**
     * Copied from the "AUTO_ADJUST" extra in documentDetection; when true the detector's
     * auto-adjusted image is used and the manual perspective step is skipped.
     */
    private static boolean mAutoAdjust = false;
    /**
     * When true, text recognition and extraction run after the image is settled; when false the
     * image goes straight back to the caller.
     */
    private static boolean mOcrStatus = false;

    /**
     * Region returned by the detector, forwarded unchanged to the manual perspective step.
     */
    public int[] mCurrentDetectedRegion = null;
    public boolean wasLastImageAdjusted = false;

    private static String BLUR_MESSAGE = "Baixa qualidade!";
    private static String INVALID_LICENSE = "A Licença do SDK está expirada!";

    /**
     * These request codes are how onActivityResult tells which child activity has finished.
     */
    private static final int DETECT_DOCUMENT_REQUEST_CODE = 1001;
    private static final int ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL = 1003;
    private static final int OCR_DOCUMENT_DETECT_CODE = 1002;
    private static final int EXTRACTOR_OCR_REQUEST_CODE = 1004;


    Toast mCaptureToast = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws if the activity is started without any extras.
        LICENSE_KEY = Objects.requireNonNull(getIntent().getExtras()).getString("lICENSE_SERIAL");

        int licenseStatus = LicenseManagerApi.setupLicense(LICENSE_KEY);

        // A status of 1 only shows a toast; creation still goes on to the permission request and
        // detection.
        if (licenseStatus == 1) {
            mCaptureToast = Toast.makeText(getApplicationContext(), INVALID_LICENSE, Toast.LENGTH_LONG);
            mCaptureToast.show();
        }

        // The permission request is asynchronous, so detection is launched right away without
        // waiting for the user's answer.
        requestCapturePermissions(PERMISSIONS); // request permissions for API 23+

        documentDetection();
    }

    private void documentDetection() {

        String imgQuality = Objects.requireNonNull(getIntent().getExtras()).getString("IMAGE_QUALITY", "high");
        boolean autoAdjust = Objects.requireNonNull(getIntent().getExtras()).getBoolean("AUTO_ADJUST", false);
        mAutoAdjust = autoAdjust;
        // Cleared so a path left in the static field by an earlier capture is not returned if this
        // detection is canceled.
        mCurrentPicturePath = "";
        Intent intent = new Intent(this, DetectorActivityApi.class);

        intent.putExtra("IMAGE_QUALITY", imgQuality);
        // The flag read as "AUTO_ADJUST" is passed on under the key "ADJUST_AUTO".
        intent.putExtra("ADJUST_AUTO", autoAdjust);
        intent.putExtra("BLUR_MESSAGE", BLUR_MESSAGE);
        intent.putExtra("CHECK_BLUR", false);
        intent.putExtra("CHECK_GLARE", false);
        intent.putExtra("START_MESSAGE", "Centralize o documento.");
        intent.putExtra("DETECTED_MESSAGE", "Identificando documento...");
        intent.putExtra("NOT_DETECTED_MESSAGE", "Contraste insuficiente, coloque o documento em outro local e/ou verifique a iluminação.");
        intent.putExtra("ON_CAPTURE_MESSAGE", "Segure firme, capturando documento...");

        startActivityForResult(intent, DETECT_DOCUMENT_REQUEST_CODE);

    }

    /**
     * Triggered when an embedded activity is terminated
     *
     * @param requestCode code that identifies the callee activity
     * @param resultCode  code that identifies the process result
     * @param data        object containing the result from callee activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DETECT_DOCUMENT_REQUEST_CODE) {
            // handle DetectorActivityApi results if documents were detected and cropped
            if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                mResolutionDetected = data.getStringExtra("IMAGE_RESOLUTION_DETECTED");
                String photoPath = Objects.requireNonNull(data.getExtras()).getString("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING");
                String autoAdjustPath = Objects.requireNonNull(data.getExtras()).getString("IMAGE_OUTPUT_FILE_AUTO_ADJUST");
                // Starts as the cropped output; replaced by the auto-adjust path below when auto
                // adjustment is on.
                mCurrentPicturePath = photoPath;

                mCurrentDetectedRegion = data.getExtras().getIntArray("DETECTED_REGION_EXTRA_PARCELABLE");
                // Manual mode sends the image to perspective adjustment; auto mode goes straight
                // to OCR or back to the caller.
                if (!mAutoAdjust) {
                    adjustPerspective();
                } else {
                    mCurrentPicturePath = autoAdjustPath;
                    if (mOcrStatus) OCRTextRecognize();
                    else returnToLastActivity();
                }

            } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                //clear all files
                purgeFiles(mCurrentPicturePath);
                // All three static results are reset so the returned intent carries empty strings.
                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                // The canceled child may report its own image path, which is purged as well.
                if (data != null) {
                    purgeFiles(data.getStringExtra("RESULT_IMAGE_PATH"));
                }
                returnToLastActivity();
            }

        } else if (requestCode == ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL) {
            // handle adjust picture perspective manually
            if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                // The manually adjusted file replaces the detector's path as the image to return.
                mCurrentPicturePath = Objects.requireNonNull(data.getExtras()).getString("IMAGE_OUTPUT_FILE_PATH_EXTRA_STRING");
                wasLastImageAdjusted = true;

                if (mOcrStatus) OCRTextRecognize();
                else returnToLastActivity();

            } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {

                //clear all files
                purgeFiles(mCurrentPicturePath);
                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                if (data != null) {
                    purgeFiles(data.getStringExtra("RESULT_IMAGE_PATH"));
                }

                returnToLastActivity();
            }
        } else if (requestCode == OCR_DOCUMENT_DETECT_CODE) {
            // handle text recognition results and pass them to the extractor
            if(resultCode == AppCompatActivity.RESULT_OK && data != null){
                // The value is read before hasExtra. Without the extra, no extractor is started
                // and the image goes back to the plugin.
                String documentInformationDetected = data.getStringExtra("DOCUMENT_INFORMATION_DETECTED");
                if (data.hasExtra("DOCUMENT_INFORMATION_DETECTED")) {
                    Intent intent = new Intent(this, ExtractorActivityApi.class);
                    intent.putExtra("DOCUMENT_TYPE", mDocumentType);
                    intent.putExtra("DOCUMENT_INFORMATION_DETECTED", documentInformationDetected);
                    startActivityForResult(intent, EXTRACTOR_OCR_REQUEST_CODE);
                } else {
                    returnToLastActivity();
                }

            } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                //clear all files
                purgeFiles(mCurrentPicturePath);
                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                if (data != null) {
                    purgeFiles(data.getStringExtra("RESULT_IMAGE_PATH"));
                }

                returnToLastActivity();
            }
        } else if (requestCode == EXTRACTOR_OCR_REQUEST_CODE) {

            if(resultCode == AppCompatActivity.RESULT_OK && data != null){
                mExtractorResult = data.getStringExtra("EXTRACTOR_DATA_RESULT");
                // Logs the raw value, which is null when the extra is absent, before it is reset
                // below.
                Log.e("EXTRACTOR_RESULT", "" + mExtractorResult);

                // Without the result extra the image goes back with an empty extractor result.
                if (!data.hasExtra("EXTRACTOR_DATA_RESULT")) {
                    mExtractorResult = "";
                }
                returnToLastActivity();

            } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                //clear all files
                purgeFiles(mCurrentPicturePath);
                mCurrentPicturePath = "";
                mExtractorResult = "";
                mResolutionDetected = "";

                if (data != null) {
                    purgeFiles(data.getStringExtra("RESULT_IMAGE_PATH"));
                }
                returnToLastActivity();
            }
        }

    }

    /**
     * Deletes the image at photoPath plus its siblings named by swapping "adjusted_image.jpg" for
     * "input_image.jpg" and "output_image.jpg". After a cancel the path may be "", for which no
     * file exists and nothing is deleted. A null path throws at replace, outside the try blocks.
     */
    public void purgeFiles(String photoPath) {

        String inputImagePath = photoPath.replace("adjusted_image.jpg", "input_image.jpg");
        String outputImagePath = photoPath.replace("adjusted_image.jpg", "output_image.jpg");
        boolean deleteOrig = false;
        boolean deleteCropped = false;
        boolean deleteOutput = false;

        // Each deletion has its own try block so a failure on one file does not stop the other
        // two.
        try {
            File origImg = new File(inputImagePath);
            if (origImg.exists()) {
                deleteOrig = origImg.delete();
            }
        } catch (Exception e) {
        }
        try {
            File cropImg = new File(photoPath);
            if (cropImg.exists()) {
                deleteCropped = cropImg.delete();
            }
        } catch (Exception e) {
        }
        try {
            File outImg = new File(outputImagePath);
            if (outImg.exists()) {
                deleteOutput = outImg.delete();
            }
        } catch (Exception e) {
        }

        // The flags are only logged; callers get no indication of what was deleted.
        Log.i("deleteOrig", deleteOrig + "");
        Log.i("deleteOutput", deleteOutput + "");
        Log.i("deleteCropped", deleteCropped + "");

    }

    /**
     * Function  to adjust document perspective
     */
    private void adjustPerspective() {

        // Only null stops the step; an empty path is still sent to the adjustment activity.
        if (mCurrentPicturePath == null) {
            return;
        }

        Intent intent = new Intent(this, PerspectiveAdjustmentActivityApi.class);
        intent.putExtra("IMAGE_INPUT_FILE_PATH_EXTRA_STRING", mCurrentPicturePath);
        intent.putExtra("DETECTED_REGION_EXTRA_PARCELABLE", mCurrentDetectedRegion);

        startActivityForResult(intent, ADJUST_PERSPECTIVE_REQUEST_CODE_MANUAL);
    }


    /**
     * Passes the current image path and the resolution reported by the detector to text
     * recognition.
     */
    private void OCRTextRecognize() {
        Intent textIntent = new Intent(this, TextRecognitionActivityApi.class);
        textIntent.putExtra("IMAGE_INPUT_PATH", mCurrentPicturePath);
        textIntent.putExtra("IMAGE_RESOLUTION_DETECTED", mResolutionDetected);
        startActivityForResult(textIntent, OCR_DOCUMENT_DETECT_CODE);
    }

    /**
     * Always sets RESULT_OK, even after a cancel. With an empty path, the plugin's
     * handleOnActivityResult rejects with code 0 (cNavigation); with a path it Base64-encodes that
     * file and then purges it.
     */
    private void returnToLastActivity() {
        Intent intent = new Intent();
        intent.putExtra("RESULT_IMAGE_PATH", mCurrentPicturePath);
        intent.putExtra("RESULT_EXTRACTOR", mExtractorResult);
        intent.putExtra("RESULT_RESOLUTION", mResolutionDetected);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void requestCapturePermissions(String[] permissions) {
        // Uses code 777; this activity shows no handler for the permission answer.
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_CODE);
    }

}
