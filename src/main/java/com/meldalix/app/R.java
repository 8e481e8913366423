package com.meldalix.app;

/** Application resource IDs. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f050021;
        public static int icon_bg = 0x7f050041;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo_meldalix = 0x7f070075;
    }

    public static final class font {
        private font() {}

        public static int thmanyah_black = 0x7f080000;
        public static int thmanyah_bold = 0x7f080001;
        public static int thmanyah_light = 0x7f080002;
        public static int thmanyah_medium = 0x7f080003;
        public static int thmanyah_regular = 0x7f080004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_Meldalix = 0x7f0f0110;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
    }
}
