package com.lanrelor.neobeacons;

public final class R {
    public static final class anim {
    }
    public static final class attr {
    }
    public static final class bool {
    }
    public static final class color {
    }
    public static final class dimen {
    }
    public static final class drawable {
        public static final int close=0x7f020000;
    }
    public static final class id {
        public static final int none=0x7f080003;
        public static final int normal=0x7f080005;
        public static final int videoView=0x7f08000e;
        public static final int webView=0x7f08000f;
    }
    public static final class integer {
    }
    public static final class layout {
        public static final int beacon_video=0x7f040000;
        public static final int beacon_webview=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f060012;
    }
    public static final class style {
        public static final int NeoBeaconTheme=0x7f0a0000;
    }
    public static final class styleable {
    }
}
