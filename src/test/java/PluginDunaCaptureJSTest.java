/*
 * Checks the DunaCapturePluginJS plug-in as loaded into a Robolectric BridgeActivity: echo, key
 * storage, version strings, the licence check's rejection, the capture intent's extras, the
 * handling of the capture result and the camera permission callback. The licence check rejects the
 * serials used here. So startBehindCheck invokes the private CallDunaCaptureActivity by reflection
 * and reads the intent it started, and capture feeds a chosen result code and data back through
 * the shadow activity. Each test gets a fresh host and plug-in from load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.brivovio.sdk.plugin.DunaCaptureActivity;
import com.brivovio.sdk.plugin.DunaCapturePluginJS;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The newer-API plug-in as the host calls it: loaded into the Capacitor stand-in's bridge activity. */
@RunWith(RobolectricTestRunner.class)
public class PluginDunaCaptureJSTest {
    private BridgeActivity host;
    private DunaCapturePluginJS plugin;

    @Before
    public void load() {
        // setup() takes the activity through create, start and resume, so plug-ins can be
        // registered and called on it.
        host = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        plugin = host.registerPlugin(DunaCapturePluginJS.class);
    }

    private PluginCall call(String method, String json) throws Exception {
        // The call goes through the host by the plug-in's registered name, as the bridge would
        // route it.
        return host.call("DunaCapturePluginJS", method, new JSObject(json));
    }

    // What startCapture does after a passed licence check.
    private Intent startBehindCheck(PluginCall call) throws Exception {
        // Saved first, so the result delivered later is matched back to this same call.
        plugin.saveCall(call);
        Method start = DunaCapturePluginJS.class.getDeclaredMethod("CallDunaCaptureActivity", PluginCall.class);
        // CallDunaCaptureActivity is private, so access is opened before it is invoked.
        start.setAccessible(true);
        start.invoke(plugin, call);
        // The shadow records started activities instead of launching them; this takes the one just
        // started for a result.
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private PluginCall capture(int resultCode, Intent data) throws Exception {
        PluginCall call = new PluginCall("startCapture", new JSObject("{\"adjustAuto\":true}"));
        // The result is delivered for the intent the capture started, as if that activity had
        // finished with resultCode and data.
        shadowOf(host).receiveResult(startBehindCheck(call), resultCode, data);
        return call;
    }

    @Test
    public void echoResolvesTheValue() throws Exception {
        assertEquals("hi", call("echo", "{\"value\":\"hi\"}").getResolveData().getString("value"));
    }

    @Test
    public void keyStoresTheSerialAndEmptyOrMissingKeepsIt() throws Exception {
        assertTrue(call("key", "{\"key\":\"SERIAL-A\"}").isResolved());
        // An empty key and a missing key both resolve, yet neither replaces SERIAL-A, as the
        // started intent's extra shows below.
        assertTrue(call("key", "{\"key\":\"\"}").isResolved());
        assertTrue(call("key", "{}").isResolved());
        Intent started = startBehindCheck(new PluginCall("startCapture", new JSObject("{\"adjustAuto\":true}")));
        assertEquals("SERIAL-A", started.getStringExtra("lICENSE_SERIAL"));
    }

    @Test
    public void versionsResolveTheirStrings() throws Exception {
        assertEquals("duna-capture-plugin-js5-v0.1.3", call("pluginVersion", "{}").getResolveData().getString("value"));
        assertEquals("duna-capture-sdk-2.8.21", call("sdkVersion", "{}").getResolveData().getString("value"));
    }

    @Test
    public void startCaptureIsRejectedByTheLicenceCheck() throws Exception {
        // The stored serial fails the check, so startCapture is rejected with code 2 and no
        // activity is started.
        call("key", "{\"key\":\"ANY-SERIAL\"}");
        PluginCall call = call("startCapture", "{\"imageQuality\":50,\"adjustAuto\":true}");
        assertEquals("2", call.getErrorCode());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void captureIntentCarriesItsExtras() throws Exception {
        call("key", "{\"key\":\"SERIAL-B\"}");
        Intent intent = startBehindCheck(new PluginCall("startCapture", new JSObject(
                "{\"imageQuality\":0,\"adjustAuto\":true,\"captureInGray\":false,\"imageLimitSizeMb\":2}")));
        assertEquals(DunaCaptureActivity.class.getName(), intent.getComponent().getClassName());
        // imageQuality 0 maps to medium; further down, a missing quality gives high, 50 gives
        // medium and 100 gives high.
        assertEquals("medium", intent.getStringExtra("IMAGE_QUALITY"));
        assertTrue(intent.getBooleanExtra("AUTO_ADJUST", false));
        assertEquals("SERIAL-B", intent.getStringExtra("lICENSE_SERIAL"));
        assertFalse(intent.getBooleanExtra("GREY_SCALE", true));
        // imageLimitSizeMb travels as a double extra: 2 arrives as 2.0.
        assertEquals(2.0, intent.getDoubleExtra("IMAGE_LIMIT_SIZE", 0), 0);

        // With an empty object every option takes its default: high quality, AUTO_ADJUST false,
        // GREY_SCALE true and a size limit of -1.0.
        Intent defaults = startBehindCheck(new PluginCall("startCapture", new JSObject()));
        assertEquals("high", defaults.getStringExtra("IMAGE_QUALITY"));
        assertFalse(defaults.getBooleanExtra("AUTO_ADJUST", true));
        assertTrue(defaults.getBooleanExtra("GREY_SCALE", false));
        assertEquals(-1.0, defaults.getDoubleExtra("IMAGE_LIMIT_SIZE", 0), 0);
        assertEquals("medium", startBehindCheck(new PluginCall("startCapture",
                new JSObject("{\"imageQuality\":50,\"adjustAuto\":true}"))).getStringExtra("IMAGE_QUALITY"));
        assertEquals("high", startBehindCheck(new PluginCall("startCapture",
                new JSObject("{\"imageQuality\":100,\"adjustAuto\":true}"))).getStringExtra("IMAGE_QUALITY"));
    }

    @Test
    public void dunaCaptureResultResolvesBase64AndPurgesOrRejects() throws Exception {
        File dir = host.getFilesDir();
        File adjusted = new File(dir, "a_adjusted_image.jpg");
        File input = new File(dir, "a_input_image.jpg");
        File output = new File(dir, "a_output_image.jpg");
        // One byte is above 127 and so negative as a Java byte, which the Base64 comparison also
        // covers.
        byte[] bytes = {9, 8, 7, (byte) 0x80};
        // All three files exist before the result arrives, so the check after it shows that the
        // plug-in deleted each one.
        for (File f : new File[] {adjusted, input, output}) Files.write(f.toPath(), bytes);

        PluginCall ok = capture(Activity.RESULT_OK, new Intent().putExtra("RESULT_IMAGE_PATH", adjusted.getPath()));
        // The resolved value is the file's bytes encoded with Base64.DEFAULT.
        assertEquals(Base64.encodeToString(bytes, Base64.DEFAULT), ok.getResolveData().getString("value"));
        assertFalse(adjusted.exists() || input.exists() || output.exists());

        // Code 0 comes from RESULT_OK without an image path and from RESULT_CANCELED with an empty
        // path, while a null data intent gives code 1.
        assertEquals("0", capture(Activity.RESULT_OK, new Intent()).getErrorCode());
        assertEquals("0", capture(Activity.RESULT_CANCELED, new Intent().putExtra("RESULT_IMAGE_PATH", "")).getErrorCode());
        assertEquals("1", capture(Activity.RESULT_CANCELED, null).getErrorCode());
    }

    @Test
    public void cameraPermsCallbackRejectsWhenTheCameraIsDenied() {
        PluginCall denied = new PluginCall("startCapture", new JSObject());
        // Requests the camera alias for this call and names cameraPermsCallback to receive the
        // outcome. The result below answers that request by its request code.
        plugin.requestPermissionForAlias("camera", denied, "cameraPermsCallback");
        // Denying the camera makes the callback reject the call with code 1.
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("1", denied.getErrorCode());

        // With the camera already granted, the callback leaves the call open, neither resolved nor
        // rejected.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PluginCall granted = new PluginCall("startCapture", new JSObject());
        plugin.requestPermissionForAlias("camera", granted, "cameraPermsCallback");
        assertFalse(granted.isEnded());
    }
}
