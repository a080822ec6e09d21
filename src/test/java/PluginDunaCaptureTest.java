/*
 * Checks the DunaCapture plug-in as loaded into a Robolectric BridgeActivity: echo, key storage,
 * version strings, the licence check's rejection, and the capture intent with its request code. It
 * also checks the permission answers given on that same code and the activity result that resolves
 * the image as Base64 and deletes the files. startBehindCheck skips the licence check by invoking
 * the private CallDunaCaptureActivity by reflection, and returns the whole IntentForResult so
 * tests can read the request code. capture sends a result back to that started activity.
 * Permissions are answered straight through onRequestPermissionsResult with code 1000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.dw.dunacapture.DunaCapture;
import com.dw.dunacapture.DunaCaptureActivity;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The older-API plug-in as the host calls it: loaded into the Capacitor stand-in's bridge activity. */
@RunWith(RobolectricTestRunner.class)
public class PluginDunaCaptureTest {
    private BridgeActivity host;
    private DunaCapture plugin;

    @Before
    public void load() {
        // Each test builds its own host, so a call saved or an activity started in one test never
        // reaches another.
        host = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        plugin = host.registerPlugin(DunaCapture.class);
    }

    private PluginCall call(String method, String json) throws Exception {
        return host.call("DunaCapture", method, new JSObject(json));
    }

    // What startCapture does after a passed licence check with the permissions granted.
    private IntentForResult startBehindCheck(PluginCall call) throws Exception {
        // Saved before starting, so a later activity result or permission answer is matched back
        // to this call.
        plugin.saveCall(call);
        Method start = DunaCapture.class.getDeclaredMethod("CallDunaCaptureActivity", PluginCall.class);
        start.setAccessible(true);
        start.invoke(plugin, call);
        // The whole record is returned rather than only the intent, so tests can check the request
        // code as well.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    private PluginCall capture(int resultCode, Intent data) throws Exception {
        // imageQuality 1 maps to high, as the quality loop in
        // captureIntentCarriesQualityAdjustAndSerial checks.
        PluginCall call = new PluginCall("startCapture", new JSObject("{\"imageQuality\":1,\"adjustAuto\":true}"));
        shadowOf(host).receiveResult(startBehindCheck(call).intent, resultCode, data);
        return call;
    }

    @Test
    public void echoResolvesTheValue() throws Exception {
        assertEquals("hi", call("echo", "{\"value\":\"hi\"}").getResolveData().getString("value"));
    }

    @Test
    public void keyStoresTheSerialAndEmptyOrMissingKeepsIt() throws Exception {
        assertTrue(call("key", "{\"key\":\"SERIAL-A\"}").isResolved());
        // Empty and missing keys both resolve but keep SERIAL-A, as the intent started below
        // shows.
        assertTrue(call("key", "{\"key\":\"\"}").isResolved());
        assertTrue(call("key", "{}").isResolved());
        Intent started = startBehindCheck(new PluginCall("startCapture",
                new JSObject("{\"imageQuality\":1,\"adjustAuto\":true}"))).intent;
        assertEquals("SERIAL-A", started.getStringExtra("lICENSE_SERIAL"));
    }

    @Test
    public void versionsResolveTheirStrings() throws Exception {
        assertEquals("duna-capture-plugin_0_0_40", call("pluginVersion", "{}").getResolveData().getString("value"));
        assertEquals("duna-capture-sdk-2_6_6", call("sdkVersion", "{}").getResolveData().getString("value"));
    }

    @Test
    public void startCaptureIsRejectedByTheLicenceCheck() throws Exception {
        call("key", "{\"key\":\"ANY-SERIAL\"}");
        // The stored serial fails the licence check: the call is rejected with code 2 and nothing
        // is started.
        PluginCall call = call("startCapture", "{\"imageQuality\":1,\"adjustAuto\":true}");
        assertTrue(call.isRejected());
        assertEquals("2", call.getErrorCode());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void captureIntentCarriesQualityAdjustAndSerial() throws Exception {
        call("key", "{\"key\":\"SERIAL-B\"}");
        IntentForResult started = startBehindCheck(new PluginCall("startCapture",
                new JSObject("{\"imageQuality\":100,\"adjustAuto\":false}")));
        // 1000 is the request code the capture starts with, and the permission tests below answer
        // on the same code.
        assertEquals(1000, started.requestCode);
        assertEquals(DunaCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("high", started.intent.getStringExtra("IMAGE_QUALITY"));
        assertFalse(started.intent.getBooleanExtra("AUTO_ADJUST", true));
        assertEquals("SERIAL-B", started.intent.getStringExtra("lICENSE_SERIAL"));
        // Quality 1 gives high and 50 gives medium, while 100 above also gives high.
        for (int quality : new int[] {1, 50}) {
            Intent intent = startBehindCheck(new PluginCall("startCapture",
                    new JSObject("{\"imageQuality\":" + quality + ",\"adjustAuto\":true}"))).intent;
            assertEquals(quality == 1 ? "high" : "medium", intent.getStringExtra("IMAGE_QUALITY"));
            assertTrue(intent.getBooleanExtra("AUTO_ADJUST", false));
        }
        // Without options the intent carries high quality and AUTO_ADJUST false.
        Intent defaults = startBehindCheck(new PluginCall("startCapture", new JSObject())).intent;
        assertEquals("high", defaults.getStringExtra("IMAGE_QUALITY"));
        assertFalse(defaults.getBooleanExtra("AUTO_ADJUST", true));
    }

    @Test
    public void deniedPermissionRejectsTheSavedCall() {
        PluginCall call = new PluginCall("startCapture", new JSObject());
        // The answer is routed to the saved call by code 1000 alone, so no permission request is
        // made first.
        plugin.saveCall(call);
        // Only the camera is denied; the granted second permission does not prevent the rejection
        // with code 1.
        host.onRequestPermissionsResult(1000, new String[] {"android.permission.CAMERA", "android.permission.INTERNET"},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("1", call.getErrorCode());
    }

    @Test
    public void grantedPermissionsStartTheCapture() throws Exception {
        plugin.saveCall(new PluginCall("startCapture", new JSObject("{\"imageQuality\":1,\"adjustAuto\":true}")));
        // Granting the camera alone on code 1000 lets the plug-in start the capture activity for
        // the saved call, again with request code 1000.
        host.onRequestPermissionsResult(1000, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DunaCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1000, started.requestCode);
    }

    @Test
    public void activityResultResolvesBase64AndPurgesOrRejects() throws Exception {
        File dir = host.getFilesDir();
        File adjusted = new File(dir, "a_adjusted_image.jpg");
        File input = new File(dir, "a_input_image.jpg");
        File output = new File(dir, "a_output_image.jpg");
        // One byte is above 127, so the Base64 comparison covers a byte that is negative in Java.
        byte[] bytes = {1, 2, 3, (byte) 0xff};
        Files.write(adjusted.toPath(), bytes);
        Files.write(input.toPath(), bytes);
        Files.write(output.toPath(), bytes);

        PluginCall ok = capture(Activity.RESULT_OK, new Intent().putExtra("RESULT_IMAGE_PATH", adjusted.getPath()));
        assertEquals(Base64.encodeToString(bytes, Base64.DEFAULT), ok.getResolveData().getString("value"));
        // A successful result deletes the adjusted, input and output files alike.
        assertFalse(adjusted.exists() || input.exists() || output.exists());

        // An empty RESULT_IMAGE_PATH rejects with code 0, whether the activity returned OK or
        // cancelled.
        assertEquals("0", capture(Activity.RESULT_OK, new Intent().putExtra("RESULT_IMAGE_PATH", "")).getErrorCode());
        assertEquals("0", capture(Activity.RESULT_CANCELED, new Intent().putExtra("RESULT_IMAGE_PATH", "")).getErrorCode());
    }
}
