package com.velvitix.crgame;

public final class R {
    private R() {
    }

    public static final class integer {
        public static int com_vk_sdk_AppId = 2131296261;
        public static int line_channel_id = 2131296267;
        public static int msdk_application_id = 2131296297;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher_background = 2131492866;
        public static int ic_launcher_foreground = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689505;
        public static int facebook_app_id = 2131689577;
        public static int facebook_client_token = 2131689578;
        public static int facebook_provider_authority = 2131689579;
        public static int fb_login_protocol_scheme = 2131689583;
        public static int game_package_name = 2131689585;
        public static int game_services_oauth_client_id = 2131689586;
        public static int game_services_project_id = 2131689587;
        public static int game_view_content_description = 2131689588;
        public static int google_client_id = 2131689594;
        public static int hms_client_appid = 2131689598;
        public static int hms_client_cpid = 2131689599;
        public static int msdk_application_key = 2131689638;
        public static int msdk_push_app_key = 2131689639;
        public static int msdk_variant_property = 2131689641;
        public static int tiktok_client_key = 2131689690;
        public static int twitter_key = 2131689692;
        public static int twitter_secret = 2131689694;

        private string() {
        }
    }
}
