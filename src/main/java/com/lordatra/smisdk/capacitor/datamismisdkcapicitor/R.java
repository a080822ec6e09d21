package com.lordatra.smisdk.capacitor.datamismisdkcapicitor;

public final class R {
    private R() {}

    public static final class id {
        public static int webview = 2131362402;

        private id() {}
    }

    public static final class layout {
        public static int bridge_layout_main = 2131558437;

        private layout() {}
    }

    public static final class string {
        public static int my_string = 2131951875;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2132148230;

        private xml() {}
    }
}
