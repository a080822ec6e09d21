package com.dw.dunacapture;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.File;
import java.io.FileInputStream;

/**
 * The request code listed here tells Capacitor to route permission and activity results for 1000
 * to this plugin's handlers, so it must stay equal to DUNA_CAPTURE_REQUEST_CODE.
 */
@NativePlugin(
        permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.CAMERA        // specify camera permissions
        },
        requestCodes = {DunaCapture.DUNA_CAPTURE_REQUEST_CODE} // specify startCapture specific requestCode

)

public class DunaCapture extends Plugin {

    // a custom requestCode for DunaCapture Capture Activity
    protected static final int DUNA_CAPTURE_REQUEST_CODE = 1000;
    // a custom requestCode for permission requests
    private static final int MY_PERMISSIONS_REQUEST_CODE = 777;

    protected static final int REQUEST_IMAGE_CAPTURE = 12345;
    protected static final int REQUEST_CAPTURE = 999999;
    protected static final int ACT_RECOGNITION = 555555;
    protected static final int READ_EXTERNAL  = 222222;
    protected static final int WRITE_EXTERNAL  = 222000;
    protected static final int REQUEST_CAMERA  = 111000;
    protected static final int REQUEST_FLASHLIGHT  = 111111;


    //***ERROR CODES***
    private static int cNoCameraPermission = 1;
    private static int cLicenseDenied = 2;
    private static int cNavigation = 0;
    //****************

    private static String lICENSE_SERIAL = "";

    // Returns true only for a non-null, non-empty serial stored by key() that
    // LicenseManagerApi.setupLicense accepts with 0. Any other return code counts as denied.
    public boolean checkLicense() {

        if (lICENSE_SERIAL != null)
            if (!lICENSE_SERIAL.isEmpty()) {
                if (LicenseManagerApi.setupLicense(lICENSE_SERIAL) == 0) {
                    return true;
                }
            }

        return false;
    }

    // These are the same four permissions as the annotation. hasRequiredPermissions checks the
    // annotation's list, while this array is what gets requested, so the two should be kept in
    // step.
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA};

    private static final Logger LOGGER = new Logger();

    @Override
    public void load() {
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }

    @PluginMethod
    public void key(PluginCall call) {

        String key = call.getString("key");

        // Null or empty keys keep the previous serial. The field is static, so a stored serial
        // stays set for every plugin instance for the life of the process.
        if (key != null) {
            if (!key.isEmpty()) {
                lICENSE_SERIAL = key;
            }
        }

        call.success();
    }

    @PluginMethod
    public void pluginVersion(PluginCall call) {

        JSObject ret = new JSObject();
        ret.put("value", "duna-capture-plugin_0_0_40");
        call.success(ret);
    }

    @PluginMethod
    public void sdkVersion(PluginCall call) {

        JSObject ret = new JSObject();
        ret.put("value", "duna-capture-sdk-2_6_6");
        call.success(ret);
    }


    @PluginMethod
    public void startCapture(final PluginCall call) {

        if (!checkLicense()) {
            // Error codes travel as strings, here "2", so the JavaScript side has to compare them
            // as text.
            call.reject("Error", "" + cLicenseDenied);
            return;
        }


        // if you call saveCall(call), you need to call success or reject later
        // or process can get stuck because a reject nor resolve was sent.

        // save the call object, because we want to return later
        saveCall(call);
        // since we need to take picture, dispatch an activity later
        if (!hasRequiredPermissions()) {
            // The call was saved just before this, so the permission result handler can reach it
            // through getSavedCall.
            pluginRequestPermissions(PERMISSIONS, DUNA_CAPTURE_REQUEST_CODE);
        } else {
            // if have permission, dispatch an activity to take picture
            CallDunaCaptureActivity(call);
        }

    }

    //This method covers permission request result
    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("Test", "handling request perms result");


        PluginCall savedCall = getSavedCall();

        if (savedCall == null) {
            Log.d("Test", "No stored plugin call for permissions request result");
            return;
        }

        // A single denied entry rejects with code "1". Otherwise, an empty grantResults array
        // included, the capture activity is started below.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                Log.d("Test", "User denied permission");
                savedCall.reject("Error", "" + cNoCameraPermission);
                return;
            }
        }

        if (requestCode == DUNA_CAPTURE_REQUEST_CODE) {
            Log.d("Permission", "Possui todas as permissoes");
            CallDunaCaptureActivity(savedCall);
        }


    }

    //intent to call CaptureActivity
    void CallDunaCaptureActivity(PluginCall call) {

        //*************************************
        //***********image quality**************

        boolean adjustAuto = call.getBoolean("adjustAuto", false);

        String imgQuality = "high";

        // Without "imageQuality" the quality is "high" and without "adjustAuto" auto adjust is off.
        // Only 1 or 100 give "high"; any other value, e.g. 50, gives "medium".
        int imageQualityValue = call.getInt("imageQuality", 1);
        if ((imageQualityValue == 1) || (imageQualityValue == 100)) imgQuality = "high";
        else imgQuality = "medium";


        AppCompatActivity act = getActivity();

        // create a new intent
        if (act != null) {
            Intent intent = new Intent(act, DunaCaptureActivity.class);
            intent.putExtra("IMAGE_QUALITY", imgQuality);
            intent.putExtra("AUTO_ADJUST", adjustAuto);
            // This extra name must match the one read in DunaCaptureActivity.onCreate.
            intent.putExtra("lICENSE_SERIAL", lICENSE_SERIAL);
            // start activity
            startActivityForResult(call, intent, DUNA_CAPTURE_REQUEST_CODE);
        }

    }



    //deletes the captured image together with its input and output images
    public void purgeFiles(String photoPath){

        // Sibling paths are derived from the file name, e.g. ".../adjusted_image.jpg" gives
        // ".../input_image.jpg" and ".../output_image.jpg". If the name is absent, all three paths
        // are equal. photoPath must not be null, since replace runs outside the try blocks.
        String inputImagePath = photoPath.replace("adjusted_image.jpg", "input_image.jpg");
        String outputImagePath = photoPath.replace("adjusted_image.jpg", "output_image.jpg");

        boolean deleteOrig = false;
        boolean deleteCropped = false;
        boolean deleteOutput = false;

        // Each delete has its own try, so a failure on one file does not skip the others. The
        // outcome is only logged.
        try {
            File origImg = new File(inputImagePath);
            if(origImg.exists()) {
                deleteOrig = origImg.delete();
            }
        } catch (Exception e) {}
        try {
            File cropImg = new File(photoPath);
            if(cropImg.exists()) {
                deleteCropped = cropImg.delete();
            }
        } catch (Exception e) {}
        try {
            File outImg = new File(outputImagePath);
            if(outImg.exists()) {
                deleteOutput = outImg.delete();
            }
        } catch (Exception e) {}

        Log.i("deleteOrig", deleteOrig + "");
        Log.i("deleteOutput", deleteOutput + "");
        Log.i("deleteCropped", deleteCropped + "");


    }



    /*
     * When activity returned, either user confirm or deny the photo after check
     * DunaCaptureActivity will return resultCode
     * if user confirm, resultCode will be Activity.RESULT_OK
     * otherwise, resultCode will be Activity.RESULT_CANCELED
     * */
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        PluginCall savedCall = getSavedCall();

        if (savedCall == null) {
            return;
        }

        if (requestCode == DUNA_CAPTURE_REQUEST_CODE) {  //DunaCaptureActivity requestCode

            String originalStringBase64 = "";
            String photoPath = "";
            JSObject toJSON = null;

            if ((resultCode == AppCompatActivity.RESULT_OK) && (data != null)) {
                // get image path from intent
                try {
                    photoPath = data.getStringExtra("RESULT_IMAGE_PATH");

                    // The activity reports a cancel as RESULT_OK with an empty path, which ends up
                    // here as code "0".
                    if ((photoPath == null) || (photoPath.isEmpty())) {
                        savedCall.reject("Error: ", "" + cNavigation);
                        return;
                    }

                    toJSON = new JSObject();
                    File originalImage = new File(photoPath);
                    originalStringBase64 = "";

                    // The buffer is sized from the file length, cast to int, and filled by a
                    // single read call.
                    byte[] originalByte = new byte[(int) originalImage.length()];
                    // An empty file makes read return -1, so the value stays "".
                    try (FileInputStream fis = new FileInputStream(originalImage)) {
                        if (fis.read(originalByte) != -1) {
                            // String representing the image in Base64 encoding
                            originalStringBase64 = new String(Base64.encode(originalByte, Base64.DEFAULT));

                        }
                    }
                    toJSON.put("value", originalStringBase64);

                    //delete photo files from the device
                    purgeFiles(photoPath);

                    savedCall.success(toJSON);

                } catch (Exception e) {
                    // If exception was thrown while returning
                    savedCall.reject("resultCode: " + resultCode, e);
                }
            } else if ((resultCode == AppCompatActivity.RESULT_CANCELED) && data != null) {
                photoPath = data.getStringExtra("RESULT_IMAGE_PATH");
                purgeFiles(photoPath);
                savedCall.reject("Error: ", "" + cNavigation);

            }

        }

    }

}
