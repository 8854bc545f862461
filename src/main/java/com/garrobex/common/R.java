package com.garrobex.common;

public final class R {
    public static final class id {
        public static final int color_indicator;
        public static final int none_text;

        static {
            color_indicator = 2131624040;
            none_text= 2131624041;
        }
    }

    public static final class string {

        public static final int common_none_text = 2131230799;
        public static final int common_google_play_unavailable;

        static {
            common_google_play_unavailable = 2131230798;
        }
    }

    public static final class raw {
        public static final int licenses;

        static {
            licenses = 2131099653;
        }
    }

    public static final class layout {
        public static final int common_color_indicator;

        static {
            common_color_indicator = 2130903072;
        }
    }

    public static final class drawable {
        public static final int common_circle = 2130837636;
    }

    public static final class dimen {
        public static final int common_color_circle_size = 2131296341;
        public static final int common_color_strip_width = 2131296342;
    }
}
