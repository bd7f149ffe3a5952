package com.garrovo.v3;

public final class R {
    private R() {}

    public static final class xml {
        public static int vod_accessibility = 2131623936;
        private xml() {}
    }

    public static final class drawable {
        public static int icon = 2131034192;
        public static int legacy_icon = 2131034193;
        public static int banner = 2131034112;
        public static int player_scrim = 2131034207;
        public static int player_button = 2131034206;
        private drawable() {}
    }

    public static final class id {
        public static int mara_player = 2131165297;
        public static int mara_controls_hint = 2131165295;
        public static int mara_subtitles = 2131165299;
        public static int mara_next = 2131165296;
        public static int mara_video_title = 2131165301;
        public static int mara_settings = 2131165298;
        public static int mara_video_details = 2131165300;
        private id() {}
    }

    public static final class layout {
        public static int mara_player = 2131296269;
        public static int mara_controls = 2131296268;
        private layout() {}
    }

    public static final class string {
        public static int vod_bridge_label = 2131427383;
        public static int vod_bridge_description = 2131427382;
        private string() {}
    }

    public static final class style {
        public static int MaraAppTheme = 2131492896;
        private style() {}
    }
}
