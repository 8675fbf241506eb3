package androidx.fragment;

/**
 * These static final ints are inlined into any class that reads them, so changing a value means
 * rebuilding those classes too.
 */
public final class R {
    public static final class drawable {
        /**
         * Holds constants only; the private constructor blocks instances.
         */
        private drawable() {}

        /**
         * Ids run consecutively, one distinct value per name.
         */
        public static final int notification_action_background = 2131165336;
        public static final int notification_bg = 2131165337;
        public static final int notification_bg_low = 2131165338;
        public static final int notification_bg_low_normal = 2131165339;
        public static final int notification_bg_low_pressed = 2131165340;
        public static final int notification_bg_normal = 2131165341;
        public static final int notification_bg_normal_pressed = 2131165342;
        public static final int notification_icon_background = 2131165343;
        public static final int notification_template_icon_bg = 2131165344;
        public static final int notification_template_icon_low_bg = 2131165345;
        public static final int notification_tile_bg = 2131165346;
        public static final int notify_panel_notification_icon_bg = 2131165347;
    }
}
