package com.dortanex.global;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_stars = 0x7f04001b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int global_url = 0x7f0a001e;
        public static int star_arena_url = 0x7f0a0024;
        public static int gcm_defaultSenderId = 0x7f0a001d;
        public static int google_storage_bucket = 0x7f0a0022;
        public static int google_api_key = 0x7f0a001f;
        public static int google_app_id = 0x7f0a0020;
        public static int google_crash_reporting_api_key = 0x7f0a0021;
        public static int project_id = 0x7f0a0023;
        public static int firebase_database_url = 0x7f0a001c;
        private string() {}
    }

    public static final class xml {
        public static int stars_update_paths = 0x7f0d0000;
        private xml() {}
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int notif_accent = 0x7f020010;
        private color() {}
    }
}
