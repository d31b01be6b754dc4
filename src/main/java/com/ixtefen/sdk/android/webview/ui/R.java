package com.ixtefen.sdk.android.webview.ui;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int navigation_bar_non_overlay = 0x7f050258;
        public static int navigation_bar_overlay = 0x7f050259;
    }

    public static final class drawable {
        private drawable() {}

        public static int com_ixtefen_sdk_android_browser = 0x7f070072;
        public static int com_ixtefen_sdk_android_close = 0x7f070073;
        public static int com_ixtefen_sdk_android_left = 0x7f070074;
        public static int com_ixtefen_sdk_android_left_disabled = 0x7f070075;
        public static int com_ixtefen_sdk_android_left_enabled = 0x7f070076;
        public static int com_ixtefen_sdk_android_refresh = 0x7f070077;
        public static int com_ixtefen_sdk_android_right = 0x7f070078;
        public static int com_ixtefen_sdk_android_right_disabled = 0x7f070079;
        public static int com_ixtefen_sdk_android_right_enabled = 0x7f07007a;
        public static int com_ixtefen_sdk_retry_btn_bg = 0x7f07007b;
        public static int com_ixtefen_sdk_retry_close_btn_bg = 0x7f07007c;
        public static int com_ixtefen_sdk_retry_dialog_bg = 0x7f07007d;
        public static int com_ixtefen_sdk_retry_ic_caution = 0x7f07007e;
        public static int com_ixtefen_sdk_retry_ic_close = 0x7f07007f;
        public static int com_ixtefen_sdk_retry_ic_retry = 0x7f070080;
    }

    public static final class id {
        private id() {}

        public static int btn_back = 0x7f080062;
        public static int btn_browser = 0x7f080063;
        public static int btn_close = 0x7f080064;
        public static int btn_forward = 0x7f080065;
        public static int btn_refresh = 0x7f080066;
        public static int btn_retry = 0x7f080067;
        public static int error_message_desc = 0x7f0800c6;
        public static int error_message_title = 0x7f0800c7;
        public static int ic_caution = 0x7f0800e9;
        public static int navigation_bar = 0x7f08013f;
        public static int root_bg = 0x7f080176;
        public static int tag_id = 0x7f0801b7;
        public static int tag_params = 0x7f0801bb;
        public static int tag_state = 0x7f0801bd;
        public static int web_view = 0x7f0801fd;
    }

    public static final class layout {
        private layout() {}

        public static int garena_sdk_activity_webview = 0x7f0b0037;
        public static int garena_sdk_layout_horizontal_navigation_bar = 0x7f0b0038;
        public static int garena_sdk_layout_vertical_navigation_bar = 0x7f0b0039;
        public static int garena_sdk_webview_error_overlay = 0x7f0b003a;
    }
}
