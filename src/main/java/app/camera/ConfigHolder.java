/*
 * Wraps one final reference to a PerspectiveAdjustActivity and has no behavior of its own.
 */
package app.camera;

public final class ConfigHolder {
    public final PerspectiveAdjustActivity activity;

    public ConfigHolder(PerspectiveAdjustActivity activity) {
        this.activity = activity;
    }
}
