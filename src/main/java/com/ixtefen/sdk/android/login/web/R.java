package com.ixtefen.sdk.android.login.web;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int tv_back = 0x7f0801ec;
        public static int tv_close = 0x7f0801ed;
        public static int webview = 0x7f0801fe;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login_web_auth = 0x7f0b001e;
    }
}
