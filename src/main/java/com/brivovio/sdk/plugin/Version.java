/*
 * Holds fixed plugin and SDK version labels that the plugin logs at capture start and returns from
 * its version methods.
 */
package com.brivovio.sdk.plugin;

public class Version {
    public final String PLUGIN_VERSION = "duna-capture-plugin-js5-v0.1.3";
    public final String SDK_VERSION = "duna-capture-sdk-2.8.21";

    public Version() {
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }
}
