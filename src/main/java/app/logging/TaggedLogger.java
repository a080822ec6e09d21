/*
 * Writes Android log lines under one shared tag, each prefixed by a per-logger label that, by
 * default, is the simple name of the class constructing the logger. That default comes from
 * walking the current stack trace past the frames listed in IGNORED_CLASSES.
 */
package app.logging;

import android.util.Log;

import java.util.HashSet;

public final class TaggedLogger {

    /**
     * Frames from these classes sit above the real caller in a stack trace, so getCallerSimpleName
     * skips them; without the TaggedLogger entry every default prefix would read TaggedLogger.
     */
    public static final HashSet<String> IGNORED_CLASSES = new HashSet<>(3);

    static {
        IGNORED_CLASSES.add("dalvik.system.VMStack");
        IGNORED_CLASSES.add(Thread.class.getCanonicalName());
        IGNORED_CLASSES.add(TaggedLogger.class.getCanonicalName());
    }

    public final String tag;
    public final String prefix;

    public TaggedLogger() {
        this("dunacapture", null);
    }

    public TaggedLogger(int unused) {
        this("dunacapture", "CameraSupport");
    }

    public TaggedLogger(String tag, String prefix) {
        this.tag = tag;
        if (prefix == null) {
            prefix = getCallerSimpleName();
        }
        // A prefix of "Caller" becomes "Caller: ", while an empty prefix stays empty so messages
        // get no stray separator.
        this.prefix = prefix.length() > 0 ? prefix + ": " : prefix;
    }

    public final void info(String message, Object... args) {
        // Formatting runs only when arguments are passed, so a message with a literal percent sign
        // and no arguments is logged unchanged.
        if (args.length > 0) {
            message = String.format(message, args);
        }
        Log.i(tag, prefix + message);
    }

    public final void error(String message, Object... args) {
        if (args.length > 0) {
            message = String.format(message, args);
        }
        Log.e(tag, prefix + message);
    }

    public final void warn(String message, Object... args) {
        if (args.length > 0) {
            message = String.format(message, args);
        }
        Log.w(tag, prefix + message);
    }

    public final void debug(String message, Object... args) {
        if (args.length > 0) {
            message = String.format(message, args);
        }
        Log.d(tag, prefix + message);
    }

    public static String getCallerSimpleName() {
        String simpleName = "b";
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            String callerClassName = elem.getClassName();
            if (!IGNORED_CLASSES.contains(callerClassName)) {
                String[] nameParts = callerClassName.split("\\.");
                // Keeps the text after the last dot, so a nested class shows as Outer$Inner; "b"
                // is returned only if every frame was skipped.
                simpleName = nameParts[nameParts.length - 1];
                break;
            }
        }
        return simpleName;
    }

}
