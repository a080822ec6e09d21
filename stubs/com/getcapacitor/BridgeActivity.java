// Stand-in for the Capacitor host's bridge activity (Capacitor cannot run here): the activity the
// plug-ins are loaded with. It calls a plug-in method by name with the web app's JSON data, and
// routes activity and permission results for the request codes an older (@NativePlugin) plug-in
// lists to its handlers; results of the newer API reach the plug-ins through the activity's
// ActivityResultRegistry (see Plugin).
package com.getcapacitor;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends AppCompatActivity {
    private final List<Plugin> plugins = new ArrayList<>();

    public <T extends Plugin> T registerPlugin(Class<T> type) {
        try {
            T plugin = type.getDeclaredConstructor().newInstance();
            plugin.setActivity(this);
            plugins.add(plugin);
            plugin.load();
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // The plug-in's name is its @CapacitorPlugin name, else its class name.
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        for (Plugin plugin : plugins) {
            CapacitorPlugin info = plugin.getClass().getAnnotation(CapacitorPlugin.class);
            String name = info != null ? info.name() : plugin.getClass().getSimpleName();
            if (!name.equals(pluginName)) continue;
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                    PluginCall call = new PluginCall(methodName, data);
                    plugin.invoke(method, call);
                    return call;
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " in plugin " + pluginName);
        }
        throw new IllegalArgumentException("No plugin " + pluginName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Plugin plugin : routedPlugins(requestCode)) plugin.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Plugin plugin : routedPlugins(requestCode)) {
            plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private List<Plugin> routedPlugins(int requestCode) {
        List<Plugin> routed = new ArrayList<>();
        for (Plugin plugin : plugins) {
            NativePlugin info = plugin.getClass().getAnnotation(NativePlugin.class);
            if (info == null) continue;
            for (int code : info.requestCodes()) {
                if (code == requestCode) routed.add(plugin);
            }
        }
        return routed;
    }
}
