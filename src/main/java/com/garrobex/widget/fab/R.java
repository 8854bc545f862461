package com.garrobex.widget.fab;

public final class R {
    public static final class animator {
        public static final int anim = 0x7f050000;
        public static final int clipping_rect_contract = 0x7f050001;
        public static final int clipping_rect_expand = 0x7f050002;
        public static final int fab_icon_hide = 0x7f050003;
        public static final int fab_icon_show = 0x7f050004;
        public static final int icons_bar_hide = 0x7f050005;
        public static final int icons_bar_show = 0x7f050006;
    }

    public static final class array {
        public static final int fan_ang_steps = 0x7f0c0000;
    }

    public static final class attr {
        public static final int bbFabSize = 0x7f0100b6;
        public static final int fabBackgroundColor = 0x7f0100af;
        public static final int fabBackgroundEnabled = 0x7f0100b0;
        public static final int fabColor = 0x7f0100b2;
        public static final int fabHighlightColor = 0x7f0100b3;
        public static final int fabIcon = 0x7f0100b5;
        public static final int fabIconColor = 0x7f0100b4;
        public static final int fabRootButtonBottomMargin = 0x7f0100aa;
        public static final int fabRootButtonEndMargin = 0x7f0100ae;
        public static final int fabRootButtonLayoutId = 0x7f0100a9;
        public static final int fabRootButtonLeftMargin = 0x7f0100ab;
        public static final int fabRootButtonRightMargin = 0x7f0100ac;
        public static final int fabRootButtonStartMargin = 0x7f0100ad;
        public static final int fabRootButtonViewId = 0x7f0100a8;
        public static final int fabToolbarButtonIcon = 0x7f0100be;
        public static final int fabToolbarButtonPosition = 0x7f0100bd;
        public static final int fabToolbarCollapsedColor = 0x7f0100b8;
        public static final int fabToolbarCollapsedHighlightColor = 0x7f0100bc;
        public static final int fabToolbarCollapsedIconColor = 0x7f0100ba;
        public static final int fabToolbarExpandedColor = 0x7f0100b7;
        public static final int fabToolbarExpandedHighlightColor = 0x7f0100bb;
        public static final int fabToolbarExpandedIconColor = 0x7f0100b9;
        public static final int fabToolbarInitialState = 0x7f0100c0;
        public static final int fabToolbarMenu = 0x7f0100bf;
        public static final int fanPosition = 0x7f0100b1;
    }

    public static final class color {
        public static final int fab_closed_state_color = 0x7f0d001e;
        public static final int fab_closed_state_icon_color = 0x7f0d001f;
        public static final int fab_default_collapsed_color = 0x7f0d0020;
        public static final int fab_default_collapsed_icon_color = 0x7f0d0021;
        public static final int fab_default_color = 0x7f0d0022;
        public static final int fab_default_expanded_color = 0x7f0d0023;
        public static final int fab_default_expanded_icon_color = 0x7f0d0024;
        public static final int fab_default_highlight = 0x7f0d0025;
        public static final int fab_default_icon_color = 0x7f0d0026;
        public static final int fab_toolbar_default_collapsed_highlight = 0x7f0d0027;
        public static final int fab_toolbar_default_expanded_highlight = 0x7f0d0028;
        public static final int fab_toolbar_shadow_color_dark = 0x7f0d0029;
        public static final int fab_toolbar_shadow_color_light = 0x7f0d002a;
    }

    public static final class dimen {
        public static final int fab_default_elevation = 0x7f090068;
        public static final int fab_icon_side = 0x7f090069;
        public static final int fab_large_button_diameter = 0x7f09006a;
        public static final int fab_pressed_elevation = 0x7f09006b;
        public static final int fab_small_button_diameter = 0x7f09006c;
        public static final int fab_toolbar_circle_margin = 0x7f09006d;
        public static final int fab_toolbar_icon_bar_height = 0x7f09006e;
        public static final int fab_toolbar_icon_bar_image_margin = 0x7f09006f;
        public static final int fab_toolbar_margin = 0x7f090070;
        public static final int fab_toolbar_shadow_height = 0x7f090071;
        public static final int fan_offset = 0x7f090073;
        public static final int fan_radius = 0x7f090074;
        public static final int fan_root_bottom_offset = 0x7f090075;
        public static final int fan_root_default_margin = 0x7f090076;
    }

    public static final class drawable {
        public static final int ic_add_grey600_24dp = 0x7f02009f;
        public static final int ic_close_grey600_18dp = 0x7f0200b5;
        public static final int toolbar_ripple = 0x7f0200ec;
        public static final int toolbar_shadow_bottom = 0x7f0200ed;
        public static final int toolbar_shadow_top = 0x7f0200ee;
    }

    public static final class id {
        public static final int Bottom = 0x7f0e001b;
        public static final int BottomEnd = 0x7f0e001c;
        public static final int BottomLeft = 0x7f0e001d;
        public static final int BottomRight = 0x7f0e001e;
        public static final int BottomStart = 0x7f0e001f;
        public static final int center = 0x7f0e0022;
        public static final int circle_instance = 0x7f0e0137;
        public static final int clipping_rect = 0x7f0e0136;
        public static final int collapsed = 0x7f0e0025;
        public static final int end = 0x7f0e0023;
        public static final int expanded = 0x7f0e0026;
        public static final int fabLarge = 0x7f0e0020;
        public static final int fabSmall = 0x7f0e0021;
        public static final int fab_toolbar_icon_0 = 0x7f0e010f;
        public static final int fab_toolbar_icon_1 = 0x7f0e0110;
        public static final int fab_toolbar_icon_2 = 0x7f0e0111;
        public static final int fab_toolbar_icon_3 = 0x7f0e0112;
        public static final int fab_toolbar_icon_4 = 0x7f0e0113;
        public static final int icons_bar_instance = 0x7f0e0138;
        public static final int shadow_bottom = 0x7f0e0114;
        public static final int shadow_top = 0x7f0e010e;
        public static final int start = 0x7f0e0024;
    }

    public static final class layout {
        public static final int icons_bar = 0x7f03003b;
        public static final int toolbar = 0x7f03004e;
    }

    public static final class styleable {
        public static final int FanLayout_fabBackgroundColor = 0x00000007;
        public static final int FanLayout_fabBackgroundEnabled = 0x00000008;
        public static final int FanLayout_fabRootButtonBottomMargin = 0x00000002;
        public static final int FanLayout_fabRootButtonEndMargin = 0x00000006;
        public static final int FanLayout_fabRootButtonLayoutId = 0x00000001;
        public static final int FanLayout_fabRootButtonLeftMargin = 0x00000003;
        public static final int FanLayout_fabRootButtonRightMargin = 0x00000004;
        public static final int FanLayout_fabRootButtonStartMargin = 0x00000005;
        public static final int FanLayout_fabRootButtonViewId = 0x00000000;
        public static final int FanLayout_fanPosition = 0x00000009;
        public static final int FloatingActionButton_bbFabSize = 0x00000004;
        public static final int FloatingActionButton_fabColor = 0x00000000;
        public static final int FloatingActionButton_fabHighlightColor = 0x00000001;
        public static final int FloatingActionButton_fabIcon = 0x00000003;
        public static final int FloatingActionButton_fabIconColor = 0x00000002;
        public static final int FloatingToolbar_fabToolbarButtonIcon = 0x00000007;
        public static final int FloatingToolbar_fabToolbarButtonPosition = 0x00000006;
        public static final int FloatingToolbar_fabToolbarCollapsedColor = 0x00000001;
        public static final int FloatingToolbar_fabToolbarCollapsedHighlightColor = 0x00000005;
        public static final int FloatingToolbar_fabToolbarCollapsedIconColor = 0x00000003;
        public static final int FloatingToolbar_fabToolbarExpandedColor = 0x00000000;
        public static final int FloatingToolbar_fabToolbarExpandedHighlightColor = 0x00000004;
        public static final int FloatingToolbar_fabToolbarExpandedIconColor = 0x00000002;
        public static final int FloatingToolbar_fabToolbarInitialState = 0x00000009;
        public static final int FloatingToolbar_fabToolbarMenu = 0x00000008;
        public static final int[] FanLayout = {com.garrobex.widget.fab.R.attr.fabRootButtonViewId, com.garrobex.widget.fab.R.attr.fabRootButtonLayoutId, com.garrobex.widget.fab.R.attr.fabRootButtonBottomMargin, com.garrobex.widget.fab.R.attr.fabRootButtonLeftMargin, com.garrobex.widget.fab.R.attr.fabRootButtonRightMargin, com.garrobex.widget.fab.R.attr.fabRootButtonStartMargin, com.garrobex.widget.fab.R.attr.fabRootButtonEndMargin, com.garrobex.widget.fab.R.attr.fabBackgroundColor, com.garrobex.widget.fab.R.attr.fabBackgroundEnabled, com.garrobex.widget.fab.R.attr.fanPosition};
        public static final int[] FloatingActionButton = {com.garrobex.widget.fab.R.attr.fabColor, com.garrobex.widget.fab.R.attr.fabHighlightColor, com.garrobex.widget.fab.R.attr.fabIconColor, com.garrobex.widget.fab.R.attr.fabIcon, com.garrobex.widget.fab.R.attr.bbFabSize};
        public static final int[] FloatingToolbar = {com.garrobex.widget.fab.R.attr.fabToolbarExpandedColor, com.garrobex.widget.fab.R.attr.fabToolbarCollapsedColor, com.garrobex.widget.fab.R.attr.fabToolbarExpandedIconColor, com.garrobex.widget.fab.R.attr.fabToolbarCollapsedIconColor, com.garrobex.widget.fab.R.attr.fabToolbarExpandedHighlightColor, com.garrobex.widget.fab.R.attr.fabToolbarCollapsedHighlightColor, com.garrobex.widget.fab.R.attr.fabToolbarButtonPosition, com.garrobex.widget.fab.R.attr.fabToolbarButtonIcon, com.garrobex.widget.fab.R.attr.fabToolbarMenu, com.garrobex.widget.fab.R.attr.fabToolbarInitialState};
    }
}
