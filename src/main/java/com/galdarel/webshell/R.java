package com.galdarel.webshell;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_window_background = 2130968576;
        public static int loading_logo = 2130968577;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}
