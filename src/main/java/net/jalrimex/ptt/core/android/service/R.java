package net.jalrimex.ptt.core.android.service;

/**
 * Drawable resource ids used by this module.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_home_black_24dp   = 0x7f08008f;
        public static int ic_menu_camera       = 0x7f080094;
        public static int ic_notif_flag        = 0x7f080099;
        public static int ic_notif_message     = 0x7f08009a;
    }
}
