package com.jeremyfeinstein.slidingmenu.lib;

public final class R {

	public static final class styleable {
		public static final int Emojicon_emojiconSize = 0;

		public static final int TypefacedButton_typeface = 0;

		public static final int TypefacedEditText_typeface2 = 0;

		public static final int TypefacedTextView_typeface = 0;

		public static final int TypefacedEmojiconEditText_typeface2 = 0;

		public static final int TypefacedEmojiconTextView_typeface = 0;

		public static final int MapAttrs_cameraBearing = 1;

		public static final int MapAttrs_cameraTargetLat = 2;

		public static final int MapAttrs_cameraTargetLng = 3;

		public static final int MapAttrs_cameraTilt = 4;

		public static final int MapAttrs_cameraZoom = 5;

		public static final int MapAttrs_mapType = 0;

		public static final int MapAttrs_uiCompass = 6;

		public static final int MapAttrs_uiRotateGestures = 7;

		public static final int MapAttrs_uiScrollGestures = 8;

		public static final int MapAttrs_uiTiltGestures = 9;

		public static final int MapAttrs_uiZoomControls = 10;

		public static final int MapAttrs_uiZoomGestures = 11;

		public static final int MapAttrs_useViewLifecycle = 12;

		public static final int MapAttrs_zOrderOnTop = 13;

		public static final int SlidingMenu_behindOffset = 3;

		public static final int SlidingMenu_behindScrollScale = 5;

		public static final int SlidingMenu_behindWidth = 4;

		public static final int SlidingMenu_fadeDegree = 11;

		public static final int SlidingMenu_fadeEnabled = 10;

		public static final int SlidingMenu_mode = 0;

		public static final int SlidingMenu_selectorDrawable = 13;

		public static final int SlidingMenu_selectorEnabled = 12;

		public static final int SlidingMenu_shadowDrawable = 8;

		public static final int SlidingMenu_shadowWidth = 9;

		public static final int SlidingMenu_touchModeAbove = 6;

		public static final int SlidingMenu_touchModeBehind = 7;

		public static final int SlidingMenu_viewAbove = 1;

		public static final int SlidingMenu_viewBehind = 2;

		public static final int[] Emojicon = { 0x7f010000 };

		public static final int[] MapAttrs = { 0x7f010003, 0x7f010004,
				0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
				0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
				0x7f01000f, 0x7f010010 };

		public static final int[] SlidingMenu = { 0x7f010011, 0x7f010012,
				0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
				0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
				0x7f01001d, 0x7f01001e };

		public static final int[] TypefacedButton = { 0x7f010001 };

		public static final int[] TypefacedEditText = { 0x7f010002 };

		public static final int[] TypefacedEmojiconEditText = { 0x7f010002 };

		public static final int[] TypefacedEmojiconTextView = { 0x7f010001 };

		public static final int[] TypefacedTextView = { 0x7f010001 };

	}

	public static final class id {
		public static final int Emoji_GridView = 0x7f080061;

		public static final int SMSBtn = 0x7f0800e9;

		public static final int about_arrow = 0x7f080092;

		public static final int addAllContactsOption = 0x7f080016;

		public static final int addNewGroup = 0x7f08003a;

		public static final int add_all_contacts_section = 0x7f08009f;

		public static final int add_all_contacts_title = 0x7f0800a0;

		public static final int agb_arrow = 0x7f080091;

		public static final int agb_link = 0x7f0800bd;

		public static final int arrow = 0x7f08002c;

		public static final int attachBtns = 0x7f080024;

		public static final int attach_preview = 0x7f08004a;

		public static final int attachment_btn = 0x7f08004b;

		public static final int attachment_footer = 0x7f08005a;

		public static final int avatar = 0x7f080029;

		public static final int back = 0x7f0800e2;

		public static final int back_icon = 0x7f08006e;

		public static final int callBtn = 0x7f080045;

		public static final int check = 0x7f08002d;

		public static final int close = 0x7f0800e4;

		public static final int closeSearch = 0x7f08001f;

		public static final int contact_item_row_filter_tag = 0x7f080005;

		public static final int contact_item_row_holder_tag = 0x7f080001;

		public static final int contact_item_row_name_tag = 0x7f080004;

		public static final int contact_item_row_phone_number_tag = 0x7f080002;

		public static final int contact_item_row_phone_numbers_tag = 0x7f080003;

		public static final int contact_sync_red_prefix_text_for_sms_integration = 0x7f0800a2;

		public static final int contacts_fragment = 0x7f080023;

		public static final int context_menu_entry_copy_text = 0x7f080006;

		public static final int context_menu_entry_delete_message = 0x7f080007;

		public static final int continuousContactSync = 0x7f0800a1;

		public static final int continuousContactSyncText = 0x7f0800a3;

		public static final int conversation_text_view = 0x7f08005c;

		public static final int deleteAccount = 0x7f0800a7;

		public static final int deliveryBtns = 0x7f0800e7;

		public static final int display_name = 0x7f08002a;

		public static final int editGroup = 0x7f080071;

		public static final int emoji_btn = 0x7f08004c;

		public static final int emojicon_icon = 0x7f080062;

		public static final int emojicons = 0x7f080050;

		public static final int emojis_backspace = 0x7f08006a;

		public static final int emojis_pager = 0x7f080064;

		public static final int emojis_tab = 0x7f080063;

		public static final int emojis_tab_0_people = 0x7f080065;

		public static final int emojis_tab_1_nature = 0x7f080066;

		public static final int emojis_tab_2_objects = 0x7f080067;

		public static final int emojis_tab_3_cars = 0x7f080068;

		public static final int emojis_tab_4_punctuation = 0x7f080069;

		public static final int empty = 0x7f08003b;

		public static final int emptyImage = 0x7f080054;

		public static final int emptyMessage = 0x7f080053;

		public static final int feature_icon1 = 0x7f0800b7;

		public static final int feature_icon2 = 0x7f0800b9;

		public static final int feature_icon3 = 0x7f0800bb;

		public static final int feedbackInput = 0x7f08006d;

		public static final int feedback_arrow = 0x7f080090;

		public static final int footer = 0x7f080049;

		public static final int fullscreen = 0x7f080010;

		public static final int gbt_text = 0x7f08006f;

		public static final int groupName = 0x7f080021;

		public static final int happySmiley = 0x7f08006b;

		public static final int header = 0x7f080012;

		public static final int hr1 = 0x7f080022;

		public static final int hr2 = 0x7f080060;

		public static final int hybrid = 0x7f080009;

		public static final int icSayHeyContactRequest = 0x7f080032;

		public static final int icSayHeyUserActive = 0x7f08002e;

		public static final int icSayHeyUserInactive = 0x7f08002f;

		public static final int icSayHeyUserRequested = 0x7f080030;

		public static final int icon_contacts = 0x7f080052;

		public static final int image_view = 0x7f080059;

		public static final int imgIcon = 0x7f080058;

		public static final int imgStatus = 0x7f08003d;

		public static final int info_about_view = 0x7f080098;

		public static final int info_agb_view = 0x7f080097;

		public static final int info_default_view = 0x7f08008e;

		public static final int info_support_view = 0x7f080093;

		public static final int input = 0x7f0800d1;

		public static final int left = 0x7f08000e;

		public static final int left_menu_item_account_close = 0x7f080077;

		public static final int left_menu_item_account_content = 0x7f080083;

		public static final int left_menu_item_account_content_stub = 0x7f080078;

		public static final int left_menu_item_account_title = 0x7f080076;

		public static final int left_menu_item_home_title = 0x7f080073;

		public static final int left_menu_item_info_close = 0x7f08007d;

		public static final int left_menu_item_info_content = 0x7f08008d;

		public static final int left_menu_item_info_title = 0x7f08007c;

		public static final int left_menu_item_service_status_title = 0x7f080080;

		public static final int left_menu_item_settings_close = 0x7f08007a;

		public static final int left_menu_item_settings_content = 0x7f080099;

		public static final int left_menu_item_settings_content_stub = 0x7f08007b;

		public static final int left_menu_item_settings_title = 0x7f080079;

		public static final int left_menu_item_sharing_close = 0x7f08007f;

		public static final int left_menu_item_sharing_content = 0x7f0800b5;

		public static final int left_menu_item_sharing_title = 0x7f08007e;

		public static final int linearLayoutCallBtn = 0x7f080044;

		public static final int linearLayoutOverviewBtn = 0x7f080041;

		public static final int login_feedback_field = 0x7f0800c1;

		public static final int login_msg = 0x7f0800be;

		public static final int login_password = 0x7f0800c0;

		public static final int login_telephoneNumber = 0x7f0800bf;

		public static final int logo = 0x7f080051;

		public static final int logout = 0x7f0800a8;

		public static final int logoutInput = 0x7f0800c3;

		public static final int main = 0x7f080040;

		public static final int map_view = 0x7f08005b;

		public static final int margin = 0x7f080011;

		public static final int massRecommendation = 0x7f0800c6;

		public static final int members = 0x7f08005f;

		public static final int members_detail = 0x7f08002b;

		public static final int members_prefix = 0x7f08005e;

		public static final int members_size = 0x7f080070;

		public static final int members_title = 0x7f08003f;

		public static final int menu_arrow = 0x7f080075;

		public static final int menu_logo = 0x7f080074;

		public static final int messageLength = 0x7f08004e;

		public static final int messageStatus = 0x7f080055;

		public static final int msgBackground = 0x7f080057;

		public static final int msg_indicator = 0x7f080056;

		public static final int my_expandable_list_view = 0x7f080020;

		public static final int newMessageInput = 0x7f08004d;

		public static final int next = 0x7f080013;

		public static final int none = 0x7f08000a;

		public static final int normal = 0x7f08000b;

		public static final int offsection = 0x7f080017;

		public static final int offsection_text = 0x7f080018;

		public static final int overviewBtn = 0x7f080042;

		public static final int panel = 0x7f08001d;

		public static final int parent_scrollview = 0x7f080072;

		public static final int password1 = 0x7f0800da;

		public static final int password2 = 0x7f0800db;

		public static final int passwordInput = 0x7f08005d;

		public static final int password_confirmation = 0x7f0800dc;

		public static final int phoneInput = 0x7f0800ef;

		public static final int phoneNumber = 0x7f080034;

		public static final int phonenumber = 0x7f080035;

		public static final int preview_img = 0x7f080025;

		public static final int preview_map = 0x7f080026;

		public static final int profileDataSaveButton = 0x7f0800ad;

		public static final int recommendationPanel = 0x7f080046;

		public static final int recommendationPanelSent = 0x7f0800ce;

		public static final int recommendationPanelUnsent = 0x7f0800c8;

		public static final int register_msg = 0x7f0800c2;

		public static final int registration_email = 0x7f0800d6;

		public static final int registration_email_feedback_field = 0x7f0800d7;

		public static final int registration_name = 0x7f0800d4;

		public static final int registration_name_feedback_field = 0x7f0800d5;

		public static final int registration_name_intro = 0x7f0800d3;

		public static final int registration_name_step = 0x7f0800d2;

		public static final int registration_password_intro = 0x7f0800d9;

		public static final int registration_password_step = 0x7f0800d8;

		public static final int registration_phoneno_intro = 0x7f0800de;

		public static final int registration_phoneno_step = 0x7f0800dd;

		public static final int registration_sync_contacts_intro = 0x7f080015;

		public static final int registration_sync_contacts_step = 0x7f080014;

		public static final int registration_telephone_number_feedback_field = 0x7f0800e6;

		public static final int remove_img = 0x7f080028;

		public static final int right = 0x7f08000f;

		public static final int sadSmiley = 0x7f08006c;

		public static final int satellite = 0x7f08000c;

		public static final int sayHeyBtn = 0x7f0800e8;

		public static final int sayHeySMSBtn = 0x7f0800ea;

		public static final int searchBox = 0x7f08001e;

		public static final int select_all = 0x7f0800c5;

		public static final int selected_view = 0x7f080008;

		public static final int sendBtn = 0x7f0800c4;

		public static final int sendRecommendation = 0x7f0800cd;

		public static final int send_btn = 0x7f08004f;

		public static final int send_sms_by_phone = 0x7f0800eb;

		public static final int send_sms_by_phone_inner = 0x7f0800ec;

		public static final int send_sms_by_phone_separator = 0x7f0800ed;

		public static final int sent_recommendation_subtitle = 0x7f0800d0;

		public static final int sent_recommendation_title = 0x7f0800cf;

		public static final int settings_account_add_100sms = 0x7f08008c;

		public static final int settings_account_add_10sms = 0x7f08008b;

		public static final int settings_account_add_sms = 0x7f080089;

		public static final int settings_account_add_sms_info = 0x7f08008a;

		public static final int settings_account_amount = 0x7f080085;

		public static final int settings_account_current_amount = 0x7f080086;

		public static final int settings_account_last_changed = 0x7f080087;

		public static final int settings_account_overview = 0x7f080084;

		public static final int settings_account_progressbar = 0x7f080088;

		public static final int settings_custom_message = 0x7f0800af;

		public static final int settings_custom_message_button = 0x7f0800b0;

		public static final int settings_custom_message_view = 0x7f0800ae;

		public static final int settings_default_view = 0x7f08009a;

		public static final int settings_email = 0x7f0800ac;

		public static final int settings_name = 0x7f0800ab;

		public static final int settings_new_password = 0x7f0800b3;

		public static final int settings_notifications_led = 0x7f0800a6;

		public static final int settings_notifications_sound = 0x7f0800a5;

		public static final int settings_old_password = 0x7f0800b2;

		public static final int settings_password_view = 0x7f0800b1;

		public static final int settings_phoneno = 0x7f0800aa;

		public static final int settings_profile_view = 0x7f0800a9;

		public static final int settings_repeat_new_password = 0x7f0800b4;

		public static final int settings_support_by_email = 0x7f080096;

		public static final int settings_support_by_ssms = 0x7f080095;

		public static final int settings_support_input = 0x7f080094;

		public static final int sharing_default_view = 0x7f0800b6;

		public static final int show_all_contacts = 0x7f080039;

		public static final int show_groups = 0x7f080038;

		public static final int show_ssms_contacts = 0x7f080037;

		public static final int slide = 0x7f0800e1;

		public static final int slidebar = 0x7f0800e3;

		public static final int slidingmenumain = 0x7f0800ee;

		public static final int smsIntegrationTitle = 0x7f08009c;

		public static final int sms_integration_section = 0x7f08009b;

		public static final int sortSetting = 0x7f0800a4;

		public static final int staleMessage = 0x7f080047;

		public static final int staleSubMessage = 0x7f080048;

		public static final int status = 0x7f080082;

		public static final int statusIcon = 0x7f080081;

		public static final int subheader = 0x7f0800e0;

		public static final int support_arrow = 0x7f08008f;

		public static final int syncSMSOption = 0x7f08001c;

		public static final int syncSMSSection = 0x7f080019;

		public static final int sync_sms_descr = 0x7f08001b;

		public static final int sync_sms_title = 0x7f08001a;

		public static final int tabs = 0x7f080036;

		public static final int telephoneNumber = 0x7f0800e5;

		public static final int terrain = 0x7f08000d;

		public static final int text = 0x7f0800c7;

		public static final int title = 0x7f080043;

		public static final int toggleSMS = 0x7f08009d;

		public static final int toggleSMSText = 0x7f08009e;

		public static final int toogle = 0x7f0800cb;

		public static final int txtMessage = 0x7f08003e;

		public static final int txtSayHeyUserRequest = 0x7f080033;

		public static final int txtSayHeyUserRequested = 0x7f080031;

		public static final int txtTime = 0x7f08003c;

		public static final int txt_feature_icon1 = 0x7f0800b8;

		public static final int txt_feature_icon2 = 0x7f0800ba;

		public static final int txt_feature_icon3 = 0x7f0800bc;

		public static final int txt_time_message_seq_tag = 0x7f080000;

		public static final int unsent_recommendation_header = 0x7f0800c9;

		public static final int unsent_recommendation_subtitle = 0x7f0800cc;

		public static final int unsent_recommendation_title = 0x7f0800ca;

		public static final int verificationCode = 0x7f0800df;

		public static final int wheel = 0x7f080027;

	}
}
