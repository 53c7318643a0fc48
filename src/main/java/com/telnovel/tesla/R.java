package com.telnovel.tesla;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int android_wear_capabilities = 0x7f030001;
    }

    public static final class color {
        private color() {
        }

        public static int splash_background = 0x7f0602f3;
        public static int splash_foreground = 0x7f0602f4;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int app_brand_logo_corner_radius = 0x7f070051;
        public static int app_brand_logo_size = 0x7f070052;
        public static int app_brand_name_gap = 0x7f070053;
        public static int feature_card_gap = 0x7f070056;
        public static int feature_item_margin_horizontal = 0x7f070054;
        public static int feature_item_margin_vertical = 0x7f070055;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int aitheme_music_cover = 0x7f08004f;
        public static int apple_sign_in_button = 0x7f080050;
        public static int blue_orbit_battery = 0x7f080059;
        public static int blue_orbit_battery_frame = 0x7f08005a;
        public static int blue_orbit_dial = 0x7f08005b;
        public static int blue_orbit_distance_vector = 0x7f08005c;
        public static int blue_orbit_fill = 0x7f08005d;
        public static int blue_orbit_remaining_distance_vector = 0x7f08005e;
        public static int blue_orbit_remaining_time_vector = 0x7f08005f;
        public static int blue_orbit_track = 0x7f080060;
        public static int blue_orbit_trip = 0x7f080061;
        public static int car_side = 0x7f08031f;
        public static int charging_detail_active = 0x7f080323;
        public static int charging_detail_complete = 0x7f080324;
        public static int charging_detail_disclosure = 0x7f080325;
        public static int charging_detail_edit = 0x7f080326;
        public static int charging_detail_incomplete = 0x7f080327;
        public static int charging_detail_location = 0x7f080328;
        public static int contact_group_qrcode = 0x7f08033e;
        public static int contact_qrcode = 0x7f08033f;
        public static int contact_rednote_qrcode = 0x7f080340;
        public static int contributor_handwriting_atlas = 0x7f080341;
        public static int dashboard_demo_junction_right = 0x7f080342;
        public static int dashboard_demo_sdk_055d94eab5047c4077e2 = 0x7f080343;
        public static int dashboard_demo_sdk_07c97e5e764d7695d929 = 0x7f080344;
        public static int dashboard_demo_sdk_18566a3a8853d090451f = 0x7f080345;
        public static int dashboard_demo_sdk_2aae8ca2b3339b7df7ba = 0x7f080346;
        public static int dashboard_demo_sdk_2b477724211972c0d136 = 0x7f080347;
        public static int dashboard_demo_sdk_5473826ad81d1690f39e = 0x7f080348;
        public static int dashboard_demo_sdk_5a32523263818015727d = 0x7f080349;
        public static int dashboard_demo_sdk_6645f18ed4af2d743107 = 0x7f08034a;
        public static int dashboard_demo_sdk_77d5e15fa3dd7ac4b220 = 0x7f08034b;
        public static int dashboard_demo_sdk_7a77c7b7b6126942022e = 0x7f08034c;
        public static int dashboard_demo_sdk_8308fe13ff9243533023 = 0x7f08034d;
        public static int dashboard_demo_sdk_8c01dd80d548a0fdbd05 = 0x7f08034e;
        public static int dashboard_demo_sdk_8df1002f39deb80822f9 = 0x7f08034f;
        public static int dashboard_demo_sdk_9185db20f0c7b9fa0764 = 0x7f080350;
        public static int dashboard_demo_sdk_94afe4bc1578798fedd3 = 0x7f080351;
        public static int dashboard_demo_sdk_b6246d2ded24106e6b01 = 0x7f080352;
        public static int dashboard_demo_sdk_cb83b98d287e0a5e633f = 0x7f080353;
        public static int dashboard_demo_sdk_d029ed9c99488689e24d = 0x7f080354;
        public static int dashboard_demo_sdk_d4d0799806da35c7b985 = 0x7f080355;
        public static int dashboard_demo_sdk_d74fb6c1773d72947063 = 0x7f080356;
        public static int dashboard_demo_sdk_f4bf9424de1036c89be3 = 0x7f080357;
        public static int dashboard_demo_sdk_fe0b6567dc83ac6da0d0 = 0x7f080358;
        public static int dashboard_music_note_vector = 0x7f080359;
        public static int dashboard_navigation_preparing_vector = 0x7f08035a;
        public static int dashboard_navigation_slow_vector = 0x7f08035b;
        public static int dashboard_road_lanes_vector = 0x7f08035c;
        public static int dashboard_thermometer_vector = 0x7f08035d;
        public static int dual_dial_ring = 0x7f08035f;
        public static int frosted_music_background = 0x7f080360;
        public static int home_add = 0x7f080366;
        public static int home_announcement = 0x7f080367;
        public static int home_charging_disclosure = 0x7f080368;
        public static int home_palette = 0x7f080369;
        public static int home_refresh_angle = 0x7f080d3e;
        public static int home_setting = 0x7f08036a;
        public static int home_vehicle_android_snapshot = 0x7f08036b;
        public static int home_vehicle_default_snapshot = 0x7f08036c;
        public static int hud_turn_along = 0x7f08036d;
        public static int hud_turn_back = 0x7f08036e;
        public static int hud_turn_back_2branch_left = 0x7f08036f;
        public static int hud_turn_back_2branch_right = 0x7f080370;
        public static int hud_turn_back_3branch_left = 0x7f080371;
        public static int hud_turn_back_3branch_middle = 0x7f080372;
        public static int hud_turn_back_3branch_right = 0x7f080373;
        public static int hud_turn_back_right = 0x7f080374;
        public static int hud_turn_branch_center = 0x7f080375;
        public static int hud_turn_branch_left = 0x7f080376;
        public static int hud_turn_branch_left_straight = 0x7f080377;
        public static int hud_turn_branch_right = 0x7f080378;
        public static int hud_turn_branch_right_straight = 0x7f080379;
        public static int hud_turn_dest = 0x7f08037a;
        public static int hud_turn_front = 0x7f08037b;
        public static int hud_turn_front_2branch_left = 0x7f08037c;
        public static int hud_turn_front_2branch_right = 0x7f08037d;
        public static int hud_turn_front_3branch_left = 0x7f08037e;
        public static int hud_turn_front_3branch_middle = 0x7f08037f;
        public static int hud_turn_front_3branch_right = 0x7f080380;
        public static int hud_turn_inferry = 0x7f080381;
        public static int hud_turn_lb_2branch_left = 0x7f080382;
        public static int hud_turn_lb_2branch_right = 0x7f080383;
        public static int hud_turn_lb_3branch_left = 0x7f080384;
        public static int hud_turn_lb_3branch_middle = 0x7f080385;
        public static int hud_turn_lb_3branch_right = 0x7f080386;
        public static int hud_turn_lb_not_back = 0x7f080387;
        public static int hud_turn_left = 0x7f080388;
        public static int hud_turn_left_2branch_left = 0x7f080389;
        public static int hud_turn_left_2branch_right = 0x7f08038a;
        public static int hud_turn_left_3branch_left = 0x7f08038b;
        public static int hud_turn_left_3branch_middle = 0x7f08038c;
        public static int hud_turn_left_3branch_right = 0x7f08038d;
        public static int hud_turn_left_back = 0x7f08038e;
        public static int hud_turn_left_front = 0x7f08038f;
        public static int hud_turn_left_side = 0x7f080390;
        public static int hud_turn_left_side_ic = 0x7f080391;
        public static int hud_turn_left_side_main = 0x7f080392;
        public static int hud_turn_left_straight = 0x7f080393;
        public static int hud_turn_lf_2branch_left = 0x7f080394;
        public static int hud_turn_lf_2branch_right = 0x7f080395;
        public static int hud_turn_lf_3branch_left = 0x7f080396;
        public static int hud_turn_lf_3branch_middle = 0x7f080397;
        public static int hud_turn_lf_3branch_right = 0x7f080398;
        public static int hud_turn_lf_not_left = 0x7f080399;
        public static int hud_turn_near_right_front = 0x7f08039a;
        public static int hud_turn_outferry = 0x7f08039b;
        public static int hud_turn_rb_2branch_left = 0x7f08039c;
        public static int hud_turn_rb_2branch_right = 0x7f08039d;
        public static int hud_turn_rb_3branch_left = 0x7f08039e;
        public static int hud_turn_rb_3branch_middle = 0x7f08039f;
        public static int hud_turn_rb_3branch_right = 0x7f0803a0;
        public static int hud_turn_rb_not_back = 0x7f0803a1;
        public static int hud_turn_rf_2branch_left = 0x7f0803a2;
        public static int hud_turn_rf_2branch_right = 0x7f0803a3;
        public static int hud_turn_rf_3branch_left = 0x7f0803a4;
        public static int hud_turn_rf_3branch_middle = 0x7f0803a5;
        public static int hud_turn_rf_3branch_right = 0x7f0803a6;
        public static int hud_turn_rf_not_right = 0x7f0803a7;
        public static int hud_turn_right = 0x7f0803a8;
        public static int hud_turn_right_2branch_left = 0x7f0803a9;
        public static int hud_turn_right_2branch_right = 0x7f0803aa;
        public static int hud_turn_right_3branch_left = 0x7f0803ab;
        public static int hud_turn_right_3branch_middle = 0x7f0803ac;
        public static int hud_turn_right_3branch_right = 0x7f0803ad;
        public static int hud_turn_right_back = 0x7f0803ae;
        public static int hud_turn_right_front = 0x7f0803af;
        public static int hud_turn_right_side = 0x7f0803b0;
        public static int hud_turn_right_side_ic = 0x7f0803b1;
        public static int hud_turn_right_side_main = 0x7f0803b2;
        public static int hud_turn_right_straight = 0x7f0803b3;
        public static int hud_turn_ring = 0x7f0803b4;
        public static int hud_turn_ring_back = 0x7f0803b5;
        public static int hud_turn_ring_front = 0x7f0803b6;
        public static int hud_turn_ring_left = 0x7f0803b7;
        public static int hud_turn_ring_leftback = 0x7f0803b8;
        public static int hud_turn_ring_leftfront = 0x7f0803b9;
        public static int hud_turn_ring_out = 0x7f0803ba;
        public static int hud_turn_ring_right = 0x7f0803bb;
        public static int hud_turn_ring_rightback = 0x7f0803bc;
        public static int hud_turn_ring_rightfront = 0x7f0803bd;
        public static int hud_turn_tollgate = 0x7f0803be;
        public static int hud_turn_via_1 = 0x7f0803bf;
        public static int hud_turn_via_2 = 0x7f0803c0;
        public static int hud_turn_via_3 = 0x7f0803c1;
        public static int hud_turn_via_4 = 0x7f0803c2;
        public static int human_nature_music_cover = 0x7f0803c3;
        public static int ic_push_notification = 0x7f0803ca;
        public static int ic_splash_transparent = 0x7f0803cb;
        public static int ic_wrap_photo_add = 0x7f0803cd;
        public static int icon_bluetooth = 0x7f0803cf;
        public static int launch_car_image = 0x7f0803d1;
        public static int lunar_rover_moon = 0x7f0803d2;
        public static int map_address_destination = 0x7f0803d3;
        public static int map_navigation_destination = 0x7f0803d4;
        public static int member_subscribed = 0x7f0803e8;
        public static int member_unsubscribed = 0x7f0803e9;
        public static int mileage_badge_level_1 = 0x7f0803ea;
        public static int mileage_badge_level_2 = 0x7f0803eb;
        public static int mileage_badge_level_3 = 0x7f0803ec;
        public static int mileage_badge_level_4 = 0x7f0803ed;
        public static int mileage_badge_level_5 = 0x7f0803ee;
        public static int mileage_badge_level_6 = 0x7f0803ef;
        public static int mileage_badge_level_7 = 0x7f0803f0;
        public static int mileage_badge_level_8 = 0x7f0803f1;
        public static int mileage_badge_level_9 = 0x7f0803f2;
        public static int music_dual_dial_preview_artwork = 0x7f0803f9;
        public static int music_frosted_artwork = 0x7f0803fa;
        public static int navigation_capture_20260916_poster = 0x7f0803fe;
        public static int navigation_dashboard_album_preview = 0x7f0803ff;
        public static int navigation_dashboard_background = 0x7f080400;
        public static int navigation_dashboard_map_preview = 0x7f080401;
        public static int navigation_maneuver_continue = 0x7f080402;
        public static int navigation_maneuver_ferry = 0x7f080403;
        public static int navigation_maneuver_main_road_keep_left = 0x7f080404;
        public static int navigation_maneuver_main_road_keep_right = 0x7f080405;
        public static int navigation_maneuver_roundabout_enter = 0x7f080406;
        public static int navigation_maneuver_roundabout_exit = 0x7f080407;
        public static int navigation_maneuver_service_area = 0x7f080408;
        public static int navigation_maneuver_sharp_left = 0x7f080409;
        public static int navigation_maneuver_sharp_right = 0x7f08040a;
        public static int navigation_maneuver_slight_left = 0x7f08040b;
        public static int navigation_maneuver_slight_right = 0x7f08040c;
        public static int navigation_maneuver_straight = 0x7f08040d;
        public static int navigation_maneuver_toll_gate = 0x7f08040e;
        public static int navigation_maneuver_tunnel = 0x7f08040f;
        public static int navigation_maneuver_turn_left = 0x7f080410;
        public static int navigation_maneuver_turn_right = 0x7f080411;
        public static int navigation_maneuver_u_turn = 0x7f080412;
        public static int navigation_maneuver_waypoint = 0x7f080413;
        public static int navigation_progress_car = 0x7f080414;
        public static int navigation_prompt_paperplane_vector = 0x7f080415;
        public static int page_background01 = 0x7f080cd5;
        public static int page_background02 = 0x7f080cd6;
        public static int page_background_default = 0x7f080cd7;
        public static int page_background_thumbnail01 = 0x7f080cd8;
        public static int page_background_thumbnail02 = 0x7f080cd9;
        public static int people_are_crazy_music_cover = 0x7f080cda;
        public static int setting_group_avatar_01 = 0x7f080cdf;
        public static int setting_group_avatar_02 = 0x7f080ce0;
        public static int setting_group_avatar_03 = 0x7f080ce1;
        public static int setting_group_avatar_04 = 0x7f080ce2;
        public static int setting_group_avatar_05 = 0x7f080ce3;
        public static int setting_group_avatar_06 = 0x7f080ce4;
        public static int share_app_image = 0x7f080ce5;
        public static int tesla_bioweapon = 0x7f080ce6;
        public static int tesla_flash_lights = 0x7f080ce7;
        public static int tesla_front_trunk = 0x7f080ce8;
        public static int tesla_honk = 0x7f080ce9;
        public static int tesla_rear_trunk = 0x7f080cea;
        public static int tesla_sentry = 0x7f080ceb;
        public static int tesla_share_sheet_guide = 0x7f080cec;
        public static int tesla_turn_signal_left = 0x7f080ced;
        public static int theme_camera_filters = 0x7f080cef;
        public static int theme_swipe_hand = 0x7f080cf0;
        public static int tire_pressure_car = 0x7f080cf1;
        public static int today_trip_widget_background = 0x7f080cf5;
        public static int trip_history_vehicle_vector = 0x7f080cf9;
        public static int vehicle_appearance_default_snapshot = 0x7f080d06;
        public static int vehicle_control_bioweapon_vector = 0x7f080d07;
        public static int vehicle_control_camp = 0x7f080d08;
        public static int vehicle_control_camp_active = 0x7f080d09;
        public static int vehicle_control_camp_active_vector = 0x7f080d0a;
        public static int vehicle_control_camp_vector = 0x7f080d0b;
        public static int vehicle_control_charge_port_closed = 0x7f080d0c;
        public static int vehicle_control_charge_port_closed_vector = 0x7f080d0d;
        public static int vehicle_control_charging = 0x7f080d0e;
        public static int vehicle_control_charging_vector = 0x7f080d0f;
        public static int vehicle_control_climate = 0x7f080d10;
        public static int vehicle_control_climate_active = 0x7f080d11;
        public static int vehicle_control_defrost = 0x7f080d12;
        public static int vehicle_control_defrost_active = 0x7f080d13;
        public static int vehicle_control_defrost_active_vector = 0x7f080d14;
        public static int vehicle_control_defrost_vector = 0x7f080d15;
        public static int vehicle_control_flash_lights_vector = 0x7f080d16;
        public static int vehicle_control_front_trunk_vector = 0x7f080d17;
        public static int vehicle_control_honk_vector = 0x7f080d18;
        public static int vehicle_control_lock = 0x7f080d19;
        public static int vehicle_control_lock_open = 0x7f080d1a;
        public static int vehicle_control_lock_open_vector = 0x7f080d1b;
        public static int vehicle_control_lock_vector = 0x7f080d1c;
        public static int vehicle_control_low_power = 0x7f080d1d;
        public static int vehicle_control_low_power_vector = 0x7f080d1e;
        public static int vehicle_control_pet = 0x7f080d1f;
        public static int vehicle_control_pet_active = 0x7f080d20;
        public static int vehicle_control_pet_active_vector = 0x7f080d21;
        public static int vehicle_control_pet_vector = 0x7f080d22;
        public static int vehicle_control_rear_trunk_vector = 0x7f080d23;
        public static int vehicle_control_seat_heat = 0x7f080d24;
        public static int vehicle_control_seat_heat_active = 0x7f080d25;
        public static int vehicle_control_seat_heat_active_vector = 0x7f080d26;
        public static int vehicle_control_seat_heat_vector = 0x7f080d27;
        public static int vehicle_control_sentry_vector = 0x7f080d28;
        public static int vehicle_control_steering_heat = 0x7f080d29;
        public static int vehicle_control_steering_heat_active = 0x7f080d2a;
        public static int vehicle_control_steering_heat_active_vector = 0x7f080d2b;
        public static int vehicle_control_steering_heat_vector = 0x7f080d2c;
        public static int vehicle_control_temperature = 0x7f080d2d;
        public static int vehicle_control_temperature_active = 0x7f080d2e;
        public static int vehicle_control_temperature_active_vector = 0x7f080d2f;
        public static int vehicle_control_temperature_vector = 0x7f080d30;
        public static int vehicle_control_vehicle = 0x7f080d31;
        public static int vehicle_control_vehicle_vector = 0x7f080d32;
        public static int vehicle_control_wake = 0x7f080d33;
        public static int vehicle_control_wake_vector = 0x7f080d34;
        public static int vehicle_control_windows = 0x7f080d35;
        public static int vehicle_control_windows_vector = 0x7f080d36;
        public static int vehicle_finder_navigation_vector = 0x7f080d37;
        public static int vehicle_paint_model3 = 0x7f080d38;
        public static int vehicle_paint_unified = 0x7f080d39;
        public static int vehicle_pairing_card_legacy = 0x7f080d3a;
        public static int vehicle_pairing_card_refreshed = 0x7f080d3b;
        public static int vehicle_pairing_confirm_en = 0x7f080d3c;
        public static int vehicle_pairing_confirm_zh = 0x7f080d3d;
    }

    public static final class font {
        private font() {
        }

        public static int inter_bold = 0x7f090000;
        public static int inter_extrabold = 0x7f090001;
        public static int inter_light = 0x7f090002;
        public static int inter_medium = 0x7f090003;
        public static int inter_regular = 0x7f090004;
        public static int inter_semibold = 0x7f090005;
        public static int maodou_inter = 0x7f090006;
        public static int sf_pro_rounded_bold = 0x7f090007;
    }

    public static final class id {
        private id() {
        }

        public static int today_trip_widget_chart = 0x7f0a0ca5;
        public static int today_trip_widget_distance = 0x7f0a0ca6;
        public static int today_trip_widget_periods = 0x7f0a0ca7;
        public static int today_trip_widget_root = 0x7f0a0ca8;
        public static int today_trip_widget_title = 0x7f0a0ca9;
        public static int today_trip_widget_toll = 0x7f0a0caa;
        public static int today_trip_widget_unit = 0x7f0a0cab;
        public static int today_trip_widget_vehicle = 0x7f0a0cac;
    }

    public static final class layout {
        private layout() {
        }

        public static int today_trip_widget_medium = 0x7f0d0318;
        public static int today_trip_widget_small = 0x7f0d0319;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 0x7f0e0000;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int today_trip_widget_toll_incomplete = 0x7f0f0000;
    }

    public static final class raw {
        private raw() {
        }

        public static int ai_wrap_mesh_gradient = 0x7f100000;
        public static int navigation_straight_preview = 0x7f10000a;
    }

    public static final class string {
        private string() {
        }

        public static int address_editor_done = 0x7f11001c;
        public static int address_editor_long_press = 0x7f11001d;
        public static int address_map_retry = 0x7f11001e;
        public static int address_map_unavailable = 0x7f11001f;
        public static int address_save_failure = 0x7f110020;
        public static int address_search_clear = 0x7f110021;
        public static int address_search_failure = 0x7f110022;
        public static int address_search_favorites = 0x7f110023;
        public static int address_search_placeholder = 0x7f110024;
        public static int address_search_recent = 0x7f110025;
        public static int address_shortcut_go_home = 0x7f110026;
        public static int address_shortcut_go_to_work = 0x7f110027;
        public static int address_shortcut_home = 0x7f110028;
        public static int address_shortcut_work = 0x7f110029;
        public static int app_name = 0x7f11003c;
        public static int dashboard_music_now_playing = 0x7f110119;
        public static int driving_average_speed = 0x7f11011d;
        public static int driving_count = 0x7f11011e;
        public static int driving_data_title = 0x7f11011f;
        public static int driving_history_back = 0x7f110120;
        public static int driving_history_empty = 0x7f110121;
        public static int driving_history_explanation = 0x7f110122;
        public static int driving_history_loading = 0x7f110123;
        public static int driving_history_title = 0x7f110124;
        public static int driving_history_unavailable = 0x7f110125;
        public static int driving_maximum_speed = 0x7f110126;
        public static int driving_this_week = 0x7f110127;
        public static int driving_today = 0x7f110128;
        public static int driving_trip_distance = 0x7f110129;
        public static int driving_trip_duration = 0x7f11012a;
        public static int driving_trip_duration_accessibility_format = 0x7f11012b;
        public static int driving_trip_top_speed = 0x7f11012c;
        public static int feature_general_vehicle_settings_title = 0x7f1107a2;
        public static int game_settings_edit_cancel = 0x7f11079d;
        public static int generic_plate_clear = 0x7f11015a;
        public static int generic_plate_editor_done = 0x7f11015b;
        public static int generic_plate_editor_title = 0x7f11015c;
        public static int generic_plate_enter_custom = 0x7f11015d;
        public static int generic_plate_enter_number = 0x7f11015e;
        public static int generic_plate_invalid_blue = 0x7f11015f;
        public static int generic_plate_invalid_custom = 0x7f110160;
        public static int generic_plate_invalid_green = 0x7f110161;
        public static int generic_plate_invalid_hong_kong = 0x7f110162;
        public static int generic_plate_invalid_macau = 0x7f110163;
        public static int generic_plate_invalid_style = 0x7f110164;
        public static int generic_plate_model_loading = 0x7f110165;
        public static int generic_plate_preset = 0x7f110166;
        public static int generic_plate_preview_failed = 0x7f110167;
        public static int generic_plate_preview_unsupported = 0x7f110168;
        public static int generic_plate_retry = 0x7f110169;
        public static int generic_plate_save = 0x7f11016a;
        public static int generic_plate_save_failed = 0x7f11016b;
        public static int generic_plate_saving = 0x7f11016c;
        public static int generic_plate_select_model = 0x7f11016d;
        public static int generic_plate_style_blue = 0x7f11016e;
        public static int generic_plate_style_custom = 0x7f11016f;
        public static int generic_plate_style_green = 0x7f110170;
        public static int generic_plate_style_hong_kong = 0x7f110171;
        public static int generic_plate_style_macau = 0x7f110172;
        public static int home_tab_dashboard = 0x7f110177;
        public static int home_tab_data = 0x7f110178;
        public static int home_tab_home = 0x7f110179;
        public static int home_tab_navigation = 0x7f11017a;
        public static int home_tab_profile = 0x7f11017b;
        public static int obd_compatibility = 0x7f1106c2;
        public static int obd_compatibility_detail = 0x7f1106c3;
        public static int obd_compatibility_ok = 0x7f1106c4;
        public static int obd_connect_device = 0x7f1106c5;
        public static int obd_device_id = 0x7f1106c6;
        public static int obd_disconnect = 0x7f1106c7;
        public static int obd_engine_rpm = 0x7f1106c8;
        public static int obd_export_failed = 0x7f1106c9;
        public static int obd_export_logs = 0x7f1106ca;
        public static int obd_introduction = 0x7f1106cb;
        public static int obd_measurement_hint = 0x7f1106cc;
        public static int obd_nearby_devices = 0x7f1106cd;
        public static int obd_options = 0x7f1106ce;
        public static int obd_parameter_unsupported = 0x7f1106cf;
        public static int obd_permission_denied = 0x7f1106d0;
        public static int obd_reading_rpm = 0x7f1106d1;
        public static int obd_reading_speed = 0x7f1106d2;
        public static int obd_scan = 0x7f1106d3;
        public static int obd_speed = 0x7f1106d4;
        public static int obd_status_bluetooth_denied = 0x7f1106d5;
        public static int obd_status_bluetooth_off = 0x7f1106d6;
        public static int obd_status_bluetooth_unsupported = 0x7f1106d7;
        public static int obd_status_bluetooth_waiting = 0x7f1106d8;
        public static int obd_status_connecting = 0x7f1106d9;
        public static int obd_status_connection_busy = 0x7f1106da;
        public static int obd_status_connection_failed = 0x7f1106db;
        public static int obd_status_connection_timeout = 0x7f1106dc;
        public static int obd_status_disconnected = 0x7f1106dd;
        public static int obd_status_incompatible_device = 0x7f1106de;
        public static int obd_status_initial = 0x7f1106df;
        public static int obd_status_initialization_failed = 0x7f1106e0;
        public static int obd_status_initializing = 0x7f1106e1;
        public static int obd_status_invalid_response = 0x7f1106e2;
        public static int obd_status_location_denied = 0x7f1106e3;
        public static int obd_status_location_off = 0x7f1106e4;
        public static int obd_status_no_devices = 0x7f1106e5;
        public static int obd_status_notification_failed = 0x7f1106e6;
        public static int obd_status_read_failed = 0x7f1106e7;
        public static int obd_status_reading = 0x7f1106e8;
        public static int obd_status_scan_finished = 0x7f1106e9;
        public static int obd_status_scanning = 0x7f1106ea;
        public static int obd_status_stopped = 0x7f1106eb;
        public static int obd_status_timeout = 0x7f1106ec;
        public static int obd_status_unsupported_pids = 0x7f1106ed;
        public static int obd_status_vehicle_unavailable = 0x7f1106ee;
        public static int obd_status_write_failed = 0x7f1106ef;
        public static int obd_stop_scan = 0x7f1106f0;
        public static int obd_unnamed_device = 0x7f1106f1;
        public static int owner_about = 0x7f1106f7;
        public static int owner_account_apple = 0x7f1106f8;
        public static int owner_account_signed_in = 0x7f1106f9;
        public static int owner_account_signed_out = 0x7f1106fa;
        public static int owner_account_title = 0x7f1106fb;
        public static int owner_action_unavailable = 0x7f1106fc;
        public static int owner_address_unset = 0x7f1106fd;
        public static int owner_car_group = 0x7f1106fe;
        public static int owner_center_title = 0x7f1106ff;
        public static int owner_change_brand = 0x7f110700;
        public static int owner_contact_developer = 0x7f110701;
        public static int owner_debug = 0x7f110702;
        public static int owner_follow_system = 0x7f110703;
        public static int owner_home_address = 0x7f110704;
        public static int owner_language = 0x7f110705;
        public static int owner_license_plate = 0x7f110706;
        public static int owner_logout = 0x7f110707;
        public static int owner_logout_confirm = 0x7f110708;
        public static int owner_logout_failed = 0x7f110709;
        public static int owner_logout_progress = 0x7f11070a;
        public static int owner_obd = 0x7f11070b;
        public static int owner_other = 0x7f11070c;
        public static int owner_rate = 0x7f11070d;
        public static int owner_settings_back = 0x7f11070e;
        public static int owner_settings_cancel = 0x7f11070f;
        public static int owner_settings_title = 0x7f110710;
        public static int owner_share = 0x7f110711;
        public static int owner_speed_unit = 0x7f110712;
        public static int owner_support = 0x7f110713;
        public static int owner_vehicle_color = 0x7f110714;
        public static int owner_work_address = 0x7f110715;
        public static int phone_login_account_changed = 0x7f110716;
        public static int phone_login_already_bound = 0x7f110717;
        public static int phone_login_apple = 0x7f110718;
        public static int phone_login_apple_linked = 0x7f110719;
        public static int phone_login_apple_unavailable = 0x7f11071a;
        public static int phone_login_authorization_required = 0x7f11071b;
        public static int phone_login_bind = 0x7f11071c;
        public static int phone_login_bind_method = 0x7f11071d;
        public static int phone_login_binding_expired = 0x7f11071e;
        public static int phone_login_browser_unavailable = 0x7f11071f;
        public static int phone_login_check_tesla_failed = 0x7f110720;
        public static int phone_login_checking_tesla = 0x7f110721;
        public static int phone_login_choose_method = 0x7f110722;
        public static int phone_login_close = 0x7f110723;
        public static int phone_login_code = 0x7f110724;
        public static int phone_login_delete = 0x7f110725;
        public static int phone_login_delete_confirm = 0x7f110726;
        public static int phone_login_delete_message = 0x7f110727;
        public static int phone_login_delete_title = 0x7f110728;
        public static int phone_login_delivery_failed = 0x7f110729;
        public static int phone_login_invalid_code = 0x7f11072a;
        public static int phone_login_invalid_phone = 0x7f11072b;
        public static int phone_login_later = 0x7f11072c;
        public static int phone_login_logout = 0x7f11072d;
        public static int phone_login_number = 0x7f11072e;
        public static int phone_login_rate_limited = 0x7f11072f;
        public static int phone_login_resend = 0x7f110730;
        public static int phone_login_retry = 0x7f110731;
        public static int phone_login_save_failed = 0x7f110732;
        public static int phone_login_send = 0x7f110733;
        public static int phone_login_session_required = 0x7f110734;
        public static int phone_login_signed_in = 0x7f110735;
        public static int phone_login_submit = 0x7f110736;
        public static int phone_login_tesla_delete = 0x7f110737;
        public static int phone_login_tesla_linked = 0x7f110738;
        public static int phone_login_title = 0x7f110739;
        public static int phone_login_try_again = 0x7f11073a;
        public static int phone_login_unavailable = 0x7f11073b;
        public static int phone_login_welcome_days = 0x7f11073c;
        public static int phone_login_welcome_minutes = 0x7f11073d;
        public static int search_address_clear_query = 0x7f1107aa;
        public static int search_address_nearby_point_type = 0x7f1107ab;
        public static int search_address_query_empty = 0x7f1107a9;
        public static int today_trip_widget_cached = 0x7f110794;
        public static int today_trip_widget_description = 0x7f110795;
        public static int today_trip_widget_distance_label = 0x7f110796;
        public static int today_trip_widget_name = 0x7f110797;
        public static int today_trip_widget_periods = 0x7f110798;
        public static int today_trip_widget_toll_amount = 0x7f110799;
        public static int today_trip_widget_toll_pending = 0x7f11079a;
        public static int today_trip_widget_toll_unavailable = 0x7f11079b;
        public static int today_trip_widget_value_unit = 0x7f11079c;
        public static int vehicle_donglis_back_to_vehicle = 0x7f11079f;
        public static int vehicle_general_card_title = 0x7f11079e;
        public static int vehicle_general_language = 0x7f1107a5;
        public static int vehicle_general_loading_settings = 0x7f1107a4;
        public static int vehicle_general_time_format = 0x7f1107a6;
        public static int vehicle_general_unavailable = 0x7f1107a3;
        public static int vehicle_operating = 0x7f1107a7;
        public static int vehicle_settings_save_failed = 0x7f1107a1;
        public static int vehicle_settings_save_failed_unavailable = 0x7f1107a0;
        public static int vehicle_settings_saving = 0x7f1107a8;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Maodou = 0x7f120181;
        public static int Theme_Maodou_Starting = 0x7f120182;
    }

    public static final class xml {
        private xml() {
        }

        public static int acceleration_share_paths = 0x7f140000;
        public static int today_trip_widget_info = 0x7f140003;
    }
}
