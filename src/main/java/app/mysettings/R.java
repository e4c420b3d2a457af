package app.mysettings;

/**
 * Resource identifiers for a build without aapt.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name             = 0x7f090002;
        public static int about_tagline        = 0x7f090000;
        public static int contact_email        = 0x7f09000a;

    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int icon_bg = 0x7f020004;
    }

}
