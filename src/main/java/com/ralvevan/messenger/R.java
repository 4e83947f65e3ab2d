package com.ralvevan.messenger;

public final class R {

    private R() {}

    public static final class color {

        public static int brand = 2131034145;
        public static int brand_dark = 2131034146;
        public static int launcher_background = 2131034220;

        private color() {}
    }

    public static final class drawable {

        public static int chat_list_brand_background_v2 = 2131165313;
        public static int ic_attach = 2131165341;
        public static int ic_back = 2131165342;
        public static int ic_call = 2131165343;
        public static int ic_camera_flip = 2131165350;
        public static int ic_chats = 2131165351;
        public static int ic_chevron_down_small = 2131165352;
        public static int ic_chevron_right = 2131165353;
        public static int ic_compose_chat = 2131165356;
        public static int ic_contact_share = 2131165357;
        public static int ic_contacts = 2131165358;
        public static int ic_copy = 2131165359;
        public static int ic_delete = 2131165360;
        public static int ic_download = 2131165361;
        public static int ic_edit = 2131165362;
        public static int ic_eye_closed = 2131165363;
        public static int ic_eye_open = 2131165364;
        public static int ic_file = 2131165365;
        public static int ic_forward = 2131165366;
        public static int ic_group_add = 2131165367;
        public static int ic_info = 2131165368;
        public static int ic_jump_to_latest_generated = 2131165369;
        public static int ic_launcher_artwork = 2131165371;
        public static int ic_launcher_foreground = 2131165372;
        public static int ic_live_heading_marker = 2131165373;
        public static int ic_location = 2131165374;
        public static int ic_location_share = 2131165375;
        public static int ic_lock_white = 2131165376;
        public static int ic_logout = 2131165377;
        public static int ic_mic = 2131165381;
        public static int ic_mic_off = 2131165382;
        public static int ic_music = 2131165387;
        public static int ic_pin = 2131165388;
        public static int ic_profile = 2131165389;
        public static int ic_qr_code = 2131165390;
        public static int ic_recenter = 2131165391;
        public static int ic_refresh_map = 2131165392;
        public static int ic_reply = 2131165393;
        public static int ic_search_people = 2131165395;
        public static int ic_security_shield = 2131165396;
        public static int ic_send = 2131165397;
        public static int ic_settings = 2131165398;
        public static int ic_smile = 2131165399;
        public static int ic_speaker = 2131165400;
        public static int ic_stop = 2131165401;
        public static int ic_theme_moon = 2131165402;
        public static int ic_theme_sun = 2131165403;
        public static int ic_video_circle = 2131165404;
        public static int ic_video_note = 2131165405;
        public static int ic_videocall = 2131165406;
        public static int ic_videocall_off = 2131165407;
        public static int live_heading_marker = 2131165409;
        public static int profile_header_ralvevan_v1 = 2131165482;
        public static int qr_card_background_ralvevan_v1 = 2131165483;
        public static int qr_center_mark_ralvevan_v1 = 2131165484;
        public static int qr_center_mark_ralvevan_v2 = 2131165485;
        public static int wallpaper_ralvevan_day = 2131165489;
        public static int wallpaper_ralvevan_night = 2131165490;
        public static int wallpaper_ralvevan_ocean = 2131165491;

        private drawable() {}
    }

    public static final class id {

        public static int swipe_back_exclusion = 2131231119;

        private id() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {

        public static int gcm_defaultSenderId = 2131755078;
        public static int google_api_key = 2131755079;
        public static int google_app_id = 2131755080;
        public static int google_crash_reporting_api_key = 2131755081;
        public static int google_storage_bucket = 2131755082;
        public static int project_id = 2131755191;

        private string() {}
    }

    public static final class style {

        public static int Theme_RalvevanMessenger = 2131821067;
        public static int Theme_RalvevanMessenger_Translucent = 2131821068;

        private style() {}
    }

    public static final class xml {

        public static int file_paths = 2131951616;

        private xml() {}
    }
}
