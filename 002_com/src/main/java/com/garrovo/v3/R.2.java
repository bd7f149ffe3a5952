package com.garrovo.v3;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int icon = 0x7f050050;
        public static int legacy_icon = 0x7f050051;
        public static int player_button = 0x7f05005e;
        public static int player_scrim = 0x7f05005f;
        private drawable() {}
    }

    public static final class id {
        public static int mara_controls_hint = 0x7f070072;
        public static int mara_next = 0x7f070073;
        public static int mara_player = 0x7f070074;
        public static int mara_settings = 0x7f070075;
        public static int mara_video_details = 0x7f070076;
        public static int mara_video_title = 0x7f070077;
        private id() {}
    }

    public static final class layout {
        public static int mara_controls = 0x7f09000c;
        public static int mara_player = 0x7f09000d;
        private layout() {}
    }

    public static final class string {
        public static int vod_bridge_description = 0x7f0c0036;
        public static int vod_bridge_label = 0x7f0c0037;
        private string() {}
    }

    public static final class style {
        public static int MaraAppTheme = 0x7f0d0020;
        private style() {}
    }

    public static final class xml {
        public static int vod_accessibility = 0x7f0f0000;
        private xml() {}
    }
}
