// Stand-in for the Capacitor host's plug-in call (Capacitor cannot run here): the data a web app
// sent with one method call, and how the call ended (resolved with data, or rejected with a message
// and code), kept on the call so the caller can read it. Like a JavaScript promise, it ends once.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean resolved;
    private boolean rejected;
    private JSObject resolveData;
    private String errorMessage;
    private String errorCode;

    public PluginCall(String methodName, JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        if (isEnded()) return;
        resolved = true;
        resolveData = data;
    }

    public void success() {
        resolve();
    }

    public void success(JSObject data) {
        resolve(data);
    }

    public void reject(String message, String code) {
        if (isEnded()) return;
        rejected = true;
        errorMessage = message;
        errorCode = code;
    }

    public void reject(String message, Exception exception) {
        reject(message, (String) null);
    }

    public boolean isEnded() {
        return resolved || rejected;
    }

    public boolean isResolved() {
        return resolved;
    }

    public boolean isRejected() {
        return rejected;
    }

    public JSObject getResolveData() {
        return resolveData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
