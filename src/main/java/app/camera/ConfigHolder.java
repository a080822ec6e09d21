package app.camera;

/**
 * Holds the PerspectiveAdjustActivity given at construction.
 */
public final class ConfigHolder {
    public final PerspectiveAdjustActivity config;

    public ConfigHolder(PerspectiveAdjustActivity config) {
        this.config = config;
    }
}
