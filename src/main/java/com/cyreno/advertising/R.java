package com.cyreno.advertising;

public final class R {

	private R(){}

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903114;
        public static final int circleCrop = 2130903127;
        public static final int colorScheme = 2130903144;
        public static final int fastScrollEnabled = 2130903206;
        public static final int fastScrollHorizontalThumbDrawable = 2130903207;
        public static final int fastScrollHorizontalTrackDrawable = 2130903208;
        public static final int fastScrollVerticalThumbDrawable = 2130903209;
        public static final int fastScrollVerticalTrackDrawable = 2130903210;
        public static final int font = 2130903211;
        public static final int fontProviderAuthority = 2130903213;
        public static final int fontProviderCerts = 2130903214;
        public static final int fontProviderFetchStrategy = 2130903215;
        public static final int fontProviderFetchTimeout = 2130903216;
        public static final int fontProviderPackage = 2130903217;
        public static final int fontProviderQuery = 2130903218;
        public static final int fontStyle = 2130903219;
        public static final int fontWeight = 2130903220;
        public static final int imageAspectRatio = 2130903292;
        public static final int imageAspectRatioAdjust = 2130903293;
        public static final int layoutManager = 2130903306;
        public static final int reverseLayout = 2130903365;
        public static final int scopeUris = 2130903367;
        public static final int spanCount = 2130903381;
        public static final int stackFromEnd = 2130903387;

        private attr(){}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool(){}
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034175;
        public static final int common_google_signin_btn_text_dark_default = 2131034176;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034177;
        public static final int common_google_signin_btn_text_dark_focused = 2131034178;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034179;
        public static final int common_google_signin_btn_text_light = 2131034180;
        public static final int common_google_signin_btn_text_light_default = 2131034181;
        public static final int common_google_signin_btn_text_light_disabled = 2131034182;
        public static final int common_google_signin_btn_text_light_focused = 2131034183;
        public static final int common_google_signin_btn_text_light_pressed = 2131034184;
        public static final int common_google_signin_btn_tint = 2131034185;
        public static final int mmadsdk_inline_video_controls_background = 2131034295;
        public static final int mmadsdk_lightbox_curtain_background = 2131034296;
        public static final int notification_action_color_filter = 2131034297;
        public static final int notification_icon_bg_color = 2131034298;
        public static final int notification_material_background_media_default_color = 2131034299;
        public static final int primary_text_default_material_dark = 2131034304;
        public static final int ripple_material_light = 2131034309;
        public static final int secondary_text_default_material_dark = 2131034310;
        public static final int secondary_text_default_material_light = 2131034311;

        private color(){}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099748;
        public static final int compat_button_inset_vertical_material = 2131099749;
        public static final int compat_button_padding_horizontal_material = 2131099750;
        public static final int compat_button_padding_vertical_material = 2131099751;
        public static final int compat_control_corner_material = 2131099752;
        public static final int fastscroll_default_thickness = 2131099793;
        public static final int fastscroll_margin = 2131099794;
        public static final int fastscroll_minimum_range = 2131099795;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099833;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099834;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099835;
        public static final int mmadsdk_ad_button_height = 2131099845;
        public static final int mmadsdk_ad_button_padding_left = 2131099846;
        public static final int mmadsdk_ad_button_width = 2131099847;
        public static final int mmadsdk_adchoices_icon_height = 2131099848;
        public static final int mmadsdk_control_button_height = 2131099849;
        public static final int mmadsdk_control_button_max_width_height = 2131099850;
        public static final int mmadsdk_control_button_min_width_height = 2131099851;
        public static final int mmadsdk_control_button_width = 2131099852;
        public static final int mmadsdk_lightbox_bottom_margin = 2131099853;
        public static final int mmadsdk_lightbox_fullscreen_companion_top_margin = 2131099854;
        public static final int mmadsdk_lightbox_height = 2131099855;
        public static final int mmadsdk_lightbox_minimize_button_height = 2131099856;
        public static final int mmadsdk_lightbox_minimize_button_right_margin = 2131099857;
        public static final int mmadsdk_lightbox_minimize_button_top_margin = 2131099858;
        public static final int mmadsdk_lightbox_minimize_button_width = 2131099859;
        public static final int mmadsdk_lightbox_replay_button_height = 2131099860;
        public static final int mmadsdk_lightbox_replay_button_width = 2131099861;
        public static final int mmadsdk_lightbox_right_margin = 2131099862;
        public static final int mmadsdk_lightbox_top_margin = 2131099863;
        public static final int mmadsdk_lightbox_width = 2131099864;
        public static final int mmadsdk_mraid_resize_close_area_size = 2131099865;
        public static final int notification_action_icon_size = 2131099866;
        public static final int notification_action_text_size = 2131099867;
        public static final int notification_big_circle_margin = 2131099868;
        public static final int notification_content_margin_start = 2131099869;
        public static final int notification_large_icon_height = 2131099870;
        public static final int notification_large_icon_width = 2131099871;
        public static final int notification_main_column_padding_top = 2131099872;
        public static final int notification_media_narrow_margin = 2131099873;
        public static final int notification_right_icon_size = 2131099874;
        public static final int notification_right_side_padding_top = 2131099875;
        public static final int notification_small_icon_background_padding = 2131099876;
        public static final int notification_small_icon_size_as_large = 2131099877;
        public static final int notification_subtext_size = 2131099878;
        public static final int notification_top_pad = 2131099879;
        public static final int notification_top_pad_large_text = 2131099880;

        private dimen(){}
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165310;
        public static final int common_google_signin_btn_icon_dark = 2131165311;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165312;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165313;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165314;
        public static final int common_google_signin_btn_icon_disabled = 2131165315;
        public static final int common_google_signin_btn_icon_light = 2131165316;
        public static final int common_google_signin_btn_icon_light_focused = 2131165317;
        public static final int common_google_signin_btn_icon_light_normal = 2131165318;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165319;
        public static final int common_google_signin_btn_text_dark = 2131165320;
        public static final int common_google_signin_btn_text_dark_focused = 2131165321;
        public static final int common_google_signin_btn_text_dark_normal = 2131165322;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165323;
        public static final int common_google_signin_btn_text_disabled = 2131165324;
        public static final int common_google_signin_btn_text_light = 2131165325;
        public static final int common_google_signin_btn_text_light_focused = 2131165326;
        public static final int common_google_signin_btn_text_light_normal = 2131165327;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165328;
        public static final int googleg_disabled_color_18 = 2131165336;
        public static final int googleg_standard_color_18 = 2131165337;
        public static final int mmadsdk_close = 2131165418;
        public static final int mmadsdk_expand_collapse = 2131165419;
        public static final int mmadsdk_fullscreen = 2131165420;
        public static final int mmadsdk_inline_video_progress_bar = 2131165421;
        public static final int mmadsdk_lightbox_down = 2131165422;
        public static final int mmadsdk_lightbox_replay = 2131165423;
        public static final int mmadsdk_mute_unmute = 2131165424;
        public static final int mmadsdk_no_sound = 2131165425;
        public static final int mmadsdk_pause = 2131165426;
        public static final int mmadsdk_play = 2131165427;
        public static final int mmadsdk_play_pause = 2131165428;
        public static final int mmadsdk_sound = 2131165429;
        public static final int mmadsdk_unfullscreen = 2131165430;
        public static final int mmadsdk_vast_close = 2131165431;
        public static final int mmadsdk_vast_opacity = 2131165432;
        public static final int mmadsdk_vast_replay = 2131165433;
        public static final int mmadsdk_vast_skip = 2131165434;
        public static final int notification_action_background = 2131165436;
        public static final int notification_bg = 2131165437;
        public static final int notification_bg_low = 2131165438;
        public static final int notification_bg_low_normal = 2131165439;
        public static final int notification_bg_low_pressed = 2131165440;
        public static final int notification_bg_normal = 2131165441;
        public static final int notification_bg_normal_pressed = 2131165442;
        public static final int notification_icon_background = 2131165443;
        public static final int notification_template_icon_bg = 2131165444;
        public static final int notification_template_icon_low_bg = 2131165445;
        public static final int notification_tile_bg = 2131165446;
        public static final int notify_panel_notification_icon_bg = 2131165447;

        private drawable(){}
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int adjust_height = 2131230748;
        public static final int adjust_width = 2131230749;
        public static final int async = 2131230770;
        public static final int auto = 2131230777;
        public static final int blocking = 2131230780;
        public static final int button = 2131230783;
        public static final int cancel_action = 2131230788;
        public static final int center = 2131230790;
        public static final int chronometer = 2131230795;
        public static final int dark = 2131230826;
        public static final int date = 2131230827;
        public static final int end_padder = 2131230844;
        public static final int forever = 2131230860;
        public static final int icon = 2131230910;
        public static final int icon_group = 2131230911;
        public static final int icon_only = 2131230912;
        public static final int info = 2131230916;
        public static final int italic = 2131230920;
        public static final int item_touch_helper_previous_elevation = 2131230921;
        public static final int light = 2131230925;
        public static final int line1 = 2131230927;
        public static final int line3 = 2131230928;
        public static final int media_actions = 2131230999;
        public static final int mmadsdk_inline_video_mute_unmute_button = 2131231004;
        public static final int mmadsdk_inline_video_play_pause_button = 2131231005;
        public static final int mmadsdk_light_box_video_view = 2131231006;
        public static final int mmadsdk_vast_video_control_buttons = 2131231007;
        public static final int mmadsdk_vast_video_view = 2131231008;
        public static final int none = 2131231019;
        public static final int normal = 2131231020;
        public static final int notification_background = 2131231021;
        public static final int notification_main_column = 2131231022;
        public static final int notification_main_column_container = 2131231023;
        public static final int radio = 2131231045;
        public static final int right_icon = 2131231060;
        public static final int right_side = 2131231061;
        public static final int standard = 2131231116;
        public static final int status_bar_latest_event_content = 2131231118;
        public static final int text = 2131231126;
        public static final int text2 = 2131231127;
        public static final int time = 2131231135;
        public static final int title = 2131231136;
        public static final int toolbar = 2131231139;
        public static final int wide = 2131231171;
        public static final int wrap_content = 2131231173;

        private id(){}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296263;
        public static final int status_bar_notification_info_maxnum = 2131296272;

        private integer(){}
    }

    public static final class layout {
        public static final int notification_action = 2131361919;
        public static final int notification_action_tombstone = 2131361920;
        public static final int notification_media_action = 2131361921;
        public static final int notification_media_cancel_action = 2131361922;
        public static final int notification_template_big_media = 2131361923;
        public static final int notification_template_big_media_custom = 2131361924;
        public static final int notification_template_big_media_narrow = 2131361925;
        public static final int notification_template_big_media_narrow_custom = 2131361926;
        public static final int notification_template_custom_big = 2131361927;
        public static final int notification_template_icon_group = 2131361928;
        public static final int notification_template_lines_media = 2131361929;
        public static final int notification_template_media = 2131361930;
        public static final int notification_template_media_custom = 2131361931;
        public static final int notification_template_part_chronometer = 2131361932;
        public static final int notification_template_part_time = 2131361933;

        private layout(){}
    }

    public static final class string {
        public static final int app_name = 2131623967;
        public static final int common_google_play_services_enable_button = 2131623995;
        public static final int common_google_play_services_enable_text = 2131623996;
        public static final int common_google_play_services_enable_title = 2131623997;
        public static final int common_google_play_services_install_button = 2131623998;
        public static final int common_google_play_services_install_text = 2131623999;
        public static final int common_google_play_services_install_title = 2131624000;
        public static final int common_google_play_services_notification_ticker = 2131624001;
        public static final int common_google_play_services_unknown_issue = 2131624002;
        public static final int common_google_play_services_unsupported_text = 2131624003;
        public static final int common_google_play_services_update_button = 2131624004;
        public static final int common_google_play_services_update_text = 2131624005;
        public static final int common_google_play_services_update_title = 2131624006;
        public static final int common_google_play_services_updating_text = 2131624007;
        public static final int common_google_play_services_wear_update_text = 2131624008;
        public static final int common_open_on_phone = 2131624009;
        public static final int common_signin_button_text = 2131624010;
        public static final int common_signin_button_text_long = 2131624011;
        public static final int fcm_fallback_notification_channel_label = 2131624015;
        public static final int mmadsdk_app_name = 2131624182;
        public static final int s1 = 2131624188;
        public static final int s2 = 2131624189;
        public static final int s3 = 2131624190;
        public static final int s4 = 2131624191;
        public static final int s5 = 2131624192;
        public static final int s6 = 2131624193;
        public static final int status_bar_notification_info_overflow = 2131624195;

        private string(){}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689780;
        public static final int TextAppearance_Compat_Notification_Info = 2131689781;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689782;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689783;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689784;
        public static final int TextAppearance_Compat_Notification_Media = 2131689785;
        public static final int TextAppearance_Compat_Notification_Time = 2131689786;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689787;
        public static final int TextAppearance_Compat_Notification_Title = 2131689788;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689789;
        public static final int Theme_IAPTheme = 2131689827;
        public static final int Theme_MMTransparent = 2131689828;
        public static final int Widget_Compat_NotificationActionContainer = 2131689911;
        public static final int Widget_Compat_NotificationActionText = 2131689912;

        private style(){}
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] RecyclerView = {16842948, 16842993, R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable, R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable, R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable(){}
    }
}
