package com.garrovo.vodbridge;

public final class R {
    private R() {}

    public static final class xml {
        public static int vod_accessibility = 0x7f02_0000;

        private xml() {}
    }

    public static final class string {
        public static int vod_bridge_label = 0x7f01_0001;
        public static int vod_bridge_description = 0x7f01_0000;

        private string() {}
    }
}
