package com.solrovan.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int accent_orange = 2131034141;
        public static int accent_purple = 2131034142;
        public static int accent_red = 2131034143;
        public static int bg_dark = 2131034150;
        public static int card_bg = 2131034161;
        public static int card_stroke = 2131034162;
        public static int progress_track = 2131034876;
        public static int text_muted = 2131034889;
        public static int text_primary = 2131034890;
        public static int text_secondary = 2131034891;
        private color() {}
    }

    public static final class drawable {
        public static int btn_rounded = 2131165313;
        public static int card_background = 2131165314;
        private drawable() {}
    }

    public static final class id {
        public static int btnAbsolve = 2131230818;
        public static int btnAddStepsManual = 2131230819;
        public static int btnAddWater250 = 2131230820;
        public static int btnAddWater500 = 2131230821;
        public static int btnAddWater750 = 2131230822;
        public static int btnResetWater = 2131230823;
        public static int etConfession = 2131230905;
        public static int progressSteps = 2131231080;
        public static int progressWater = 2131231081;
        public static int tvAbsolutionMessage = 2131231202;
        public static int tvCloudStatus = 2131231203;
        public static int tvStepGoalText = 2131231204;
        public static int tvStepSensorStatus = 2131231205;
        public static int tvStepsCount = 2131231206;
        public static int tvWaterAmount = 2131231207;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int confession_title = 2131689519;
        public static int hair_title = 2131689525;
        public static int prs_title = 2131689634;
        public static int steps_title = 2131689642;
        public static int today_headline = 2131689643;
        public static int water_title = 2131689644;
        private string() {}
    }

    public static final class style {
        public static int Theme_Solrovan = 2131755559;
        private style() {}
    }
}
