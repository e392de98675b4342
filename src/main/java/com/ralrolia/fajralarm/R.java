package com.ralrolia.fajralarm;

public final class R {
    public static final class string {
        public static final int answer = 2131099648;
        public static final int app_name = 2131099649;
        public static final int decline = 2131099650;
        public static final int incoming = 2131099651;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
    }
    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int activity_ring = 2130968577;
    }
    public static final class id {
        public static final int btnAnswer = 2130903040;
        public static final int btnDecline = 2130903041;
        public static final int btnPerms = 2130903042;
        public static final int btnSave = 2130903043;
        public static final int btnTest = 2130903044;
        public static final int btnTime = 2130903045;
        public static final int rbFajr = 2130903046;
        public static final int rbManual = 2130903047;
        public static final int rgMode = 2130903048;
        public static final int ringIcon = 2130903049;
        public static final int swEnabled = 2130903050;
        public static final int tvCaller = 2130903051;
        public static final int tvHint = 2130903052;
        public static final int tvIncoming = 2130903053;
        public static final int tvStatus = 2130903054;
        public static final int tvWhen = 2130903055;
    }
    public static final class drawable {
        public static final int circle_green = 2130837504;
        public static final int circle_red = 2130837505;
        public static final int circle_ring = 2130837506;
        public static final int gold_button = 2130837507;
        public static final int ic_phone = 2130837508;
        public static final int ic_phone_down = 2130837509;
        public static final int panel = 2130837510;
        public static final int pill = 2130837511;
        public static final int ring_bg = 2130837512;
    }
    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int Label = 2131165185;
        public static final int RingTheme = 2131165186;
    }
    public static final class color {
        public static final int cream = 2130771968;
        public static final int dim = 2130771969;
        public static final int gold = 2130771970;
        public static final int green = 2130771971;
        public static final int ground = 2130771972;
        public static final int panel = 2130771973;
        public static final int red = 2130771974;
    }
}
