package com.unity3d.ads;

public final class R {
	public static final class styleable {
		public static final int CardView_android_minHeight = 1;
		public static final int CardView_android_minWidth = 0;
		public static final int CardView_cardBackgroundColor = 2;
		public static final int CardView_cardCornerRadius = 3;
		public static final int CardView_cardElevation = 4;
		public static final int CardView_cardMaxElevation = 5;
		public static final int CardView_cardPreventCornerOverlap = 7;
		public static final int CardView_cardUseCompatPadding = 6;
		public static final int CardView_contentPadding = 8;
		public static final int CardView_contentPaddingBottom = 12;
		public static final int CardView_contentPaddingLeft = 9;
		public static final int CardView_contentPaddingRight = 10;
		public static final int CardView_contentPaddingTop = 11;
		public static final int PercentLayout_Layout_layout_aspectRatio = 9;
		public static final int PercentLayout_Layout_layout_heightPercent = 1;
		public static final int PercentLayout_Layout_layout_marginBottomPercent = 6;
		public static final int PercentLayout_Layout_layout_marginEndPercent = 8;
		public static final int PercentLayout_Layout_layout_marginLeftPercent = 3;
		public static final int PercentLayout_Layout_layout_marginPercent = 2;
		public static final int PercentLayout_Layout_layout_marginRightPercent = 5;
		public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
		public static final int PercentLayout_Layout_layout_marginTopPercent = 4;
		public static final int PercentLayout_Layout_layout_widthPercent = 0;
		public static final int[] CardView = {16843071, 16843072, 2130771978, 2130771979, 2130771980, 2130771981,
				2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988};
		public static final int[] PercentLayout_Layout = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972,
				2130771973, 2130771974, 2130771975, 2130771976, 2130771977};
	}

	public static final class style {
		public static final int Base_CardView = 2131034118;
		public static final int CardView = 2131034117;
		public static final int CardView_Dark = 2131034119;
		public static final int CardView_Light = 2131034120;
		public static final int CardView_NendAd_FullBoard = 2131034114;
		public static final int TextView_NendAd_FullBoard_ActionButton = 2131034115;
		public static final int TextView_NendAd_FullBoard_Content = 2131034113;
		public static final int TextView_NendAd_FullBoard_Promotion = 2131034112;
		public static final int Theme_NendAd_Interstitial = 2131034116;
		public static final int UnityThemeSelector = 2131034121;
	}

	public static final class string {
		public static final int app_name = 2131296257;
		public static final int nend_full_board_ad_action_button_text = 2131296256;
	}

	public static final class layout {
		public static final int activity_nend_ad_full_board = 2130903040;
	}

	public static final class integer {
		public static final int google_play_services_version = 2130968576;
		public static final int nend_full_board_ad_shadow_delta = 2130968577;
	}

	public static final class id {
		public static final int nend_full_board_ad_action_button = 2131230720;
		public static final int nend_full_board_ad_card = 2131230721;
		public static final int nend_full_board_ad_close_button = 2131230722;
		public static final int nend_full_board_ad_content = 2131230723;
		public static final int nend_full_board_ad_image = 2131230724;
		public static final int nend_full_board_ad_information_button = 2131230725;
		public static final int nend_full_board_ad_logo = 2131230726;
		public static final int nend_full_board_ad_promotion = 2131230727;
	}

	public static final class drawable {
		public static final int app_banner = 2130837504;
		public static final int app_icon = 2130837505;
		public static final int nend_ad_full_board_action_button = 2130837506;
		public static final int nend_ad_full_board_close = 2130837507;
		public static final int nend_ad_full_board_info = 2130837508;
		public static final int notify = 2130837509;
	}

	public static final class dimen {
		public static final int cardview_compat_inset_shadow = 2131165190;
		public static final int cardview_default_elevation = 2131165191;
		public static final int cardview_default_radius = 2131165192;
		public static final int nend_full_board_ad_close_button_margin = 2131165188;
		public static final int nend_full_board_ad_information_offset = 2131165189;
		public static final int nend_full_board_ad_logo_margin = 2131165186;
		public static final int nend_full_board_ad_logo_size = 2131165187;
		public static final int nend_full_board_ad_promotion_text_size = 2131165184;
		public static final int nend_full_board_ad_text_size = 2131165185;
	}

	public static final class color {
		public static final int cardview_dark_background = 2131099653;
		public static final int cardview_light_background = 2131099654;
		public static final int cardview_shadow_end_color = 2131099655;
		public static final int cardview_shadow_start_color = 2131099656;
		public static final int nend_full_board_ad_background = 2131099649;
		public static final int nend_full_board_ad_band_background = 2131099650;
		public static final int nend_full_board_ad_button_background = 2131099651;
		public static final int nend_full_board_ad_button_background_pressed = 2131099652;
		public static final int nend_full_board_ad_text = 2131099648;
	}

	public static final class attr {
		public static final int cardBackgroundColor = 2130771978;
		public static final int cardCornerRadius = 2130771979;
		public static final int cardElevation = 2130771980;
		public static final int cardMaxElevation = 2130771981;
		public static final int cardPreventCornerOverlap = 2130771983;
		public static final int cardUseCompatPadding = 2130771982;
		public static final int contentPadding = 2130771984;
		public static final int contentPaddingBottom = 2130771988;
		public static final int contentPaddingLeft = 2130771985;
		public static final int contentPaddingRight = 2130771986;
		public static final int contentPaddingTop = 2130771987;
		public static final int layout_aspectRatio = 2130771977;
		public static final int layout_heightPercent = 2130771969;
		public static final int layout_marginBottomPercent = 2130771974;
		public static final int layout_marginEndPercent = 2130771976;
		public static final int layout_marginLeftPercent = 2130771971;
		public static final int layout_marginPercent = 2130771970;
		public static final int layout_marginRightPercent = 2130771973;
		public static final int layout_marginStartPercent = 2130771975;
		public static final int layout_marginTopPercent = 2130771972;
		public static final int layout_widthPercent = 2130771968;
	}
}
