package com.oblera.mobile;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f08007c;
        public static int ic_launcher_foreground = 0x7f08007b;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_fg = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
        public static int notification_channel_name = 0x7f0f0089;
        public static int notification_channel_desc = 0x7f0f0088;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060041;
    }
    public static final class style {
        private style() {}
        public static int Theme_ObleRa = 0x7f10010f;
    }
}
