package com.calvovik.clippin;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int accessibility_description = 2131296256;
        public static int app_name = 2131296258;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 2131492864;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_launcher_monochrome = 2130968583;
        public static int ic_notification = 2130968584;
        public static int ic_tile = 2130968585;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
    }

    public static final class style {
        private style() {}
        public static int Theme_ClipPin = 2131361802;
    }
}
