/*
 * Exposes a Capacitor plugin whose JavaScript methods store a license serial, report version
 * labels and run a document capture that returns the image as Base64 text. `key` saves the serial
 * in a static field that `startCapture` later checks, so it must be called before `startCapture`,
 * or that call is rejected with code "2". `startCapture` saves the call and launches
 * `DunaCaptureActivity` with options read from the call. Capacitor then passes the activity result
 * to `dunaCaptureResult`, which reads and encodes the image, deletes the capture files and settles
 * the call. Rejections carry numeric codes as strings: "0" for navigation, "1" for camera
 * permission and "2" for the license.
 */
package com.brivovio.sdk.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.dw.dunacapture.LicenseManagerApi;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;

@CapacitorPlugin(
    name = "DunaCapturePluginJS",
    permissions = {
        @Permission(alias = "camera", strings = {android.Manifest.permission.CAMERA}),
        @Permission(alias = "storage", strings = {android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}),
        @Permission(alias = "internet", strings = {Manifest.permission.INTERNET})
    }
)
public class DunaCapturePluginJS extends Plugin {
    private final String TAG = "DunaCapturePlugin";
    private DunaCaptureHelper dunaCaptureHelper = new DunaCaptureHelper();
    // Static, so a serial set through `key` is seen by every instance of this plugin; while it is
    // empty, `checkLicense` returns false.
    private static String lICENSE_SERIAL = "";
    // These codes are sent to JavaScript as the string form of the number in each rejection.
    private static int cNoCameraPermission = 1;
    private static int cLicenseDenied = 2;
    private static int cNavigation = 0;
    private Version version = new Version();
    protected static final int REQUEST_FLASHLIGHT = 111111;
    protected static final int REQUEST_CAPTURE = 999999;
    protected static final int REQUEST_IMAGE_CAPTURE = 12345;
    protected static final int READ_EXTERNAL = 222222;
    protected static final int WRITE_EXTERNAL = 222000;
    protected static final int REQUEST_CAMERA = 111000;
    protected static final int DUNA_CAPTURE_REQUEST_CODE = 1000;
    protected static final int ACT_RECOGNITION = 555555;
    private static final int MY_PERMISSIONS_REQUEST_CODE = 777;

    // Resolves with whatever the helper returns for the "value" argument, under the same key.
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", dunaCaptureHelper.echo(value));
        call.resolve(ret);
    }

    // A missing or empty key keeps the serial stored earlier, and the call resolves either way;
    // the serial is only validated when `startCapture` runs.
    @PluginMethod
    public void key(PluginCall call) {
        String value = call.getString("key");

        if (value != null && !value.isEmpty()) {
            lICENSE_SERIAL = value;
        }

        call.resolve();
    }

    @PluginMethod
    public void sdkVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", this.version.getSdkVersion());
        call.resolve(ret);
    }

    // The serial is decoded again on every call, and only a result of 0 from `setupLicense` counts
    // as valid; an empty serial returns false without calling it.
    public boolean checkLicense() {
        boolean resultado = false;
        if (lICENSE_SERIAL != null && !lICENSE_SERIAL.isEmpty()) {
            int license =  LicenseManagerApi.setupLicense(lICENSE_SERIAL);
            if (license == 0) {
                resultado = true;
            }else{
                resultado = false;
            }
        }
        return resultado;
    }

    @PluginMethod
    public void pluginVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", this.version.getPluginVersion());
        call.resolve(ret);
    }

    @PluginMethod
    public void startCapture(PluginCall call){
        Log.d("DunaCapture-version", "DunaCapture version: " + version.getPluginVersion());
        Log.d("DunaCapture-version", "DunaCapture SDK version: " + version.getSdkVersion());

        // For example, if `key` was never called the serial is empty, so this rejects with "2"
        // before any activity starts.
        if (this.checkLicense() == false) {
            call.reject("Error", "" + cLicenseDenied);
            return;
        }

        // Saving the call lets Capacitor keep it until the activity result is delivered to
        // `dunaCaptureResult`.
        saveCall(call);
        CallDunaCaptureActivity(call);
    }

    // Rejects with "1" when the camera alias is not granted; if only storage or internet is
    // missing, it just logs a warning.
    @PermissionCallback
    private void cameraPermsCallback(PluginCall call) {
        if(call == null){
            Log.i(TAG,"Nenhuma chamada foi feita para as permissões");
            return;
        }

        boolean permGranted = getPermissionState("camera") == PermissionState.GRANTED;

        if (!permGranted) {
            call.reject("Error", "" + cNoCameraPermission);
            return; // No permission
        }

        if(!hasAllPermissions()){
            Log.w(TAG, "Não possui todas as permissoes.");
        }
    }

    // True only when all three aliases declared in the annotation are granted.
    private boolean hasAllPermissions() {
        if (getPermissionState("camera") != PermissionState.GRANTED || getPermissionState("storage") != PermissionState.GRANTED ||
                getPermissionState("internet") != PermissionState.GRANTED)  {
            return false;
        }
        return true;
    }

    // Defaults when an option is absent: adjustAuto false, captureInGray true and imageLimitSizeMb
    // -1.0.
    void CallDunaCaptureActivity(PluginCall call){

        boolean adjustAuto = call.getBoolean("adjustAuto", false);
        final boolean captureInGray = call.getBoolean("captureInGray", true);
        double imageMaxFileSizeMb = call.getDouble("imageLimitSizeMb",-1.0);

        Log.d("file-size","Size: " + imageMaxFileSizeMb);


        // The default of 1 gives "high". Traced: 0 → medium, 50 → medium, 1 → high, 100 → high.
        int imageQualityValue = call.getInt("imageQuality", 1);
        String imageQuality = "medium";
        // 0 and 50 keep medium quality; any other value selects high
        if(imageQualityValue != 0 && imageQualityValue != 50 ){
            imageQuality = "high";
        }

        AppCompatActivity act = this.getActivity();

        // With no activity attached, nothing is launched here.
        if( act != null){
            Intent intent = new Intent(act, DunaCaptureActivity.class);
            intent.putExtra("IMAGE_QUALITY", imageQuality);
            intent.putExtra("AUTO_ADJUST", adjustAuto);
            intent.putExtra("lICENSE_SERIAL", lICENSE_SERIAL);
            intent.putExtra("GREY_SCALE", captureInGray);
            intent.putExtra("IMAGE_LIMIT_SIZE", imageMaxFileSizeMb);

            // The string names the `@ActivityCallback` method that Capacitor calls with this call
            // and the result.
            startActivityForResult(call, intent, "dunaCaptureResult");
        }
    }

    @ActivityCallback
    private void dunaCaptureResult(PluginCall call, ActivityResult result ) {
        if (call == null) return;

        Intent data = result.getData();
        int resultCode = result.getResultCode();

        JSObject finalResult;

        // A path is read whole and returned Base64 encoded under "value". The flag is
        // Base64.DEFAULT, so the string contains line breaks.
        if(resultCode == Activity.RESULT_OK && data != null){

            try {
                String imagePath = data.getStringExtra("RESULT_IMAGE_PATH");
                String encodedImage = "";

                // A successful result with no image path rejects with the navigation code "0".
                if(imagePath == null || imagePath.isEmpty() ){
                    call.reject("Error: ", "" + cNavigation);
                    return;
                }else {
                    finalResult = new JSObject();
                    File imageFile = new File(imagePath);
                    // The buffer is sized from the file length cast to int and filled by a single
                    // read call.
                    byte[] imageBytes = new byte[(int) imageFile.length()];
                    try (FileInputStream fis = new FileInputStream(imageFile)) {
                        if (fis.read(imageBytes) != -1) {
                            encodedImage = new String(Base64.encode(imageBytes, Base64.DEFAULT));
                        }
                    }
                    finalResult.put("value", encodedImage);
                }
                // Capture files are purged once the bytes are encoded, before the call resolves.
                dunaCaptureHelper.purgeFiles(imagePath);
                call.success(finalResult);

            } catch ( Exception e) {
                // Any failure while reading or encoding rejects, with the result code in the
                // message.
                call.reject("resultCode: " + resultCode, e);
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED){
            // A cancel that carries data is treated as navigation ("0") after purging the returned
            // path; a cancel with no data is reported as no camera permission ("1").
            if(data != null){
                String imagePath = data.getStringExtra("RESULT_IMAGE_PATH");
                dunaCaptureHelper.purgeFiles(imagePath);
                call.reject("Error", "" + cNavigation);
            }else{
                call.reject("Error", "" + cNoCameraPermission);
            }
        }
    }
}
