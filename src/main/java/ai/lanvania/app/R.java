package ai.lanvania.app;

/** Resource ids. */
public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int app_name = 0x7f020008;

        // Sign-in.
        public static int signin_title = 0x7f020036;
        public static int signin_step_open = 0x7f020034;
        public static int signin_step_google = 0x7f020033;
        public static int signin_step_code = 0x7f020032;
        public static int signin_code_hint = 0x7f02002b;
        public static int signin_submit = 0x7f020035;
        public static int signin_working = 0x7f020037;
        public static int signin_no_network = 0x7f02002e;
        public static int signin_wrong_code = 0x7f020038;
        public static int signin_refused_country = 0x7f02002f;
        public static int signin_refused_country_unknown = 0x7f020030;
        public static int signin_google_only = 0x7f02002d;
        public static int signin_signed_out = 0x7f020031;
        public static int signin_failed = 0x7f02002c;

        // The drone list.
        public static int drones_title = 0x7f020025;
        public static int drones_loading = 0x7f020023;
        public static int drones_none = 0x7f020024;
        public static int drones_failed = 0x7f020022;
        public static int try_again = 0x7f02003d;
        public static int drone_live = 0x7f02001e;
        public static int drone_stall = 0x7f020020;
        public static int drone_back = 0x7f02001d;
        public static int drone_offline = 0x7f02001f;

        // Organisations.
        public static int orgs_title = 0x7f020028;
        public static int orgs_failed = 0x7f020026;
        public static int orgs_switch_failed = 0x7f020027;
        public static int sign_out = 0x7f020029;
        public static int sign_out_confirm = 0x7f02002a;

        // Video.
        public static int video_connecting = 0x7f02003f;
        public static int video_link_lost = 0x7f020041;
        public static int video_no_video = 0x7f020042;
        public static int video_not_allowed = 0x7f020043;
        public static int video_busy = 0x7f02003e;
        public static int video_wrong_display = 0x7f020044;
        public static int video_could_not_connect = 0x7f020040;

        // Piloting controls.
        public static int action_roll = 0x7f020003;
        public static int action_pitch = 0x7f020002;
        public static int action_yaw = 0x7f020005;
        public static int action_climb = 0x7f020000;
        public static int action_zoom = 0x7f020006;
        public static int action_tilt = 0x7f020004;
        public static int action_pan = 0x7f020001;
        public static int action_zoom_level = 0x7f020007;
        public static int stick_not_used = 0x7f02003b;

        // Sticks.
        public static int control_sticks = 0x7f020019;
        public static int stick_right = 0x7f02003c;
        public static int stick_left = 0x7f02003a;
        public static int stick_ld1 = 0x7f020039;

        // Control state.
        public static int control_taking = 0x7f02001a;
        public static int control_lost_more = 0x7f02000a;
        public static int control_refused = 0x7f020017;
        public static int control_no_board = 0x7f02000c;
        public static int control_no_profile = 0x7f02000e;
        public static int control_other_dashboard = 0x7f020012;
        public static int control_other_someone_dashboard = 0x7f020015;
        public static int control_other_rc = 0x7f020014;
        public static int control_other_someone_rc = 0x7f020016;
        public static int control_other_more = 0x7f020013;
        public static int control_you_fly = 0x7f02001b;
        public static int control_you_move_camera = 0x7f02001c;
        public static int control_held_you = 0x7f020009;
        public static int control_lost_title = 0x7f02000b;
        public static int control_not_connected_title = 0x7f020011;
        public static int control_not_connected = 0x7f020010;
        public static int control_refused_title = 0x7f020018;
        public static int control_no_board_title = 0x7f02000d;
        public static int control_no_profile_title = 0x7f02000f;

        public static int drones_count_none = 0x7f020021;
    }

    public static final class xml {

        private xml() {}

        public static int data_extraction_rules = 0x7f030000;
    }

    public static final class plurals {

        private plurals() {}

        public static int drones_count = 0x7f010000;
    }
}
