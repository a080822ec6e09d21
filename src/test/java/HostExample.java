/*
 * Calls one plug-in method from the command line without a device. main runs the single test
 * through JUnit. The test builds a BridgeActivity under Robolectric, registers both plug-in
 * classes, and calls the method named by system properties with their JSON data. It then prints
 * whether the call resolved, was rejected or is still pending.
 */
import com.brivovio.sdk.plugin.DunaCapturePluginJS;
import com.dw.dunacapture.DunaCapture;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host example: loads both plug-ins into the Capacitor stand-in under Robolectric, calls one
 * method by name with JSON data (-Dplugin, -Dmethod, -Ddata) and prints how the call ended.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads this property when it
        // sets up.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Exits with 0 only when the test passed, so a calling script can tell a failed run apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void callPluginMethod() throws Exception {
        BridgeActivity host = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        host.registerPlugin(DunaCapture.class);
        host.registerPlugin(DunaCapturePluginJS.class);
        // With no -D options the call is DunaCapture.echo with {"value":"hi"}.
        String plugin = System.getProperty("plugin", "DunaCapture");
        String method = System.getProperty("method", "echo");
        String data = System.getProperty("data", "{\"value\":\"hi\"}");
        PluginCall call = host.call(plugin, method, new JSObject(data));
        // A rejection prints its error code and message; a call that neither resolved nor rejected
        // prints as pending.
        System.out.println(plugin + "." + method + "(" + data + ") -> " + (call.isResolved()
                ? "resolve " + call.getResolveData()
                : call.isRejected() ? "reject code=" + call.getErrorCode() + " message=" + call.getErrorMessage() : "pending"));
    }
}
