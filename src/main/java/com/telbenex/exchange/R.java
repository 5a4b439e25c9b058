package com.telbenex.exchange;

public final class R {
    private R() {}

    public static final class color {
        public static int djex_blue = 0x7f020004;
        public static int djex_cyan = 0x7f020005;
        public static int djex_ice_bg = 0x7f020006;
        public static int djex_navy = 0x7f020007;
        public static int djex_surface = 0x7f020008;

        private color() {}
    }

    public static final class drawable {
        public static int djex_app_icon = 0x7f040000;
        public static int djex_splash_bg = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int ic_stat_network = 0x7f04000a;

        private drawable() {}
    }

    public static final class font {
        public static int plus_jakarta_sans = 0x7f050000;
        public static int space_grotesk = 0x7f050001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int cd_offline_logo = 0x7f0a0009;
        public static int cd_page_loading_progress = 0x7f0a000a;
        public static int cd_splash_background = 0x7f0a000b;
        public static int cd_splash_loader = 0x7f0a000c;
        public static int dialog_confirm = 0x7f0a0011;
        public static int dialog_confirm_default = 0x7f0a0012;
        public static int dialog_prompt_default = 0x7f0a0013;
        public static int notification_channel_network_desc = 0x7f0a0052;
        public static int notification_channel_network_name = 0x7f0a0053;
        public static int notification_offline_body = 0x7f0a0054;
        public static int notification_offline_title = 0x7f0a0055;
        public static int notification_online_body = 0x7f0a0056;
        public static int notification_online_title = 0x7f0a0057;
        public static int offline_badge = 0x7f0a0058;
        public static int offline_network_settings = 0x7f0a0059;
        public static int offline_reconnecting = 0x7f0a005a;
        public static int offline_retry = 0x7f0a005b;
        public static int offline_subtitle = 0x7f0a005c;
        public static int offline_title = 0x7f0a005d;
        public static int online_banner_message = 0x7f0a005e;
        public static int toast_action_completed = 0x7f0a0069;
        public static int toast_camera_enabled = 0x7f0a006a;
        public static int toast_camera_permission_denied = 0x7f0a006b;
        public static int toast_camera_unavailable = 0x7f0a006c;
        public static int toast_connection_interrupted = 0x7f0a006d;
        public static int toast_external_app_unavailable = 0x7f0a006e;
        public static int toast_file_attached = 0x7f0a006f;
        public static int toast_offline_detected = 0x7f0a0070;
        public static int toast_opening_external = 0x7f0a0071;
        public static int toast_photo_attached = 0x7f0a0072;
        public static int toast_press_back_again = 0x7f0a0073;
        public static int toast_refreshing = 0x7f0a0074;
        public static int toast_still_offline = 0x7f0a0075;
        public static int upload_cancel = 0x7f0a0078;
        public static int upload_option_camera = 0x7f0a0079;
        public static int upload_option_camera_desc = 0x7f0a007a;
        public static int upload_option_files = 0x7f0a007b;
        public static int upload_option_files_desc = 0x7f0a007c;
        public static int upload_option_gallery = 0x7f0a007d;
        public static int upload_option_gallery_desc = 0x7f0a007e;
        public static int upload_sheet_subtitle = 0x7f0a007f;
        public static int upload_sheet_title = 0x7f0a0080;

        private string() {}
    }

    public static final class style {
        public static int Theme_DjexExchange = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;

        private xml() {}
    }
}
