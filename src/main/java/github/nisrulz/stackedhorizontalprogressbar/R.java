package github.nisrulz.stackedhorizontalprogressbar;

public final class R {
    public static final class drawable {

        /** Drawable resource ID */
        public static final int stacked_horizontal_progress = 0x7f020214;
    }

    public static final class color {

        /** Color resource ID */
        public static final int colorAccent = 0x7f0e003c;

        /** Color resource ID */
        public static final int colorPrimary = 0x7f0e003d;

        /** Color resource ID */
        public static final int colorPrimaryDark = 0x7f0e003e;

        /** Color resource ID */
        public static final int shpbr_background = 0x7f0e01c7;

        /** Color resource ID */
        public static final int shpbr_primary_progress = 0x7f0e01c8;

        /** Color resource ID */
        public static final int shpbr_secondary_progress = 0x7f0e01c9;
    }
}
