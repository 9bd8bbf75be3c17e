package com.example.kbattery;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int slide_in_bottom = 0x7f01002c;
        public static int slide_out_bottom = 0x7f01002d;
    }

    public static final class color {
        private color() {}

        public static int background = 0x7f05001d;
        public static int blue = 0x7f050022;
        public static int color = 0x7f050031;
        public static int colorAccent = 0x7f050032;
        public static int colorPrimary = 0x7f050033;
        public static int colorPrimaryDark = 0x7f050034;
        public static int error = 0x7f05005f;
        public static int error_container = 0x7f050062;
        public static int gray = 0x7f050065;
        public static int gray_light = 0x7f050066;
        public static int green = 0x7f050067;
        public static int inverse_on_surface = 0x7f05006a;
        public static int inverse_surface = 0x7f05006b;
        public static int nav_icon_color_selector = 0x7f0502f7;
        public static int on_background = 0x7f0502fa;
        public static int on_error = 0x7f0502fb;
        public static int on_error_container = 0x7f0502fc;
        public static int on_primary = 0x7f0502fd;
        public static int on_primary_container = 0x7f0502fe;
        public static int on_secondary = 0x7f0502ff;
        public static int on_secondary_container = 0x7f050300;
        public static int on_surface = 0x7f050301;
        public static int on_surface_variant = 0x7f050302;
        public static int on_tertiary = 0x7f050303;
        public static int on_tertiary_container = 0x7f050304;
        public static int outline = 0x7f050305;
        public static int outline_variant = 0x7f050306;
        public static int primary = 0x7f050307;
        public static int primary_container = 0x7f050308;
        public static int primary_inverse = 0x7f05030b;
        public static int red = 0x7f050312;
        public static int secondary = 0x7f050315;
        public static int secondary_container = 0x7f050316;
        public static int surface = 0x7f05031b;
        public static int surface_container = 0x7f05031c;
        public static int surface_variant = 0x7f05031d;
        public static int switch_thumb = 0x7f05031e;
        public static int switch_thumb_off = 0x7f050325;
        public static int switch_thumb_on = 0x7f050326;
        public static int switch_track = 0x7f050327;
        public static int switch_track_off = 0x7f050328;
        public static int switch_track_on = 0x7f050329;
        public static int tertiary = 0x7f05032a;
        public static int tertiary_container = 0x7f05032b;
        public static int transparent = 0x7f05032e;
        public static int white = 0x7f050331;
    }

    public static final class dimen {
        private dimen() {}

        public static int button_radius = 0x7f060052;
        public static int corner_radius = 0x7f06005e;
        public static int dialog_min_width = 0x7f060090;
        public static int margin_large = 0x7f06021e;
        public static int margin_medium = 0x7f06021f;
        public static int margin_small = 0x7f060220;
    }

    public static final class drawable {
        private drawable() {}

        public static int aifadian = 0x7f070077;
        public static int baseline_star_border_24 = 0x7f07007a;
        public static int battery_30 = 0x7f07007b;
        public static int battery_50 = 0x7f07007c;
        public static int battery_70 = 0x7f07007d;
        public static int battery_charging_30 = 0x7f07007e;
        public static int battery_charging_50 = 0x7f07007f;
        public static int battery_charging_70 = 0x7f070080;
        public static int battery_charging_full = 0x7f070081;
        public static int battery_charging_low = 0x7f070082;
        public static int battery_full = 0x7f070083;
        public static int battery_low = 0x7f070084;
        public static int card_background = 0x7f07008d;
        public static int chajian = 0x7f07008e;
        public static int chatou = 0x7f07008f;
        public static int chenjindong = 0x7f070090;
        public static int circle_background = 0x7f070091;
        public static int circle_background_gray = 0x7f070092;
        public static int coolapk_png = 0x7f070093;
        public static int dialog_rounded_background = 0x7f070099;
        public static int fankui = 0x7f07009a;
        public static int game = 0x7f07009b;
        public static int huishou = 0x7f07009c;
        public static int ic_charging = 0x7f0700a4;
        public static int ic_checkbox = 0x7f0700a5;
        public static int ic_discharging = 0x7f0700a8;
        public static int ic_home = 0x7f0700a9;
        public static int ic_launcher_background = 0x7f0700ab;
        public static int ic_launcher_foreground = 0x7f0700ac;
        public static int ic_settings = 0x7f0700b5;
        public static int icon_png = 0x7f0700b6;
        public static int jiuyue = 0x7f0700b7;
        public static int k1 = 0x7f0700b8;
        public static int kangjuchi = 0x7f0700b9;
        public static int kebai1 = 0x7f0700ba;
        public static int md3_progress_drawable = 0x7f0700d0;
        public static int monster = 0x7f0700d1;
        public static int mubei = 0x7f0700f7;
        public static int progress_bar_gradient = 0x7f070106;
        public static int qq = 0x7f070107;
        public static int round_bg = 0x7f070108;
        public static int round_button = 0x7f070109;
        public static int round_button_accent = 0x7f07010a;
        public static int rounded_dialog_background = 0x7f07010b;
        public static int ruoxi = 0x7f07010c;
        public static int shandian = 0x7f07010d;
        public static int status_dot_red = 0x7f07010e;
        public static int wendu = 0x7f070112;
        public static int xn = 0x7f070113;
        public static int yuancai = 0x7f070114;
        public static int zuozhe1 = 0x7f070115;
    }

    public static final class id {
        private id() {}

        public static int app_icon = 0x7f080051;
        public static int app_name = 0x7f080052;
        public static int author_card = 0x7f080056;
        public static int author_card_1 = 0x7f080057;
        public static int author_card_2 = 0x7f080058;
        public static int author_card_3 = 0x7f080059;
        public static int author_card_4 = 0x7f08005a;
        public static int avgPowerConsumption = 0x7f08005f;
        public static int batteryCapacity = 0x7f080062;
        public static int batteryIcon = 0x7f080063;
        public static int batteryPercentage = 0x7f080064;
        public static int batteryProgress = 0x7f080065;
        public static int batteryStatus = 0x7f080066;
        public static int batteryStatusCard = 0x7f080067;
        public static int blank_view = 0x7f08006b;
        public static int bottom_navigation = 0x7f08006e;
        public static int btn_battery = 0x7f080073;
        public static int btn_custom_add = 0x7f080074;
        public static int btn_daily = 0x7f080075;
        public static int btn_default = 0x7f080076;
        public static int btn_disable = 0x7f080077;
        public static int btn_disable_color = 0x7f080078;
        public static int btn_enable = 0x7f080079;
        public static int btn_enable_color = 0x7f08007a;
        public static int btn_mode = 0x7f08007b;
        public static int btn_more = 0x7f08007c;
        public static int btn_optimization = 0x7f08007d;
        public static int btn_performance = 0x7f08007e;
        public static int btn_power_saving = 0x7f08007f;
        public static int capacityCard = 0x7f080084;
        public static int card_adaptation = 0x7f080085;
        public static int card_additional_features = 0x7f080086;
        public static int card_mode = 0x7f080087;
        public static int card_output = 0x7f080088;
        public static int card_switch = 0x7f080089;
        public static int card_switch_color = 0x7f08008a;
        public static int check_box = 0x7f080094;
        public static int coloros_card = 0x7f08009f;
        public static int content_layout = 0x7f0800a8;
        public static int deselect_all_button = 0x7f0800ba;
        public static int dialog_cancel = 0x7f0800c1;
        public static int dialog_confirm = 0x7f0800c2;
        public static int dialog_message = 0x7f0800c3;
        public static int dialog_title = 0x7f0800c4;
        public static int display_settings_card = 0x7f0800cc;
        public static int donate_card = 0x7f0800cd;
        public static int empty_text_view = 0x7f0800e0;
        public static int feedback_card = 0x7f0800e9;
        public static int float_icon = 0x7f0800f5;
        public static int hyperos_card = 0x7f08010b;
        public static int iv_mode_indicator = 0x7f08011c;
        public static int k_scheduler_card = 0x7f08011f;
        public static int lastFullChargeTime = 0x7f080121;
        public static int ll_mode_buttons = 0x7f08012b;
        public static int ll_mode_buttons2 = 0x7f08012c;
        public static int ll_mode_container = 0x7f08012d;
        public static int main = 0x7f08012f;
        public static int manual_card = 0x7f080130;
        public static int md3_progress_bar = 0x7f08014a;
        public static int memory_settings_card = 0x7f08014b;
        public static int package_name = 0x7f080194;
        public static int page_1 = 0x7f080196;
        public static int page_2 = 0x7f080197;
        public static int powerCard = 0x7f0801a6;
        public static int progress_text = 0x7f0801aa;
        public static int qq_group_card = 0x7f0801ab;
        public static int radio_disable = 0x7f0801ad;
        public static int radio_group_k_scheduler = 0x7f0801ae;
        public static int radio_pure = 0x7f0801af;
        public static int radio_smooth = 0x7f0801b0;
        public static int recycler_view = 0x7f0801b3;
        public static int remainingTime = 0x7f0801b4;
        public static int search_edit_text = 0x7f0801cc;
        public static int select_all_button = 0x7f0801d2;
        public static int selected_app_info = 0x7f0801d5;
        public static int selected_apps_chip_group = 0x7f0801d6;
        public static int statisticsCard = 0x7f0801f9;
        public static int statusIcon = 0x7f0801fa;
        public static int sv_output = 0x7f080200;
        public static int switch_coloros_1 = 0x7f080201;
        public static int switch_coloros_2 = 0x7f080202;
        public static int switch_coloros_3 = 0x7f080203;
        public static int switch_direct_power = 0x7f080204;
        public static int switch_float_window = 0x7f080205;
        public static int switch_hyperos_gaming = 0x7f080206;
        public static int switch_memory_recycle = 0x7f080207;
        public static int switch_refresh_rate = 0x7f080208;
        public static int switch_tombstone = 0x7f080209;
        public static int switch_true_tone = 0x7f08020a;
        public static int switch_virtual_vaa = 0x7f08020b;
        public static int titleCard = 0x7f08022c;
        public static int toolbar = 0x7f080230;
        public static int tv_battery = 0x7f08023c;
        public static int tv_battery_note = 0x7f08023d;
        public static int tv_current_mode = 0x7f08023e;
        public static int tv_enhancement_details = 0x7f08023f;
        public static int tv_mode = 0x7f080240;
        public static int tv_mode_note = 0x7f080241;
        public static int tv_more = 0x7f080242;
        public static int tv_more_note = 0x7f080243;
        public static int tv_optimization = 0x7f080244;
        public static int tv_optimization_note = 0x7f080245;
        public static int tv_output = 0x7f080246;
        public static int usageTimeCard = 0x7f08024b;
        public static int usedTime = 0x7f08024d;
        public static int view_pager = 0x7f080250;
    }

    public static final class layout {
        private layout() {}

        public static int activity_author = 0x7f0b001c;
        public static int activity_battery = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_mode = 0x7f0b001f;
        public static int activity_more_features = 0x7f0b0020;
        public static int activity_optimization = 0x7f0b0021;
        public static int dialog_app_list = 0x7f0b0032;
        public static int dialog_update = 0x7f0b0033;
        public static int float_window = 0x7f0b0034;
        public static int fragment_1 = 0x7f0b0035;
        public static int fragment_2 = 0x7f0b0036;
        public static int item_app = 0x7f0b0039;
        public static int md3_progress_dialog = 0x7f0b004d;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int battery_life = 0x7f10001e;
        public static int mode_selection = 0x7f10009d;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Kbattery = 0x7f110059;
        public static int CustomSwitchStyle = 0x7f110123;
        public static int RoundCornerDialog = 0x7f110149;
        public static int ShapeAppearance_KBattery_Medium = 0x7f11015b;
        public static int Theme_Kbattery = 0x7f11022e;
        public static int Theme_Kbattery_Night = 0x7f11022f;
        public static int Theme_Kbattery_NoActionBar = 0x7f110230;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
    }
}
