package com.garrobex.menu;

public final class R {
    public static final class attr {
        public static final int fabBackgroundColor = 0x7f0100af;
        public static final int fabBackgroundEnabled = 0x7f0100b0;
        public static final int fabColor = 0x7f0100b2;
        public static final int fabHighlightColor = 0x7f0100b3;
        public static final int fabIcon = 0x7f0100b5;
        public static final int fabIconColor = 0x7f0100b4;
        public static final int fabRootButtonLayoutId = 0x7f0100a9;
        public static final int fabRootButtonViewId = 0x7f0100a8;
    }
    public static final class dimen {
        /** Default z-axis elevation
         */
        public static final int fab_default_elevation = 0x7f090068;
        /** Fab button icon side dimension
         */
        public static final int fab_icon_side = 0x7f090069;
        /** Large fab button dimension
         */
        public static final int fab_large_button_diameter = 0x7f09006a;
        /** Pressed button z-axis elevation
         */
        public static final int fab_pressed_elevation = 0x7f09006b;
        /** Small fab button dimension
         */
        public static final int fab_small_button_diameter = 0x7f09006c;
        public static final int fan_offset = 0x7f090073;
        public static final int fan_radius = 0x7f090074;
        public static final int fan_root_bottom_offset = 0x7f090075;
    }
    public static final class color {
        public static final int fab_closed_state_color = 0x7f0d001e;
        public static final int fab_closed_state_icon_color = 0x7f0d001f;
        public static final int fab_default_color = 0x7f0d0022;
        public static final int fab_default_highlight = 0x7f0d0025;
        public static final int fab_default_icon_color = 0x7f0d0026;
    }
    public static final class drawable {
        public static final int apimenuservice_bblogo = 0x7f020062;
        public static final int apimenuservice_ic_launcher = 0x7f020063;
        public static final int ic_add_grey600_24dp = 0x7f02009f;
        public static final int ic_close_grey600_18dp = 0x7f0200b5;
    }
    public static final class id {
        public static final int fabLarge = 0x7f0e0020;
        public static final int fabSmall = 0x7f0e0021;
    }
    public static final class string {
        public static final int apimenuservice_app_name = 0x7f08003f;
        public static final int apimenuservice_delete = 0x7f080040;
        public static final int profile_personal_profile = 0x7f080086;
        public static final int profile_work_profile = 0x7f080087;
    }
    public static final class style {
        public static final int apimenuservice_AppBaseTheme = 0x7f0a001e;
        public static final int apimenuservice_AppTheme = 0x7f0a0178;
    }
    public static final class styleable {
        public static final int[] FanLayout = { 0x7f0100a8, 0x7f0100a9, 0x7f0100aa, 0x7f0100ab, 0x7f0100ac, 0x7f0100ad, 0x7f0100ae, 0x7f0100af, 0x7f0100b0, 0x7f0100b1 };
        public static final int FanLayout_fabBackgroundColor = 7;
        public static final int FanLayout_fabBackgroundEnabled = 8;
        public static final int FanLayout_fabRootButtonLayoutId = 1;
        public static final int FanLayout_fabRootButtonViewId = 0;
        public static final int[] FloatingActionButton = { 0x7f0100b2, 0x7f0100b3, 0x7f0100b4, 0x7f0100b5, 0x7f0100b6 };
        public static final int FloatingActionButton_fabColor = 0;
        public static final int FloatingActionButton_fabHighlightColor = 1;
        public static final int FloatingActionButton_fabIcon = 3;
        public static final int FloatingActionButton_fabIconColor = 2;
    }
    public static final class array {
        public static final int fan_ang_steps = 0x7f0c0000;
    }
    public static final class animator {
        public static final int anim = 0x7f050000;
    }
}
