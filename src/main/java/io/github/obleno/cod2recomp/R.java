package io.github.obleno.cod2recomp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130771968;
    }

    public static final class drawable {
        private drawable() {}

        public static int channel_belmante = 2130837504;
        public static int channel_bruno = 2130837505;
        public static int ds_ic_about = 2130837506;
        public static int ds_ic_archive = 2130837507;
        public static int ds_ic_auto = 2130837508;
        public static int ds_ic_back = 2130837509;
        public static int ds_ic_backup = 2130837510;
        public static int ds_ic_bal = 2130837511;
        public static int ds_ic_check = 2130837512;
        public static int ds_ic_chev = 2130837513;
        public static int ds_ic_close = 2130837514;
        public static int ds_ic_compat = 2130837515;
        public static int ds_ic_copy = 2130837516;
        public static int ds_ic_diag = 2130837517;
        public static int ds_ic_download = 2130837518;
        public static int ds_ic_driver = 2130837519;
        public static int ds_ic_eco = 2130837520;
        public static int ds_ic_eraser = 2130837521;
        public static int ds_ic_error = 2130837522;
        public static int ds_ic_eye = 2130837523;
        public static int ds_ic_flask = 2130837524;
        public static int ds_ic_folder = 2130837525;
        public static int ds_ic_foldersearch = 2130837526;
        public static int ds_ic_github = 2130837527;
        public static int ds_ic_go = 2130837528;
        public static int ds_ic_heart = 2130837529;
        public static int ds_ic_languages = 2130837530;
        public static int ds_ic_layout = 2130837531;
        public static int ds_ic_link = 2130837532;
        public static int ds_ic_lock = 2130837533;
        public static int ds_ic_logout = 2130837534;
        public static int ds_ic_ok = 2130837535;
        public static int ds_ic_pad = 2130837536;
        public static int ds_ic_perf = 2130837537;
        public static int ds_ic_play = 2130837538;
        public static int ds_ic_reset = 2130837539;
        public static int ds_ic_restart = 2130837540;
        public static int ds_ic_share = 2130837541;
        public static int ds_ic_sharp = 2130837542;
        public static int ds_ic_shieldok = 2130837543;
        public static int ds_ic_shieldwarn = 2130837544;
        public static int ds_ic_sliders = 2130837545;
        public static int ds_ic_trash = 2130837546;
        public static int ds_ic_upload = 2130837547;
        public static int ds_ic_video = 2130837548;
        public static int ds_ic_warn = 2130837549;
        public static int ic_btn_ads = 2130837550;
        public static int ic_btn_binoculars = 2130837551;
        public static int ic_btn_fire = 2130837552;
        public static int ic_btn_frag = 2130837553;
        public static int ic_btn_jump = 2130837554;
        public static int ic_btn_melee = 2130837555;
        public static int ic_btn_objectives = 2130837556;
        public static int ic_btn_pause = 2130837557;
        public static int ic_btn_reload = 2130837558;
        public static int ic_btn_settings = 2130837559;
        public static int ic_btn_smoke = 2130837560;
        public static int ic_btn_stance = 2130837561;
        public static int ic_btn_switch = 2130837562;
        public static int ic_btn_use = 2130837563;
        public static int ic_launcher_foreground = 2130837564;
    }

    public static final class font {
        private font() {}

        public static int anton = 2130903040;
        public static int barlow_semi_condensed_semibold = 2130903041;
        public static int ebgaramond_title = 2130903042;
        public static int ebgaramond_ui = 2130903043;
        public static int ebgaramond_var = 2130903044;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130968576;
    }

    public static final class string {
        private string() {}

        public static int act_backup = 2131034112;
        public static int act_diag = 2131034113;
        public static int act_edit = 2131034114;
        public static int act_folder = 2131034115;
        public static int act_rebuild = 2131034116;
        public static int act_reset = 2131034117;
        public static int act_restore = 2131034118;
        public static int app_name = 2131034119;
        public static int auto = 2131034120;
        public static int busy_backup = 2131034121;
        public static int busy_copying = 2131034122;
        public static int busy_diag = 2131034123;
        public static int busy_installing = 2131034124;
        public static int busy_restore = 2131034125;
        public static int cat_controls = 2131034126;
        public static int cat_controls_sub = 2131034127;
        public static int cat_data = 2131034128;
        public static int cat_data_sub = 2131034129;
        public static int cat_diag = 2131034130;
        public static int cat_diag_sub = 2131034131;
        public static int cat_image = 2131034132;
        public static int cat_image_sub = 2131034133;
        public static int cat_perf = 2131034134;
        public static int cat_perf_sub = 2131034135;
        public static int choose = 2131034136;
        public static int confirm_restore = 2131034137;
        public static int controls_opacity = 2131034138;
        public static int controls_size = 2131034139;
        public static int controls_visible = 2131034140;
        public static int counter_0 = 2131034141;
        public static int counter_1 = 2131034142;
        public static int counter_2 = 2131034143;
        public static int counter_battery = 2131034144;
        public static int counter_driver = 2131034145;
        public static int counter_gpu = 2131034146;
        public static int counter_post = 2131034147;
        public static int counter_ram = 2131034148;
        public static int custom = 2131034149;
        public static int dialog_broken = 2131034150;
        public static int error_import = 2131034151;
        public static int error_lone_xex = 2131034152;
        public static int error_not_game = 2131034153;
        public static int error_space = 2131034154;
        public static int fsr_0 = 2131034155;
        public static int fsr_1 = 2131034156;
        public static int fsr_2 = 2131034157;
        public static int fsr_3 = 2131034158;
        public static int fsr_4 = 2131034159;
        public static int game_folder = 2131034160;
        public static int git_commit = 2131034161;
        public static int gyro_ads = 2131034162;
        public static int gyro_always = 2131034163;
        public static int gyro_off = 2131034164;
        public static int hint_back = 2131034165;
        public static int hint_select = 2131034166;
        public static int home_presents = 2131034167;
        public static int home_screen = 2131034168;
        public static int home_subtitle = 2131034169;
        public static int home_title = 2131034170;
        public static int menu_files = 2131034171;
        public static int menu_options = 2131034172;
        public static int menu_play = 2131034173;
        public static int menu_quit = 2131034174;
        public static int meta_broken = 2131034175;
        public static int meta_missing = 2131034176;
        public static int meta_ready = 2131034177;
        public static int off = 2131034178;
        public static int on = 2131034179;
        public static int opt_aa = 2131034180;
        public static int opt_aa_sub = 2131034181;
        public static int opt_ads_toggle = 2131034182;
        public static int opt_ads_toggle_sub = 2131034183;
        public static int opt_auto_hide = 2131034184;
        public static int opt_auto_hide_sub = 2131034185;
        public static int opt_backup = 2131034186;
        public static int opt_backup_sub = 2131034187;
        public static int opt_cost = 2131034188;
        public static int opt_cost_sub = 2131034189;
        public static int opt_counter = 2131034190;
        public static int opt_counter_sub = 2131034191;
        public static int opt_diag = 2131034192;
        public static int opt_diag_sub = 2131034193;
        public static int opt_edit = 2131034194;
        public static int opt_edit_sub = 2131034195;
        public static int opt_fill = 2131034196;
        public static int opt_fill_sub = 2131034197;
        public static int opt_fire_drag = 2131034198;
        public static int opt_fire_drag_sub = 2131034199;
        public static int opt_folder = 2131034200;
        public static int opt_folder_sub = 2131034201;
        public static int opt_format = 2131034202;
        public static int opt_format_sub = 2131034203;
        public static int opt_fps = 2131034204;
        public static int opt_fps_sub = 2131034205;
        public static int opt_fsr = 2131034206;
        public static int opt_fsr_sub = 2131034207;
        public static int opt_gyro = 2131034208;
        public static int opt_gyro_inv_x = 2131034209;
        public static int opt_gyro_inv_x_sub = 2131034210;
        public static int opt_gyro_inv_y = 2131034211;
        public static int opt_gyro_inv_y_sub = 2131034212;
        public static int opt_gyro_sens = 2131034213;
        public static int opt_gyro_sens_sub = 2131034214;
        public static int opt_gyro_sub = 2131034215;
        public static int opt_gyro_touch = 2131034216;
        public static int opt_gyro_touch_sub = 2131034217;
        public static int opt_haptics = 2131034218;
        public static int opt_haptics_sub = 2131034219;
        public static int opt_invert_y = 2131034220;
        public static int opt_invert_y_sub = 2131034221;
        public static int opt_labels = 2131034222;
        public static int opt_labels_sub = 2131034223;
        public static int opt_opacity = 2131034224;
        public static int opt_opacity_sub = 2131034225;
        public static int opt_preset = 2131034226;
        public static int opt_preset_sub = 2131034227;
        public static int opt_profile = 2131034228;
        public static int opt_profile_sub = 2131034229;
        public static int opt_rebuild = 2131034230;
        public static int opt_rebuild_sub = 2131034231;
        public static int opt_reset = 2131034232;
        public static int opt_reset_sub = 2131034233;
        public static int opt_restore = 2131034234;
        public static int opt_restore_sub = 2131034235;
        public static int opt_scale = 2131034236;
        public static int opt_scale_auto = 2131034237;
        public static int opt_scale_sub = 2131034238;
        public static int opt_sens = 2131034239;
        public static int opt_sens_ads = 2131034240;
        public static int opt_sens_ads_sub = 2131034241;
        public static int opt_sens_sub = 2131034242;
        public static int opt_size = 2131034243;
        public static int opt_size_sub = 2131034244;
        public static int opt_touch = 2131034245;
        public static int opt_touch_sub = 2131034246;
        public static int options_title = 2131034247;
        public static int pause_edit = 2131034248;
        public static int pause_exit = 2131034249;
        public static int pause_options = 2131034250;
        public static int pause_resume = 2131034251;
        public static int pause_title = 2131034252;
        public static int play_anyway = 2131034253;
        public static int profile_balanced = 2131034254;
        public static int profile_cool30 = 2131034255;
        public static int profile_sharp = 2131034256;
        public static int profile_smooth = 2131034257;
        public static int reextract = 2131034258;
        public static int reimport = 2131034259;
        public static int restart_note = 2131034260;
        public static int restore = 2131034261;
        public static int say_cache = 2131034262;
        public static int say_diag = 2131034263;
        public static int say_import_first = 2131034264;
        public static int say_layout_reset = 2131034265;
        public static int say_no_saves = 2131034266;
        public static int say_restored = 2131034267;
        public static int say_saved = 2131034268;
        public static int settings_title = 2131034269;
        public static int state_broken = 2131034270;
        public static int state_missing = 2131034271;
        public static int state_ready = 2131034272;
        public static int version = 2131034273;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131099648;
    }
}
