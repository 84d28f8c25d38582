package com.selleto.multiworld;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
        public static final int content_padding_normal = 2131034114;
    }
    public static final class drawable {
        public static final int selleto_launcher_art = 2130837504;
        public static final int selleto_launcher_monochrome = 2130837505;
    }
    public static final class id {
        public static final int input = 2131230720;
    }
    public static final class layout {
        public static final int editor = 2130968576;
        public static final int multiline_editor = 2130968577;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903041;
    }
    public static final class string {
        public static final int app_name = 2131099648;
    }
    public static final class style {
        public static final int OTCv8Theme = 2131165184;
    }
}
