package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int cardBackgroundColor = 2130968697;

        public static final int cardCornerRadius = 2130968698;

        public static final int cardElevation = 2130968699;

        public static final int cardMaxElevation = 2130968701;

        public static final int cardPreventCornerOverlap = 2130968702;

        public static final int cardUseCompatPadding = 2130968703;

        public static final int cardViewStyle = 2130968704;

        public static final int contentPadding = 2130968781;

        public static final int contentPaddingBottom = 2130968782;

        public static final int contentPaddingLeft = 2130968783;

        public static final int contentPaddingRight = 2130968784;

        public static final int contentPaddingTop = 2130968785;
    }

    public static final class color {
        private color() {}

        // 2131099686
        public static final int cardview_dark_background = 2131099686;

        // 2131099687
        public static final int cardview_light_background = 2131099687;

        // 2131099688
        public static final int cardview_shadow_end_color = 2131099688;

        // 2131099689
        public static final int cardview_shadow_start_color = 2131099689;
    }

    public static final class dimen {
        private dimen() {}

        // 2131165277
        public static final int cardview_compat_inset_shadow = 2131165277;

        // 2131165278
        public static final int cardview_default_elevation = 2131165278;

        // 2131165279
        public static final int cardview_default_radius = 2131165279;
    }

    public static final class style {
        private style() {}

        // 2131886099
        public static final int Base_CardView = 2131886099;

        // 2131886310
        public static final int CardView = 2131886310;

        // 2131886311
        public static final int CardView_Dark = 2131886311;

        // 2131886312
        public static final int CardView_Light = 2131886312;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CardView = new int[] {
            16843071,
            16843072,
            2130968697,
            2130968698,
            2130968699,
            2130968701,
            2130968702,
            2130968703,
            2130968781,
            2130968782,
            2130968783,
            2130968784,
            2130968785};

        // 1
        public static final int CardView_android_minHeight = 1;

        // 0
        public static final int CardView_android_minWidth = 0;

        // 2
        public static final int CardView_cardBackgroundColor = 2;

        // 3
        public static final int CardView_cardCornerRadius = 3;

        // 4
        public static final int CardView_cardElevation = 4;

        // 5
        public static final int CardView_cardMaxElevation = 5;

        // 6
        public static final int CardView_cardPreventCornerOverlap = 6;

        // 7
        public static final int CardView_cardUseCompatPadding = 7;

        // 8
        public static final int CardView_contentPadding = 8;

        // 9
        public static final int CardView_contentPaddingBottom = 9;

        // 10
        public static final int CardView_contentPaddingLeft = 10;

        // 11
        public static final int CardView_contentPaddingRight = 11;

        // 12
        public static final int CardView_contentPaddingTop = 12;
    }
}
