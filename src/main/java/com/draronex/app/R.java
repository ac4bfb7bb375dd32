package com.draronex.app;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_battery = 0x7f010018;
        public static int ic_bell = 0x7f010019;
        public static int ic_call = 0x7f01001a;
        public static int ic_check = 0x7f01001b;
        public static int ic_cloud = 0x7f01001c;
        public static int ic_contacts = 0x7f01001d;
        public static int ic_launcher = 0x7f01001e;
        public static int ic_launcher_bg = 0x7f01001f;
        public static int ic_photo = 0x7f010020;
        public static int ic_restore = 0x7f010021;
        public static int ic_share = 0x7f010022;
        public static int ic_sms = 0x7f010023;
        public static int ic_video = 0x7f010024;
        public static int ic_warning = 0x7f010025;
        public static int ic_wifi = 0x7f010026;
        public static int keepy_happy = 0x7f010027;
        public static int keepy_idle = 0x7f010028;
        public static int keepy_working = 0x7f010029;

        private drawable() {}
    }

    public static final class font {
        public static int pretendard_bold = 0x7f020000;
        public static int pretendard_regular = 0x7f020001;
        public static int pretendard_semibold = 0x7f020002;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }
}
