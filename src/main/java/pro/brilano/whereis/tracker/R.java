package pro.brilano.whereis.tracker;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f02000f;
        public static int widget_background = 0x7f020017;
        public static int text = 0x7f020015;
        public static int text_secondary = 0x7f020016;
        public static int mode_standby = 0x7f020012;
        public static int mode_normal = 0x7f020011;
        public static int mode_active = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f04001b;
        public static int ic_notification = 0x7f04001c;
        public static int widget_background = 0x7f04002e;
        public static int mode_chip_standby = 0x7f040020;
        public static int mode_chip_normal = 0x7f04001e;
        public static int mode_chip_active = 0x7f04001d;
        public static int mode_chip_off = 0x7f04001f;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f070000;
        public static int journal_row = 0x7f070004;
        public static int widget = 0x7f07000b;
        public static int widget_mode = 0x7f07000c;
        public static int widget_modes = 0x7f07000d;
    }

    public static final class id {
        private id() {}

        public static int version = 0x7f050078;
        public static int status = 0x7f050061;
        public static int permission_location = 0x7f050057;
        public static int permission_background = 0x7f050055;
        public static int permission_notifications = 0x7f050058;
        public static int permission_activity = 0x7f050054;
        public static int permission_battery = 0x7f050056;
        public static int mode_standby = 0x7f050049;
        public static int mode_normal = 0x7f050047;
        public static int mode_active = 0x7f050042;
        public static int mode_hint = 0x7f050046;
        public static int update = 0x7f050077;
        public static int gps_always_on = 0x7f050036;
        public static int full_gnss_tracking = 0x7f050035;
        public static int toggle = 0x7f050075;
        public static int settings_button = 0x7f05005d;
        public static int journal = 0x7f05003e;
        public static int clear = 0x7f05002c;
        public static int copy = 0x7f05002d;
        public static int interval = 0x7f05003c;
        public static int normal_interval = 0x7f050050;
        public static int standby_interval = 0x7f050060;
        public static int server = 0x7f05005c;
        public static int device_id = 0x7f050030;
        public static int token = 0x7f050076;
        public static int force_gps_chip = 0x7f050033;
        public static int debug = 0x7f05002f;
        public static int save = 0x7f05005b;
        public static int mode_group = 0x7f050045;
        public static int settings_panel = 0x7f05005e;
        public static int mode_auto = 0x7f050043;
        public static int mode_current = 0x7f050044;
        public static int mode_root = 0x7f050048;
        public static int widget_root = 0x7f05007e;
        public static int widget_state = 0x7f05007f;
        public static int widget_detail = 0x7f05007d;
        public static int modes_title = 0x7f05004d;
        public static int modes_standby = 0x7f05004c;
        public static int modes_normal = 0x7f05004b;
        public static int modes_active = 0x7f05004a;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int widget_modes = 0x7f090020;
        public static int widget_description = 0x7f09001c;
        public static int widget_mode_normal_standby = 0x7f09001f;
        public static int widget_mode_active_standby = 0x7f09001e;
        public static int widget_mode_active_normal = 0x7f09001d;
    }

    public static final class style {
        private style() {}

        public static int Theme_Whereis = 0x7f0a0006;
        public static int SettingLabel = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}

        public static int widget_info = 0x7f0c0000;
        public static int widget_modes = 0x7f0c0004;
        public static int widget_mode_normal_standby = 0x7f0c0003;
        public static int widget_mode_active_standby = 0x7f0c0002;
        public static int widget_mode_active_normal = 0x7f0c0001;
    }
}
