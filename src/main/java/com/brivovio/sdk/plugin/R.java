package com.brivovio.sdk.plugin;

public final class R {
    private R() {
    }

    public static final class style {
        public static int DunaPluginTheme=0x7f140132;
        private style() {}
    }
}
