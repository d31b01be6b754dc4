package com.ixtefen.sdk.android.payment.ui;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int picker_header_text_color = 0x7f05025d;
        public static int picker_sub_text_color = 0x7f05025e;
    }

    public static final class drawable {
        private drawable() {}

        public static int msdk_blue_btn = 0x7f0700bd;
        public static int msdk_icon_promo = 0x7f0700be;
        public static int msdk_payment_icon = 0x7f0700bf;
        public static int msdk_picker_corner = 0x7f0700c0;
    }

    public static final class id {
        private id() {}

        public static int currency_amount = 0x7f080096;
        public static int currency_amount_button = 0x7f080097;
        public static int item_place_holder = 0x7f0800f6;
        public static int picker_header_text = 0x7f080160;
        public static int picker_item_desc = 0x7f080161;
        public static int picker_item_icon = 0x7f080162;
        public static int picker_item_list = 0x7f080163;
        public static int progress_view = 0x7f08016a;
        public static int promotionTextIcon = 0x7f08016b;
        public static int retry_btn = 0x7f080170;
    }

    public static final class layout {
        private layout() {}

        public static int activity_denomination = 0x7f0b001d;
        public static int msdk_picker_denomination_item_view = 0x7f0b0050;
        public static int msdk_picker_view = 0x7f0b0051;
    }
}
