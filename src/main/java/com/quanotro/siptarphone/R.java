package com.quanotro.siptarphone;

public final class R {
	public static final class drawable {
		public static final int all = 0x7f020000;
		public static final int apptheme_switch_bg_disabled_holo_light = 0x7f020001;
		public static final int apptheme_switch_bg_focused_holo_light = 0x7f020002;
		public static final int apptheme_switch_bg_holo_light = 0x7f020003;
		public static final int apptheme_switch_inner_holo_light = 0x7f020004;
		public static final int apptheme_switch_thumb_activated_holo_light = 0x7f020005;
		public static final int apptheme_switch_thumb_disabled_holo_light = 0x7f020006;
		public static final int apptheme_switch_thumb_holo_light = 0x7f020007;
		public static final int apptheme_switch_thumb_pressed_holo_light = 0x7f020008;
		public static final int apptheme_switch_track_holo_light = 0x7f020009;
		public static final int back_space = 0x7f02000a;
		public static final int box = 0x7f02000b;
		public static final int call = 0x7f02000c;
		public static final int cam = 0x7f02000d;
		public static final int contact = 0x7f02000e;
		public static final int dtmf_0 = 0x7f02000f;
		public static final int dtmf_1 = 0x7f020010;
		public static final int dtmf_2 = 0x7f020011;
		public static final int dtmf_3 = 0x7f020012;
		public static final int dtmf_4 = 0x7f020013;
		public static final int dtmf_5 = 0x7f020014;
		public static final int dtmf_6 = 0x7f020015;
		public static final int dtmf_7 = 0x7f020016;
		public static final int dtmf_8 = 0x7f020017;
		public static final int dtmf_9 = 0x7f020018;
		public static final int dtmf_sharp = 0x7f020019;
		public static final int dtmf_star = 0x7f02001a;
		public static final int end = 0x7f02001b;
		public static final int hold = 0x7f02001c;
		public static final int hold_on = 0x7f02001d;
		public static final int icon = 0x7f02001e;
		public static final int incomming_accepted = 0x7f02001f;
		public static final int incomming_canceled = 0x7f020020;
		public static final int incomming_missed = 0x7f020021;
		public static final int keypad = 0x7f020022;
		public static final int login = 0x7f020023;
		public static final int logo = 0x7f020024;
		public static final int logo2 = 0x7f020025;
		public static final int mic = 0x7f020026;
		public static final int mic_on = 0x7f020027;
		public static final int microphone = 0x7f020028;
		public static final int outgoing_answered = 0x7f020029;
		public static final int outgoing_canceled = 0x7f02002a;
		public static final int outgoing_no_answer = 0x7f02002b;
		public static final int pad_0 = 0x7f02002c;
		public static final int pad_1 = 0x7f02002d;
		public static final int pad_2 = 0x7f02002e;
		public static final int pad_3 = 0x7f02002f;
		public static final int pad_4 = 0x7f020030;
		public static final int pad_5 = 0x7f020031;
		public static final int pad_6 = 0x7f020032;
		public static final int pad_7 = 0x7f020033;
		public static final int pad_8 = 0x7f020034;
		public static final int pad_9 = 0x7f020035;
		public static final int pad_sharp = 0x7f020036;
		public static final int pad_star = 0x7f020037;
		public static final int set = 0x7f020038;
		public static final int speaker = 0x7f020039;
		public static final int speaker_off = 0x7f02003a;
		public static final int speaker_on = 0x7f02003b;
		public static final int unhold = 0x7f02003c;
	}

	public static final class raw {
		public static final int ringtone = 0x7f040000;
	}
	
	public static final class menu {
		public static final int call_log_menu = 0x7f070000;
		public static final int contact_details_menu = 0x7f070001;
	}

	public static final class id {
		// contact action icon in contact details
		public static final int contact_action_icon = 0x7f080000;
		// contact action name in contact details
		public static final int contact_action_name = 0x7f080001;
		// contact action destination in contact details
		public static final int contact_action_destination = 0x7f080002;
		
		public static final int row_codec_name = 0x7f080003;
		public static final int row_codec_check = 0x7f080004;
		public static final int caller_contact_name = 0x7f080005;
		public static final int caller_call_status = 0x7f080006;
		public static final int logo_layout = 0x7f080007;
		public static final int call_audio_center = 0x7f080008;
		public static final int all_video_layout = 0x7f080009;
		public static final int local_video_parent = 0x7f08000a;
		public static final int remote_video_parent = 0x7f08000b;
		public static final int caller_pick_up_layout = 0x7f08000c;
		public static final int caller_pick_up_video_button = 0x7f08000d;
		public static final int dtmf_keyboard = 0x7f08000e;
		public static final int dtmf_1 = 0x7f08000f;
		public static final int dtmf_2 = 0x7f080010;
		public static final int dtmf_3 = 0x7f080011;
		public static final int dtmf_4 = 0x7f080012;
		public static final int dtmf_5 = 0x7f080013;
		public static final int dtmf_6 = 0x7f080014;
		public static final int dtmf_7 = 0x7f080015;
		public static final int dtmf_8 = 0x7f080016;
		public static final int dtmf_9 = 0x7f080017;
		public static final int dtmf_10 = 0x7f080018;
		public static final int dtmf_0 = 0x7f080019;
		public static final int dtmf_11 = 0x7f08001a;
		public static final int contact_image = 0x7f08001b;
		public static final int contact_display_name = 0x7f08001c;
		public static final int contact_action = 0x7f08001d;
		public static final int dialer_credit = 0x7f08001e;
		public static final int addToContactsButton = 0x7f08001f;
		public static final int dial_sip_number = 0x7f080020;
		public static final int backSpace = 0x7f080021;
		public static final int number1 = 0x7f080022;
		public static final int number2 = 0x7f080023;
		public static final int number3 = 0x7f080024;
		public static final int number4 = 0x7f080025;
		public static final int number5 = 0x7f080026;
		public static final int number6 = 0x7f080027;
		public static final int number7 = 0x7f080028;
		public static final int number8 = 0x7f080029;
		public static final int number9 = 0x7f08002a;
		public static final int numberStar = 0x7f08002b;
		public static final int number0 = 0x7f08002c;
		public static final int numberSharp = 0x7f08002d;
		public static final int dialAudio = 0x7f08002e;
		public static final int dialVideo = 0x7f08002f;
		public static final int login_user = 0x7f080030;
		public static final int login_pass = 0x7f080031;
		public static final int login_domain = 0x7f080032;
		public static final int main_sing_in_button = 0x7f080033;
		public static final int new_contact_display_name = 0x7f080034;
		public static final int new_contact_sip_number = 0x7f080035;
		public static final int screen_settings_stun_checkBox = 0x7f080036;
		public static final int screen_settings_stun_linearLayout_content = 0x7f080037;
		public static final int screen_settings_stun_linearLayout1 = 0x7f080038;
		public static final int screen_settings_stun_stunTextView = 0x7f080039;
		public static final int screen_settings_stun_linearLayout2 = 0x7f08003a;
		public static final int screen_settings_stun_stunEditText = 0x7f08003b;
		public static final int screen_settings_stun_linearLayout3 = 0x7f08003c;
		public static final int screen_settings_stun_stun_portTextView = 0x7f08003d;
		public static final int screen_settings_stun_linearLayout4 = 0x7f08003e;
		public static final int screen_settings_stun_stun_portEditText = 0x7f08003f;
		public static final int screen_settings_show_credit = 0x7f080040;
		public static final int remove = 0x7f080041;
		public static final int remove_all = 0x7f080042;
		public static final int contact_edit = 0x7f080043;
		public static final int contact_delete = 0x7f080044;
	}

	public static final class layout {
		public static final int contact_action_list_item = 0x7f030000;
		public static final int row_codec = 0x7f030001;
		public static final int screen_caller = 0x7f030002;
		public static final int screen_contact_details = 0x7f030003;
		public static final int screen_dial = 0x7f030004;
		public static final int screen_home = 0x7f030005;
		public static final int screen_new_contact = 0x7f030006;
		public static final int screen_settings_stun = 0x7f030007;
		public static final int screen_show_credit = 0x7f030008;
	}

	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int permdesc_useSip = 0x7f060001;
		public static final int permlab_useSip = 0x7f060002;
		public static final int permdesc_configureSip = 0x7f060004;
		public static final int permlab_configureSip = 0x7f060003;
		public static final int logint_title = 0x7f060005;
		public static final int login_user = 0x7f060006;
		public static final int login_pass = 0x7f060007;
		public static final int login_domain = 0x7f060008;
		public static final int login_register_title = 0x7f060009;
		public static final int screen_settings_credit = 0x7f06000b;
		public static final int screen_settings_credit_text = 0x7f06000c;
		public static final int screen_settings_stun = 0x7f06000a;
		public static final int screen_settings_stun_port = 0x7f06000d;
		public static final int screen_settings_stun_enabling = 0x7f06000e;
		public static final int screen_settings_ice_enabling = 0x7f06000f;
		public static final int screen_settings_codecs = 0x7f060010;
		public static final int screen_settings_user_agent = 0x7f060011;
		public static final int screen_settings_enter_user_agent = 0x7f060012;
		public static final int screen_settings_registration = 0x7f060013;
		public static final int screen_settings_ringtone = 0x7f060014;
		public static final int dial_sip_number_hint = 0x7f060015;
		public static final int av_hold_tag = 0x7f060016;
		public static final int av_speaker_tag = 0x7f060017;
		public static final int av_keypad_tag = 0x7f060018;
		public static final int av_microphone_tag = 0x7f060019;
	}

	public static final class attr {
		public static final int columnItemCount = 0x7f010001;
		public static final int opened = 0x7f010003;
		public static final int isToggle = 0x7f010000;
		public static final int menuHeightWeight = 0x7f010002;
	}

	public static final class color {
		public static final int black_overlay = 0x7f050000;
		public static final int text_color = 0x7f050001;
		public static final int call_background = 0x7f050002;
		public static final int call_text = 0x7f050003;
		public static final int call_buttonText = 0x7f050004;
		public static final int call_dtmf_back = 0x7f050005;
		public static final int sender_backround = 0x7f050006;
		public static final int newMessage = 0x7f050007;
		public static final int blue = 0x7f050008;
		public static final int dtmf_blue = 0x7f050009;
		public static final int grey = 0x7f05000a;
		public static final int light_grey = 0x7f05000b;
		public static final int back_text = 0x7f05000c;
		public static final int in_message = 0x7f05000d;
		public static final int out_message = 0x7f05000e;
		public static final int apptheme_color = 0x7f05000f;
	}

	public static final class styleable {
		/** Attributes that can be used with a SoftPhoneMenu. */
		public static final int[] SoftPhoneMenu = {
			0x010100d4, 0x010100f4, 0x010100f5, 0x01010181, 0x7f010001,
			0x7f010002, 0x7f010003
		};
		public static final int SoftPhoneMenu_android_background = 0;
		public static final int SoftPhoneMenu_android_layout_height = 2;
		public static final int SoftPhoneMenu_android_layout_weight = 3;
		public static final int SoftPhoneMenu_android_layout_width = 1;
		public static final int SoftPhoneMenu_columnItemCount = 4;
		public static final int SoftPhoneMenu_menuHeightWeight = 5;
		public static final int SoftPhoneMenu_opened = 6;
		/** Attributes that can be used with a SoftPhoneMenuItem. */
		public static final int[] SoftPhoneMenuItem = {
			0x01010098, 0x01010106, 0x01010119, 0x01010124, 0x01010125,
			0x0101014f, 0x7f010000
		};
		public static final int SoftPhoneMenuItem_android_checked = 1;
		public static final int SoftPhoneMenuItem_android_src = 2;
		public static final int SoftPhoneMenuItem_android_text = 5;
		public static final int SoftPhoneMenuItem_android_textColor = 0;
		public static final int SoftPhoneMenuItem_android_textOff = 4;
		public static final int SoftPhoneMenuItem_android_textOn = 3;
		public static final int SoftPhoneMenuItem_isToggle = 6;
	};
}
