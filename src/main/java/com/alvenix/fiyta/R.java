package com.alvenix.fiyta;

public final class R {

    public static final class styleable {
        public static final int[] ActionBar = {};

        public static final int[] SwitchButton = {
                0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
                0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
                0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d,
                0x7f01002e, 0x7f01002f
        };
        public static final int SwitchButton_kswThumbDrawable = 0;
        public static final int SwitchButton_kswThumbColor = 1;
        public static final int SwitchButton_kswThumbMargin = 2;
        public static final int SwitchButton_kswThumbMarginTop = 3;
        public static final int SwitchButton_kswThumbMarginBottom = 4;
        public static final int SwitchButton_kswThumbMarginLeft = 5;
        public static final int SwitchButton_kswThumbMarginRight = 6;
        public static final int SwitchButton_kswThumbWidth = 7;
        public static final int SwitchButton_kswThumbHeight = 8;
        public static final int SwitchButton_kswThumbRadius = 9;
        public static final int SwitchButton_kswBackRadius = 10;
        public static final int SwitchButton_kswBackDrawable = 11;
        public static final int SwitchButton_kswBackColor = 12;
        public static final int SwitchButton_kswFadeBack = 13;
        public static final int SwitchButton_kswBackMeasureRatio = 14;
        public static final int SwitchButton_kswAnimationDuration = 15;
        public static final int SwitchButton_kswTintColor = 16;

        public static final int[] clock = {
                0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034
        };
        public static final int clock_clockPanDrawable = 0;
        public static final int clock_clockHourDrawable = 1;
        public static final int clock_clockMinDrawable = 2;
        public static final int clock_clockSecDrawable = 3;
        public static final int clock_run = 4;

        public static final int[] customAttrs = {
                0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038, 0x7f010039,
                0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e,
                0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043,
                0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048,
                0x7f010049
        };
        public static final int customAttrs_ali_sdk_openaccount_attrs_title_bar_bg = 0;
        public static final int customAttrs_ali_sdk_openaccount_attrs_title_bar_back_text_color = 1;
        public static final int customAttrs_ali_sdk_openaccount_attrs_title_bar_text_color = 2;
        public static final int customAttrs_ali_sdk_openaccount_attrs_title_bar_title = 3;
        public static final int customAttrs_ali_sdk_openaccount_attrs_title_bar_visibility = 4;
        public static final int customAttrs_ali_sdk_openaccount_attrs_main_bg = 5;
        public static final int customAttrs_ali_sdk_openaccount_attrs_next_step_bg = 6;
        public static final int customAttrs_ali_sdk_openaccount_attrs_send_sms_code_color = 7;
        public static final int customAttrs_ali_sdk_openaccount_attrs_input_box_clear_btn_color = 8;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_register_text_color = 9;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_reset_password_text_color = 10;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_other_plateform_login_text_color = 11;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_plateform = 12;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_text_text_color = 13;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_text_color = 14;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_1_bg = 15;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_2_bg = 16;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_3_bg = 17;
        public static final int customAttrs_ali_sdk_openaccount_attrs_login_oauth_4_bg = 18;
        public static final int customAttrs_ali_sdk_openaccount_attrs_fill_password_text = 19;
        public static final int customAttrs_ali_sdk_openaccount_attrs_fill_password_text_color = 20;

        public static final int[] inputBox = {
                0x7f010000, 0x7f01004a, 0x7f01004b
        };
        public static final int inputBox_ali_sdk_openaccount_attrs_hint = 0;
        public static final int inputBox_ali_sdk_openaccount_attrs_leftIconText = 1;
        public static final int inputBox_ali_sdk_openaccount_attrs_inputType = 2;

        public static final int[] inputHistory = {
                0x7f010000, 0x7f01004c, 0x7f01004d
        };
        public static final int inputHistory_ali_sdk_openaccount_attrs_hint = 0;
        public static final int inputHistory_ali_sdk_openaccount_attrs_storeKey = 1;
        public static final int inputHistory_ali_sdk_openaccount_attrs_historyViewId = 2;

        public static final int[] sector = {
                0x7f01004e
        };
        public static final int sector_round = 0;

        public static final int[] wheelview = {
                0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053
        };
        public static final int wheelview_gravity = 0;
        public static final int wheelview_textSize = 1;
        public static final int wheelview_textColorOut = 2;
        public static final int wheelview_textColorCenter = 3;
        public static final int wheelview_dividerColor = 4;
    }

    public static final class xml {
        public static final int preferences = 0x7f060000;
        public static final int wearable_config = 0x7f060001;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
        public static final int ActionBar = 0x7f090002;
        public static final int ActionBarHomeItem = 0x7f090003;
        public static final int ActionBarHomeLogo = 0x7f090004;
        public static final int ActionBarItem = 0x7f090005;
        public static final int ActionBarProgressBar = 0x7f090006;
        public static final int Aliwx_ChattingDetailStyle_default = 0x7f090007;
        public static final int Aliwx_ChattingDetailStyle_green = 0x7f090008;
        public static final int Aliwx_ChattingDetailStyle_orange = 0x7f090009;
        public static final int Aliwx_ContentOverlay = 0x7f09000a;
        public static final int Aliwx_ContentOverlay_default = 0x7f09000b;
        public static final int Aliwx_ConverationStyle_default = 0x7f09000c;
        public static final int Aliwx_DialogWindowTitle = 0x7f09000d;
        public static final int Aliwx_Theme_Translucent = 0x7f09000e;
        public static final int Aliwx_WXAnimation_Activity = 0x7f09000f;
        public static final int CaptureTheme = 0x7f090010;
        public static final int ContentOverlay = 0x7f090011;
        public static final int CustomDialog = 0x7f090012;
        public static final int DashboardButton = 0x7f090013;
        public static final int FillPassword = 0x7f090014;
        public static final int Login = 0x7f090015;
        public static final int NewLogin = 0x7f090016;
        public static final int NoPasswordLogin = 0x7f090017;
        public static final int OpenAccountDefault = 0x7f090018;
        public static final int OpenAccountQrLogin = 0x7f090019;
        public static final int Register = 0x7f09001a;
        public static final int RegisterFillPassword = 0x7f09001b;
        public static final int ResetPassword = 0x7f09001c;
        public static final int ResetPasswordFillPassword = 0x7f09001d;
        public static final int ResultButton = 0x7f09001e;
        public static final int SendSmsCode = 0x7f09001f;
        public static final int ShareButton = 0x7f090020;
        public static final int Theme_UMDefault = 0x7f090021;
        public static final int Theme_UMDialog = 0x7f090022;
        public static final int ali_feedback_common_title_left_btn_shadow = 0x7f090023;
        public static final int ali_feedback_common_title_style = 0x7f090024;
        public static final int ali_feedback_common_title_text_shadow = 0x7f090025;
        public static final int ali_feedback_commont_title_right_btn_shadow = 0x7f090026;
        public static final int ali_feedback_contentoverlay = 0x7f090027;
        public static final int aliwx_My_Theme_Dialog_Alert = 0x7f090028;
        public static final int aliwx_chatting_detail_chat_send_style = 0x7f090029;
        public static final int aliwx_chatting_detail_expand_style = 0x7f09002a;
        public static final int aliwx_chatting_detail_input_text_style = 0x7f09002b;
        public static final int aliwx_chatting_detail_item_style = 0x7f09002c;
        public static final int aliwx_chatting_detail_phrase_style = 0x7f09002d;
        public static final int aliwx_chatting_detail_record_button_style = 0x7f09002e;
        public static final int aliwx_chatting_detail_record_style = 0x7f09002f;
        public static final int aliwx_chatting_detail_show_time_style = 0x7f090030;
        public static final int aliwx_chatting_detail_sysmsg_style = 0x7f090031;
        public static final int aliwx_chatting_detail_text_left_style = 0x7f090032;
        public static final int aliwx_chatting_detail_text_right_style = 0x7f090033;
        public static final int aliwx_check_code_question_style = 0x7f090034;
        public static final int aliwx_column_msg_style_1_line = 0x7f090035;
        public static final int aliwx_column_msg_time_style = 0x7f090036;
        public static final int aliwx_column_msg_title_style = 0x7f090037;
        public static final int aliwx_common_head_view_style = 0x7f090038;
        public static final int aliwx_common_title_left_btn_shadow = 0x7f090039;
        public static final int aliwx_common_title_style = 0x7f09003a;
        public static final int aliwx_common_title_text_shadow = 0x7f09003b;
        public static final int aliwx_pull_to_refresh_text_sytle = 0x7f09003c;
        public static final int aliwx_radio_button_style = 0x7f09003d;
        public static final int aliwx_self_title_text_shadow = 0x7f09003e;
        public static final int kakalibDialogRealBgView = 0x7f09003f;
        public static final int kakalibHuoyanMaidianText = 0x7f090040;
        public static final int mypopwindow_anim_style = 0x7f090041;
        public static final int normalTextStyle = 0x7f090042;
        public static final int smallTextStyle = 0x7f090043;
        public static final int tae_sdk_login_qr_activity_style = 0x7f090044;
        public static final int test_button = 0x7f090045;
        public static final int test_button_tip = 0x7f090046;
        public static final int umeng_socialize_action_bar_item_im = 0x7f090047;
        public static final int umeng_socialize_action_bar_item_tv = 0x7f090048;
        public static final int umeng_socialize_action_bar_itemlayout = 0x7f090049;
        public static final int umeng_socialize_dialog_anim_fade = 0x7f09004a;
        public static final int umeng_socialize_dialog_animations = 0x7f09004b;
        public static final int umeng_socialize_divider = 0x7f09004c;
        public static final int umeng_socialize_edit_padding = 0x7f09004d;
        public static final int umeng_socialize_list_item = 0x7f09004e;
        public static final int umeng_socialize_popup_dialog = 0x7f09004f;
        public static final int umeng_socialize_popup_dialog_anim = 0x7f090050;
        public static final int umeng_socialize_shareboard_animation = 0x7f090051;
    }

    public static final class string {
        public static final int HaveNewUpdate = 0x7f080035;
        public static final int HaveNewUpdateTip = 0x7f080036;
        public static final int Language_type = 0x7f0800f2;
        public static final int UMAppUpdate = 0x7f0800f3;
        public static final int UMBreak_Network = 0x7f0800f4;
        public static final int UMDialog_InstallAPK = 0x7f0800f5;
        public static final int UMGprsCondition = 0x7f0800f6;
        public static final int UMIgnore = 0x7f0800f7;
        public static final int UMNewVersion = 0x7f0800f8;
        public static final int UMNotNow = 0x7f0800f9;
        public static final int UMTargetSize = 0x7f0800fa;
        public static final int UMToast_IsUpdating = 0x7f0800fb;
        public static final int UMUpdateCheck = 0x7f080284;
        public static final int UMUpdateContent = 0x7f0800fc;
        public static final int UMUpdateNow = 0x7f0800fd;
        public static final int UMUpdateSize = 0x7f0800fe;
        public static final int UMUpdateTitle = 0x7f0800ff;
        public static final int a_little_pollution = 0x7f080037;
        public static final int about = 0x7f080100;
        public static final int about_update_text1 = 0x7f080285;
        public static final int about_update_text2 = 0x7f080286;
        public static final int action_settings = 0x7f080287;
        public static final int addBank_CVN2 = 0x7f080101;
        public static final int addBank_CVN2hint = 0x7f080102;
        public static final int addBank_YZM = 0x7f080103;
        public static final int addBank_cardName1 = 0x7f080104;
        public static final int addBank_cardName2 = 0x7f080105;
        public static final int addBank_cardNum = 0x7f080106;
        public static final int addBank_expiryDate = 0x7f080107;
        public static final int addBank_expiryDate_format = 0x7f080108;
        public static final int addBank_getYZM = 0x7f080109;
        public static final int addBank_inputCardNum = 0x7f08010a;
        public static final int addBank_inputPass = 0x7f08010b;
        public static final int addBank_inputPhoneNum = 0x7f08010c;
        public static final int addBank_must = 0x7f08010d;
        public static final int addBank_next = 0x7f08010e;
        public static final int addBank_pass = 0x7f08010f;
        public static final int addBank_phoneNum = 0x7f080110;
        public static final int addBank_text1 = 0x7f080111;
        public static final int addBank_text2 = 0x7f080112;
        public static final int addBank_text3 = 0x7f080113;
        public static final int addBank_text4 = 0x7f080114;
        public static final int addBank_title = 0x7f080115;
        public static final int add_bus_card = 0x7f080116;
        public static final int add_bus_card_hint = 0x7f080117;
        public static final int add_card = 0x7f080118;
        public static final int add_card_hint = 0x7f080119;
        public static final int afterRepairing = 0x7f08011a;
        public static final int afterRepairing_customPhone = 0x7f08011b;
        public static final int afterRepairing_customPhone2 = 0x7f08011c;
        public static final int afterRepairing_feedback = 0x7f08011d;
        public static final int afterRepairing_qq = 0x7f08011e;
        public static final int afterRepairing_qq1 = 0x7f08011f;
        public static final int afterRepairing_title = 0x7f080120;
        public static final int aftermarket = 0x7f080121;
        public static final int again = 0x7f080122;
        public static final int age = 0x7f080123;
        public static final int aims = 0x7f080124;
        public static final int ali_sdk_openaccount_icon_arrow_down = 0x7f080288;
        public static final int ali_sdk_openaccount_icon_arrow_up = 0x7f080289;
        public static final int ali_sdk_openaccount_icon_back = 0x7f08028a;
        public static final int ali_sdk_openaccount_icon_check_code = 0x7f08028b;
        public static final int ali_sdk_openaccount_icon_clear = 0x7f08028c;
        public static final int ali_sdk_openaccount_icon_eye = 0x7f08028d;
        public static final int ali_sdk_openaccount_icon_eye_open = 0x7f08028e;
        public static final int ali_sdk_openaccount_icon_mobile = 0x7f08028f;
        public static final int ali_sdk_openaccount_icon_password = 0x7f080290;
        public static final int ali_sdk_openaccount_icon_qq = 0x7f080291;
        public static final int ali_sdk_openaccount_icon_qr_close = 0x7f080292;
        public static final int ali_sdk_openaccount_icon_qr_scan = 0x7f080293;
        public static final int ali_sdk_openaccount_icon_qr_text = 0x7f080294;
        public static final int ali_sdk_openaccount_icon_refresh_check_code = 0x7f080295;
        public static final int ali_sdk_openaccount_icon_sms_code = 0x7f080296;
        public static final int ali_sdk_openaccount_icon_taobao = 0x7f080297;
        public static final int ali_sdk_openaccount_icon_user = 0x7f080298;
        public static final int ali_sdk_openaccount_icon_weibo = 0x7f080299;
        public static final int ali_sdk_openaccount_icon_weixin = 0x7f08029a;
        public static final int ali_sdk_openaccount_login_icon_qr_password = 0x7f08029b;
        public static final int ali_sdk_openaccount_text_check_code = 0x7f08029c;
        public static final int ali_sdk_openaccount_text_checkcode = 0x7f08029d;
        public static final int ali_sdk_openaccount_text_count_down = 0x7f08029e;
        public static final int ali_sdk_openaccount_text_forget_password = 0x7f08029f;
        public static final int ali_sdk_openaccount_text_free_register = 0x7f0802a0;
        public static final int ali_sdk_openaccount_text_login = 0x7f0802a1;
        public static final int ali_sdk_openaccount_text_loginId = 0x7f0802a2;
        public static final int ali_sdk_openaccount_text_login_password = 0x7f0802a3;
        public static final int ali_sdk_openaccount_text_mobile = 0x7f0802a4;
        public static final int ali_sdk_openaccount_text_network_exception = 0x7f0802a5;
        public static final int ali_sdk_openaccount_text_new_password = 0x7f0802a6;
        public static final int ali_sdk_openaccount_text_next_step = 0x7f0802a7;
        public static final int ali_sdk_openaccount_text_no_password_login = 0x7f0802a8;
        public static final int ali_sdk_openaccount_text_other_plateform_login = 0x7f0802a9;
        public static final int ali_sdk_openaccount_text_password = 0x7f0802aa;
        public static final int ali_sdk_openaccount_text_qq = 0x7f0802ab;
        public static final int ali_sdk_openaccount_text_qr_confirm_title_bar = 0x7f0802ac;
        public static final int ali_sdk_openaccount_text_qr_login_title_bar = 0x7f0802ad;
        public static final int ali_sdk_openaccount_text_register = 0x7f0802ae;
        public static final int ali_sdk_openaccount_text_register_password_rule = 0x7f0802af;
        public static final int ali_sdk_openaccount_text_reset_password = 0x7f0802b0;
        public static final int ali_sdk_openaccount_text_reset_password_rule = 0x7f0802b1;
        public static final int ali_sdk_openaccount_text_send_sms_code = 0x7f0802b2;
        public static final int ali_sdk_openaccount_text_set_account_info = 0x7f0802b3;
        public static final int ali_sdk_openaccount_text_sms_code = 0x7f0802b4;
        public static final int ali_sdk_openaccount_text_system_exception = 0x7f0802b5;
        public static final int ali_sdk_openaccount_text_taobao = 0x7f0802b6;
        public static final int ali_sdk_openaccount_text_weibo = 0x7f0802b7;
        public static final int ali_sdk_openaccount_text_weixin = 0x7f0802b8;
        public static final int alisdk_message_10000_action = 0x7f0802b9;
        public static final int alisdk_message_10000_message = 0x7f0802ba;
        public static final int alisdk_message_10000_name = 0x7f0802bb;
        public static final int alisdk_message_10000_type = 0x7f0802bc;
        public static final int alisdk_message_10002_action = 0x7f0802bd;
        public static final int alisdk_message_10002_message = 0x7f0802be;
        public static final int alisdk_message_10002_name = 0x7f0802bf;
        public static final int alisdk_message_10002_type = 0x7f0802c0;
        public static final int alisdk_message_10003_action = 0x7f0802c1;
        public static final int alisdk_message_10003_message = 0x7f0802c2;
        public static final int alisdk_message_10003_name = 0x7f0802c3;
        public static final int alisdk_message_10003_type = 0x7f0802c4;
        public static final int alisdk_message_10004_action = 0x7f0802c5;
        public static final int alisdk_message_10004_message = 0x7f0802c6;
        public static final int alisdk_message_10004_name = 0x7f0802c7;
        public static final int alisdk_message_10004_type = 0x7f0802c8;
        public static final int alisdk_message_10005_action = 0x7f0802c9;
        public static final int alisdk_message_10005_message = 0x7f0802ca;
        public static final int alisdk_message_10005_name = 0x7f0802cb;
        public static final int alisdk_message_10005_type = 0x7f0802cc;
        public static final int alisdk_message_10008_action = 0x7f0802cd;
        public static final int alisdk_message_10008_message = 0x7f0802ce;
        public static final int alisdk_message_10008_name = 0x7f0802cf;
        public static final int alisdk_message_10008_type = 0x7f0802d0;
        public static final int alisdk_message_10009_action = 0x7f0802d1;
        public static final int alisdk_message_10009_message = 0x7f0802d2;
        public static final int alisdk_message_10009_name = 0x7f0802d3;
        public static final int alisdk_message_10009_type = 0x7f0802d4;
        public static final int alisdk_message_10010_action = 0x7f0802d5;
        public static final int alisdk_message_10010_message = 0x7f0802d6;
        public static final int alisdk_message_10010_name = 0x7f0802d7;
        public static final int alisdk_message_10010_type = 0x7f0802d8;
        public static final int alisdk_message_10011_action = 0x7f0802d9;
        public static final int alisdk_message_10011_message = 0x7f0802da;
        public static final int alisdk_message_10011_name = 0x7f0802db;
        public static final int alisdk_message_10011_type = 0x7f0802dc;
        public static final int alisdk_message_10012_action = 0x7f0802dd;
        public static final int alisdk_message_10012_message = 0x7f0802de;
        public static final int alisdk_message_10012_name = 0x7f0802df;
        public static final int alisdk_message_10012_type = 0x7f0802e0;
        public static final int alisdk_message_10014_action = 0x7f0802e1;
        public static final int alisdk_message_10014_message = 0x7f0802e2;
        public static final int alisdk_message_10014_name = 0x7f0802e3;
        public static final int alisdk_message_10014_type = 0x7f0802e4;
        public static final int alisdk_message_10015_action = 0x7f0802e5;
        public static final int alisdk_message_10015_message = 0x7f0802e6;
        public static final int alisdk_message_10015_name = 0x7f0802e7;
        public static final int alisdk_message_10015_type = 0x7f0802e8;
        public static final int alisdk_message_10016_action = 0x7f0802e9;
        public static final int alisdk_message_10016_message = 0x7f0802ea;
        public static final int alisdk_message_10016_type = 0x7f0802eb;
        public static final int alisdk_message_10022_action = 0x7f0802ec;
        public static final int alisdk_message_10022_message = 0x7f0802ed;
        public static final int alisdk_message_10022_name = 0x7f0802ee;
        public static final int alisdk_message_10022_type = 0x7f0802ef;
        public static final int alisdk_message_100_action = 0x7f0802f0;
        public static final int alisdk_message_100_message = 0x7f0802f1;
        public static final int alisdk_message_100_name = 0x7f0802f2;
        public static final int alisdk_message_100_type = 0x7f0802f3;
        public static final int alisdk_message_101_action = 0x7f0802f4;
        public static final int alisdk_message_101_message = 0x7f0802f5;
        public static final int alisdk_message_101_name = 0x7f0802f6;
        public static final int alisdk_message_101_type = 0x7f0802f7;
        public static final int alisdk_message_12_action = 0x7f0802f8;
        public static final int alisdk_message_12_message = 0x7f0802f9;
        public static final int alisdk_message_12_name = 0x7f0802fa;
        public static final int alisdk_message_12_type = 0x7f0802fb;
        public static final int alisdk_message_13_action = 0x7f0802fc;
        public static final int alisdk_message_13_message = 0x7f0802fd;
        public static final int alisdk_message_13_name = 0x7f0802fe;
        public static final int alisdk_message_13_type = 0x7f0802ff;
        public static final int alisdk_message_14_action = 0x7f080300;
        public static final int alisdk_message_14_message = 0x7f080301;
        public static final int alisdk_message_14_name = 0x7f080302;
        public static final int alisdk_message_14_type = 0x7f080303;
        public static final int alisdk_message_15_action = 0x7f080304;
        public static final int alisdk_message_15_message = 0x7f080305;
        public static final int alisdk_message_15_name = 0x7f080306;
        public static final int alisdk_message_15_type = 0x7f080307;
        public static final int alisdk_message_16_action = 0x7f080308;
        public static final int alisdk_message_16_message = 0x7f080309;
        public static final int alisdk_message_16_name = 0x7f08030a;
        public static final int alisdk_message_16_type = 0x7f08030b;
        public static final int alisdk_message_17_action = 0x7f08030c;
        public static final int alisdk_message_17_message = 0x7f08030d;
        public static final int alisdk_message_17_name = 0x7f08030e;
        public static final int alisdk_message_17_type = 0x7f08030f;
        public static final int alisdk_message_1_action = 0x7f080310;
        public static final int alisdk_message_1_message = 0x7f080311;
        public static final int alisdk_message_1_name = 0x7f080312;
        public static final int alisdk_message_1_type = 0x7f080313;
        public static final int alisdk_message_2_action = 0x7f080314;
        public static final int alisdk_message_2_message = 0x7f080315;
        public static final int alisdk_message_2_name = 0x7f080316;
        public static final int alisdk_message_2_type = 0x7f080317;
        public static final int alisdk_message_561_action = 0x7f080318;
        public static final int alisdk_message_561_message = 0x7f080319;
        public static final int alisdk_message_561_name = 0x7f08031a;
        public static final int alisdk_message_561_type = 0x7f08031b;
        public static final int alisdk_message_562_action = 0x7f08031c;
        public static final int alisdk_message_562_message = 0x7f08031d;
        public static final int alisdk_message_562_name = 0x7f08031e;
    }
}
