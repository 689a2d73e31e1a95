package com.ralmelin.compass;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int ic_launcher_monochrome = 2130968587;
        public static int ic_splash_logo = 2130968588;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_App = 2131361808;
        public static int Theme_App_Starting = 2131361809;
        private style() {}
    }

    public static final class color {
        public static int brand_crimson = 2130837506;
        public static int brand_forest  = 2130837507;
        public static int brand_forest_dark = 2130837508;
        public static int brand_gold    = 2130837509;
        public static int brand_ivory   = 2130837510;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules          = 2131492864;
        public static int data_extraction_rules = 2131492865;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131296259;
        private string() {}
    }
}
