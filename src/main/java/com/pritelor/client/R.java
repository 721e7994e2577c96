package com.pritelor.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_camera = 2131034200;
        public static int ic_launcher_bg = 2131034201;
        public static int ic_launcher_fg = 2131034202;
        public static int ic_notification = 2131034203;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        private xml() {}
    }

}
