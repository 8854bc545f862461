/*
 * Holds framework resource identifiers as int constants, grouped into nested classes by resource
 * type, each with a private constructor. Every value except the DatePicker array is a literal
 * fixed in this class, so it does not follow any change in the platform's own tables.
 */
package bb.aosp19.com.android.internal;

import com.android.internal.R;

/**
 * Internal R class
 */
public class BbR {

    private BbR() {
    }

    public static final class bool {
        private bool() {
        }

        public static final int preferences_prefer_dual_pane = 0x01110007;
    }

    public static final class attr {
        private attr() {
        }

        public static final int state_focused = 0x0101009c;
        public static final int state_pressed = 0x010100a7;
        public static final int state_selected = 0x010100a1;
    }

    public static final class id {
        private id() {
        }

        /**
         * Written in decimal, unlike the hexadecimal literals in the other groups.
         */
        public static final int alertTitle = 16908912;
    }

    public static final class string {
        private string() {

        }

        public static final int cancel = 0x1040000;
        public static final int date_time_set = 0x1040463;
        public static final int ok = 0x104000a;
        public static final int ringtone_silent = 0x1040436;
        public static final int ringtone_unknown = 0x1040438;
    }

    public static final class style {
        private style() {

        }

        public static final int Theme_Dialog_Alert = 0x010302fe;
        public static final int Theme_Holo_Light_Dialog_Alert = 0x01030312;
    }

    public static final class styleable {

        private styleable() {
        }

        /**
         * Not a compile-time constant: the array reference is taken from the imported class when
         * styleable initializes, so this field shares that array and does not copy it.
         */
        public static final int[] DatePicker = R.styleable.DatePicker;
        public static final int DatePicker_endYear = 1;
        public static final int DatePicker_startYear = 0;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int quickcontact_badge_overlay_dark = 0x010804f2;
    }

}
