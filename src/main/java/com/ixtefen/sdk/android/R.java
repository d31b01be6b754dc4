package com.ixtefen.sdk.android;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int maxHeight = 0x7f03029d;
    }

    public static final class color {
        private color() {}

        public static int black_45 = 0x7f050021;
        public static int black_85 = 0x7f050022;
        public static int divider = 0x7f050078;
        public static int white_80 = 0x7f05027a;
    }

    public static final class dimen {
        private dimen() {}

        public static int msdk_common_dialog_icon_size = 0x7f060178;
        public static int msdk_common_text_size_picker = 0x7f060179;
    }

    public static final class drawable {
        private drawable() {}

        public static int loading_bg = 0x7f0700aa;
    }

    public static final class id {
        private id() {}

        public static int msdk_tag_id_for_load_image_job = 0x7f080126;
    }

    public static final class layout {
        private layout() {}

        public static int loading_dialog = 0x7f0b003d;
    }

    public static final class string {
        private string() {}

        public static int back_button_text = 0x7f0f0023;
        public static int bonus = 0x7f0f0024;
        public static int close_button_text = 0x7f0f0033;
        public static int copy_to_clipboard = 0x7f0f005f;
        public static int copy_to_clipboard_failed = 0x7f0f0060;
        public static int create = 0x7f0f0062;
        public static int garena_sdk_login_ui_desc = 0x7f0f0075;
        public static int garena_sdk_login_ui_title = 0x7f0f0076;
        public static int okay = 0x7f0f00ce;
        public static int recover_guest_permission_rationale = 0x7f0f00d5;
        public static int retry = 0x7f0f00d6;
        public static int share_sheet_title = 0x7f0f00d8;
        public static int topup = 0x7f0f00db;
        public static int twitter_post_tweet = 0x7f0f00dd;
        public static int webview_init_error_desc = 0x7f0f00df;
        public static int webview_init_error_title = 0x7f0f00e0;
    }

    public static final class style {
        private style() {}

        public static int Activity_BackgroundDim = 0x7f100000;
        public static int Activity_FadeInOut = 0x7f100001;
        public static int AppFullScreenTheme = 0x7f10000a;
        public static int AppFullScreenTheme_Translucent = 0x7f10000b;
        public static int LoadingDialog = 0x7f100116;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] MaxHeightScrollView = {
                0x7f03029d
        };
        public static int MaxHeightScrollView_maxHeight = 0;
    }

    public static final class xml {
        private xml() {}

        public static int shared_file_paths = 0x7f120008;
    }
}
