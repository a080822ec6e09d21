// Stand-in for the Capacitor host's plug-in base class (Capacitor cannot run here). It does what
// the host does for the members the plug-ins call: the activity the plug-in is loaded with, the
// saved call, starting an activity for a result (older API: by request code, result routed by
// BridgeActivity to handleOnActivityResult; newer API: by callback name, result delivered through
// the activity's ActivityResultRegistry to the @ActivityCallback method of that name), and
// permission requests (older: by request code, result routed to handleRequestPermissionsResult;
// newer: by alias from @CapacitorPlugin, result delivered to the @PermissionCallback method).
package com.getcapacitor;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class Plugin {
    private static final AtomicInteger LAUNCH_KEYS = new AtomicInteger();

    private AppCompatActivity activity;
    private PluginCall savedCall;

    void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void load() {
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    // Older API: every permission of @NativePlugin is granted to the activity.
    protected boolean hasRequiredPermissions() {
        for (String permission : getClass().getAnnotation(NativePlugin.class).permissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected void pluginRequestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void startActivityForResult(PluginCall call, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        launch(new ActivityResultContracts.StartActivityForResult(), intent, call, callbackName, ActivityCallback.class);
    }

    // Newer API: asks for the permissions of the alias; the @PermissionCallback method named gets the call.
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        launch(new ActivityResultContracts.RequestMultiplePermissions(), aliasPermissions(alias), call, callbackName,
                PermissionCallback.class);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : aliasPermissions(alias)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    private String[] aliasPermissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, PluginCall call, String callbackName,
                               Class<? extends Annotation> marker) {
        Method callback = findCallback(callbackName, marker);
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<I> registered = activity.getActivityResultRegistry().register(
                "capacitor-" + LAUNCH_KEYS.incrementAndGet(), contract, result -> {
                    launcher[0].unregister();
                    if (marker == ActivityCallback.class) invoke(callback, call, result);
                    else invoke(callback, call);
                });
        launcher[0] = registered;
        registered.launch(input);
    }

    private Method findCallback(String name, Class<? extends Annotation> marker) {
        for (Class<?> type = getClass(); type != Plugin.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No @" + marker.getSimpleName() + " method " + name);
    }

    void invoke(Method method, Object... args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
