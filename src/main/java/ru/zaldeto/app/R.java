package ru.zaldeto.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165298;
        public static int ic_notification        = 2131165299;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher           = 2131492864;
    }

    public static final class raw {
        private raw() {}
        public static int mvc_drone              = 2131558401;
    }

    public static final class color {
        private color() {}
        public static int brand                  = 2131034145;
        public static int site_bar               = 2131034206;
        public static int icon_bg                = 2131034177;
    }

    public static final class string {
        private string() {}
        public static int app_name               = 2131623964;
        public static int gcm_defaultSenderId    = 2131623992;
        public static int google_api_key         = 2131623993;
        public static int google_app_id          = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket  = 2131623996;
        public static int project_id             = 2131623998;
        public static int media_denied           = 2131623997;
        public static int choose_file            = 2131623972;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main          = 2131427356;
    }

    public static final class style {
        private style() {}
        public static int Theme_Zaldeto        = 2131689738;
    }

    public static final class id {
        private id() {}
        public static int swipe                  = 2131230872;
        public static int web                    = 2131230906;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths             = 2131820544;
    }
}
