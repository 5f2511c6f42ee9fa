package com.ralrilia.cooking.madness;

public final class R {
    private R() {}

    public static final class color {
        public static int chat_input_text = 2131099709;
        public static int common_gray_83 = 2131099749;
        public static int common_green = 2131099750;
        public static int progress_bar = 2131100483;
        public static int white = 2131100527;

        private color() {}
    }

    public static final class drawable {
        public static int age_appropriate = 2131230843;
        public static int ic_stat_name = 2131231018;
        public static int isbn = 2131231026;
        public static int splash_background = 2131231208;
        public static int zenjoy = 2131231214;

        private drawable() {}
    }

    public static final class id {
        public static int TKTriggerTestEventFragment = 2131296268;
        public static int back_to_debug_fragment = 2131296464;
        public static int core_nav = 2131296552;
        public static int fragment_common_listview = 2131296677;
        public static int fragment_module_issues = 2131296679;
        public static int fragment_tk_only_once_record = 2131296680;
        public static int fragment_tk_user_act_event_detail = 2131296681;
        public static int fragment_tk_user_act_events = 2131296682;
        public static int fragment_zen_core_modules = 2131296683;
        public static int open_trigger_test_event_fragment = 2131296930;
        public static int splash_age_appropriate = 2131297043;
        public static int splash_isbn = 2131297044;
        public static int splash_zenjoy = 2131297045;
        public static int tk_debug_activity_nav = 2131297111;
        public static int tk_debug_dest = 2131297112;
        public static int tk_eventlog_item_detail_dest = 2131297114;
        public static int tk_eventloglist_dest = 2131297115;
        public static int tk_eventlogmenu_dest = 2131297116;
        public static int tk_runtime_dest = 2131297117;

        private id() {}
    }

    public static final class layout {
        public static int splash_layout = 2131493143;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class navigation {
        public static int core_nav = 2131755008;
        public static int tk_debug_activity_nav = 2131755009;

        private navigation() {}
    }

    public static final class string {
        public static int GamePreview = 2131886080;
        public static int app_host = 2131886179;
        public static int app_id = 2131886180;
        public static int app_name = 2131886181;
        public static int app_path = 2131886182;
        public static int app_scheme = 2131886183;
        public static int authorities = 2131886188;
        public static int bugly_id = 2131886199;
        public static int deep_link_scheme = 2131886234;
        public static int local_channel_description = 2131886276;
        public static int local_channel_id = 2131886277;
        public static int local_channel_name = 2131886278;
        public static int res_folder_name = 2131886404;

        private string() {}
    }

    public static final class style {
        public static int Animation = 2131951619;
        public static int CK_Theme_AppCompat_Light_NoActionBar_FullScreen = 2131951910;
        public static int GameTheme = 2131951914;
        public static int SplashTheme = 2131952070;
        public static int TortaNixFullscreen = 2131952812;

        private style() {}
    }

    public static final class xml {
        public static int file_provider_paths = 2132082688;
        public static int network_security_config = 2132082689;

        private xml() {}
    }
}
