package com.brimedex.engine;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020045;
        public static final int service_icon_off = 0x7f020077;
        public static final int service_icon_on = 0x7f020078;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
