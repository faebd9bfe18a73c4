/*
 * Maps each resource this launcher package refers to onto constants grouped by resource type, with
 * one nested class per generated R group: view ids, styleable attribute arrays and indices,
 * colors, view and property animations, drawables, dimensions, layouts and strings. Each constant
 * only copies the matching generated int, so one name can appear in two groups, such as
 * button_focus under color and drawable, and still name two different resources. A few view ids
 * have no backing view and hold NO_RESOURCE instead of an R value. styleable is the one group that
 * also takes ids from a second R group, R.style.
 */
package tv.sybedor.mediaapp_launcher;

import tv.sybedor.smotreshka_launcher.R;

/**
 * Mirrors the generated R of tv.sybedor.smotreshka_launcher so the rest of this package names
 * resources through one class. Retargeting another R means changing only the import above. Every
 * value is a resource id, not the resource's content.
 */
public class Resources {
	/**
	 * Equals View.NO_ID, so View.findViewById given it returns null instead of a view; any code
	 * reading an id set to this value must cope with a missing view.
	 */
	public static final int NO_RESOURCE = -1;

	/**
	 * id is declared without static, which makes it an inner class; under Java source levels
	 * before 16 such a class may declare static fields only as constant variables, so these fields
	 * compile only while each R.id value is itself a compile-time constant. They are reached as
	 * Resources.id.Name and need no instance of either class.
	 */
	public class id {
		public static final int Root = R.id.Root;

		public static final int BgTop = R.id.BgTop;
		public static final int BgBottom = R.id.BgBottom;

		public static final int Clock = R.id.Clock;
		public static final int Hours = R.id.Hours;
		public static final int Minutes = R.id.Minutes;
		public static final int Colon = R.id.Colon;
		public static final int Date = R.id.Date;
		/**
		 * WeekDay, Month and Day point at no view: each holds NO_RESOURCE, so a lookup by any of
		 * them yields null, while Date above names a real view in R.
		 */
		public static final int WeekDay = Resources.NO_RESOURCE;
		public static final int Month = Resources.NO_RESOURCE;
		public static final int Day = Resources.NO_RESOURCE;

		public static final int Title = R.id.Title;
		public static final int TitleText = R.id.TitleText;
		public static final int TitleTextRight = R.id.TitleTextRight;
		public static final int SubtitleText = R.id.SubtitleText;

		public static final int ApplicationsButton = R.id.ApplicationsButton;
		public static final int AllApplicationsList = R.id.AllApplicationsList;

		public static final int ApplicationIcon = R.id.ApplicationIcon;
		public static final int ApplicationName = R.id.ApplicationName;

		public static final int AllApplications = R.id.AllApplications;

		public static final int BatteryIcon = R.id.BatteryIcon;
		public static final int BatteryLowIcon = R.id.BatteryLowIcon;
		public static final int BatteryCharge = R.id.BatteryCharge;
		public static final int BatteryChargingIcon = R.id.BatteryChargingIcon;
		public static final int BatteryChargeText = R.id.BatteryChargeText;
		
		/**
		 * Each initializer must name an id present in the generated R.id, so removing or renaming
		 * a view id such as select_main_app in the layout XML stops this class from compiling,
		 * even where no code uses the field.
		 */
		public static final int select_main_app = R.id.select_main_app;
		
        // Ask for update screen, simplified
		public static final int AskUpdateButtonsPlace = R.id.AskUpdateButtonsPlace;
		public static final int AskUpdate1Update = R.id.AskUpdate1Update;
		
        // Ask for update screen, advanced
		public static final int AskUpdateTitle = R.id.AskUpdateTitle;
		public static final int AskUpdateSubtitle = R.id.AskUpdateSubtitle;
		public static final int AskUpdate2Update = R.id.AskUpdate2Update;
		public static final int AskUpdate2Delay = R.id.AskUpdate2Delay;

		public static final int ContentView = R.id.ContentView;

		public static final int AboutServiceTitle = R.id.AboutServiceTitle;
		public static final int AboutCopyright = R.id.AboutCopyright;

		public static final int UpdateFirmware = R.id.UpdateFirmware;
		public static final int UpdateFirmwareDivider = R.id.UpdateFirmwareDivider;

		public static final int UpdateLauncher = R.id.UpdateLauncher;
		public static final int UpdateLauncherDivider = R.id.UpdateLauncherDivider;

		public static final int UpdateApplication = R.id.UpdateApplication;
		public static final int UpdateApplicationDivider = R.id.UpdateApplicationDivider;

        // About dialog screen
		public static final int UpdateMediaappInfo = R.id.UpdateMediaappInfo;
		
		public static final int UpdateFirmwareInfo = R.id.UpdateFirmwareInfo;
		
		public static final int UpdateLauncherInfo = R.id.UpdateLauncherInfo;

		public static final int CurrentFirmwareVersion =  R.id.CurrentFirmwareVersion;
		public static final int AvailableFirmwareVersion =  R.id.AvailableFirmwareVersion;

		public static final int CurrentLauncherVersion =  R.id.CurrentLauncherVersion;
		public static final int AvailableLauncherVersion =  R.id.AvailableLauncherVersion;

		public static final int CurrentApplicationVersion =  R.id.CurrentApplicationVersion;
		public static final int AvailableApplicationVersion =  R.id.AvailableApplicationVersion;

		public static final int UpdatingTitle = R.id.UpdatingTitle;

		// Diagnostic screens
		public static final int DiagnosticTitle = R.id.DiagnosticTitle;

		public static final int DiagnosticUserOperator = R.id.DiagnosticUserOperator;
		public static final int DiagnosticUserLogin = R.id.DiagnosticUserLogin;

		public static final int DiagnosticStbModel = R.id.DiagnosticStbModel;
		public static final int DiagnosticAndroidVersion = R.id.DiagnosticAndroidVersion;
		public static final int DiagnosticFirmwareVersion = R.id.DiagnosticFirmwareVersion;
		public static final int DiagnosticLauncherVersion = R.id.DiagnosticLauncherVersion;
		public static final int DiagnosticMediaAppVersion = R.id.DiagnosticMediaAppVersion;
		
		public static final int DiagnosticTimeZone = R.id.DiagnosticTimeZone;
		public static final int DiagnosticCurrentTime = R.id.DiagnosticCurrentTime;

        public static final int DiagnosticIpAddress = R.id.DiagnosticIpAddress;
		public static final int DiagnosticWifiMac = R.id.DiagnosticWifiMac;
		public static final int DiagnosticEthernetMac = R.id.DiagnosticEthernetMac;
		public static final int DiagnosticGatewayAddress = R.id.DiagnosticGatewayAddress;

		public static final int DiagnosticDns1Address = R.id.DiagnosticDns1Address;
		public static final int DiagnosticDns2Address = R.id.DiagnosticDns2Address;

		public static final int DiagnosticConnectionType = R.id.DiagnosticConnectionType;
		public static final int DiagnosticConnectionTime = R.id.DiagnosticConnectionTime;

		public static final int DiagnosticDownloadingSpeed = R.id.DiagnosticDownloadingSpeed;
		public static final int DiagnosticDnsSpeed = R.id.DiagnosticDnsSpeed;

		public static final int DiagnosticItemTitle = R.id.DiagnosticItemTitle;
		public static final int DiagnosticItemValue = R.id.DiagnosticItemValue;

		public static final int DiagnosticProgressBarLayout = R.id.DiagnosticProgressBarLayout;

		public static final int ScreenLog = R.id.ScreenLog;
		public static final int ScreenLogPlace = R.id.ScreenLogPlace;

		public static final int SilentInstallText = R.id.SilentInstallText;
		public static final int SilentInstallTextAnimated = R.id.SilentInstallTextAnimated;
        
        // System Software Update
        public static final int system_software_update_relative_layout = R.id.system_software_update_relative_layout;
        /**
         * These are view ids; string.system_software_update_version further down has the same name
         * as the view id below but reads R.string, not R.id, so the two values are different ids
         * and cannot replace each other.
         */
        public static final int system_software_update_title = R.id.system_software_update_title;
        public static final int system_software_update_subtitle = R.id.system_software_update_subtitle;
        public static final int system_software_update_hint = R.id.system_software_update_hint;
        public static final int system_software_update_version = R.id.system_software_update_version;
                
        // Default app radio group
        public static final int radio_group = R.id.radio_group;
        
        /**
         * findViewById returns the first matching view in the hierarchy it searches, so a generic
         * id like textView finds only the first of several views that share it.
         */
        public static final int textView = R.id.textView;
	}

	/**
	 * styleable is static, unlike most groups here: its int[] fields are not constant variables,
	 * which a non-static inner class could not declare under Java source levels before 16. dimen
	 * below is static as well.
	 */
	public static class styleable {
		/**
		 * Despite the group's name, Theme_AppCompat_Light_Dialog_Alert and DefaultAppRadioButton
		 * are style ids from R.style, not attribute indices; they belong where a theme or style id
		 * is expected and are not positions in any array here.
		 */
		public static final int Theme_AppCompat_Light_Dialog_Alert = R.style.Theme_AppCompat_Light_Dialog_Alert;
		
		/**
		 * Each array lists the attribute ids declared for one custom view and is the argument
		 * obtainStyledAttributes expects; assigning an array copies only the reference, so this
		 * field is the very array held by R and writing into it changes R's array as well.
		 */
		public static final int CustomFontTextView[] = R.styleable.CustomFontTextView;
		/**
		 * Each ViewName_attr field is the position of that attribute inside its view's array,
		 * following the R.styleable convention, so it goes to TypedArray getters such as getString
		 * or getBoolean rather than being used as an attribute id.
		 */
		public static final int CustomFontTextView_customFont = R.styleable.CustomFontTextView_customFont;
		public static final int CustomFontTextView_hasFocusAnimation = R.styleable.CustomFontTextView_hasFocusAnimation;
		
		/**
		 * CustomVersionTextView has its own customFont index, valid only for a TypedArray built
		 * from the CustomVersionTextView array; reading that TypedArray with
		 * CustomFontTextView_customFont would hit the wrong slot if the two positions differ.
		 */
		public static final int CustomVersionTextView[] = R.styleable.CustomVersionTextView;
		public static final int CustomVersionTextView_customFont = R.styleable.CustomVersionTextView_customFont;
		
		public static final int DiagnosticItemView[] = R.styleable.DiagnosticItemView;
		public static final int DiagnosticItemView_titleText = R.styleable.DiagnosticItemView_titleText;
		public static final int DiagnosticItemView_valueText = R.styleable.DiagnosticItemView_valueText;
		public static final int DiagnosticItemView_valueTextSize = R.styleable.DiagnosticItemView_valueTextSize;
	
		public static final int DefaultAppRadioButton = R.style.DefaultAppRadioButton;
	}

	/**
	 * These are color resource ids, not ARGB values: passing one straight to a setter that takes a
	 * color paints whatever color the id's bits happen to encode, so it must first be resolved
	 * with a call such as Context.getColor.
	 */
	public class color {
		public static final int transparent = R.color.transparent;
		public static final int fade = R.color.fade;
		public static final int all_applications_background = R.color.all_applications_background;
		public static final int log_text = R.color.log_text;
		public static final int test = R.color.test;
		public static final int test1 = R.color.test1;
		public static final int test2 = R.color.test2;
		public static final int test3 = R.color.test3;
		
		public static final int diagnostic_error = R.color.diagnostic_error;
		public static final int diagnostic_warning = R.color.diagnostic_warning;
		
		/**
		 * button_focus also exists under drawable; the two fields read different R groups and hold
		 * different ids, so a color lookup needs this one and a drawable lookup the other.
		 */
		public static final int button_focus = R.color.button_focus;
		public static final int about_no_update = R.color.about_no_update;
		public static final int about_update = R.color.about_update;
		
		public static final int available_update_bg = R.color.available_update_bg;
	}

	/**
	 * anim ids name view animations, loaded with AnimationUtils.loadAnimation and started on a
	 * View; the animator group below holds a property animator instead, which AnimationUtils
	 * cannot load.
	 */
	public class anim {
		public static final int button_unfocus = R.anim.button_unfocus;
		public static final int icon_fade_in = R.anim.icon_fade_in;
		public static final int icon_fade_out = R.anim.icon_fade_out;
		public static final int subtitle = R.anim.subtitle;
		public static final int subtitle_long = R.anim.subtitle_long;
		public static final int bg_switch = R.anim.bg_switch;
		public static final int clock_visible = R.anim.clock_visible;
		public static final int clock_invisible = R.anim.clock_invisible;
		public static final int window_hide = R.anim.window_hide;
		public static final int window_appear = R.anim.window_appear;
		public static final int button_unfocus_stay = R.anim.button_unfocus_stay;
	}

	public class animator {
		/**
		 * bg is loaded with AnimatorInflater.loadAnimator, and the resulting Animator acts on the
		 * object given to it through setTarget.
		 */
		public static final int bg = R.animator.bg;
	}

	/**
	 * Drawable ids go to calls such as Context.getDrawable or View.setBackgroundResource; as with
	 * colors, the int is an id and not drawable content.
	 */
	public class drawable {
		public static final int ic_launcher = R.drawable.ic_launcher;
		public static final int button_focus = R.drawable.button_focus;
		public static final int button_selector = R.drawable.button_selector;
		public static final int radio_button = R.drawable.radio_button;
	}

	/**
	 * dimen is static, like styleable, although its only field is a plain int; _15sdp is an id,
	 * and a pixel size comes only from a lookup such as getDimensionPixelSize, which applies the
	 * display density.
	 */
	public static class dimen {
		public static final int _15sdp = R.dimen._15sdp;
	}

	/**
	 * layout ids name whole XML layout files, the argument to LayoutInflater.inflate or
	 * Activity.setContentView, not views inside them; views are found after inflating through the
	 * ids in the id group.
	 */
	public class layout {
		public static final int tv_sybedor_mediaapp_launcher_title = R.layout.tv_sybedor_mediaapp_launcher_title;
		public static final int tv_sybedor_mediaapp_launcher_background = R.layout.tv_sybedor_mediaapp_launcher_background;
		public static final int tv_sybedor_mediaapp_launcher_clock = R.layout.tv_sybedor_mediaapp_launcher_clock;
		public static final int tv_sybedor_mediaapp_launcher_application_cell = R.layout.tv_sybedor_mediaapp_launcher_application_cell;
		public static final int tv_sybedor_mediaapp_launcher_main = R.layout.tv_sybedor_mediaapp_launcher_main;
        public static final int tv_sybedor_mediaapp_launcher_about = R.layout.tv_sybedor_mediaapp_launcher_about;
		public static final int tv_sybedor_mediaapp_launcher_all_applications = R.layout.tv_sybedor_mediaapp_launcher_all_applications;

        public static final int tv_sybedor_mediaapp_launcher_ask_update_buttons_1 = R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_1;
		public static final int tv_sybedor_mediaapp_launcher_ask_update_buttons_2 = R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_2;
		public static final int tv_sybedor_mediaapp_launcher_ask_update = R.layout.tv_sybedor_mediaapp_launcher_ask_update;
		public static final int tv_sybedor_mediaapp_launcher_firmware_update = R.layout.tv_sybedor_mediaapp_launcher_firmware_update;
		public static final int tv_sybedor_mediaapp_launcher_updating = R.layout.tv_sybedor_mediaapp_launcher_updating;

		public static final int tv_sybedor_mediaapp_launcher_diagnostic = R.layout.tv_sybedor_mediaapp_launcher_diagnostic;
		public static final int tv_sybedor_mediaapp_launcher_screen_log = R.layout.tv_sybedor_mediaapp_launcher_screen_log;
		public static final int tv_sybedor_mediaapp_launcher_diagnostic_item = R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item;

		public static final int tv_sybedor_mediaapp_launcher_silent_install = R.layout.tv_sybedor_mediaapp_launcher_silent_install;
        
        public static final int tv_sybedor_mediaapp_launcher_default_app = R.layout.tv_sybedor_mediaapp_launcher_default_app;
        
        public static final int tv_sybedor_mediaapp_launcher_service = R.layout.tv_sybedor_mediaapp_launcher_service;
	}

	/**
	 * string ids resolve through Context.getString or Resources.getString, which picks the text
	 * for the current locale and configuration; a raw id placed in a TextView through
	 * setText(CharSequence) would show the number, not the text.
	 */
	public class string {
		public static final int applications = R.string.applications;
		public static final int settings = R.string.settings;

		public static final int diagnostic = R.string.diagnostic;
		public static final int diagnostic_stb = R.string.diagnostic_stb;
		public static final int diagnostic_provider = R.string.diagnostic_provider;
		public static final int diagnostic_user_login = R.string.diagnostic_user_login;
		public static final int diagnostic_firmware_version = R.string.diagnostic_firmware_version;
		public static final int diagnostic_mediaapp_version = R.string.diagnostic_mediaapp_version;
		public static final int diagnostic_launcher_version = R.string.diagnostic_launcher_version;
		public static final int diagnostic_android_version = R.string.diagnostic_android_version;
		public static final int diagnostic_time_zone = R.string.diagnostic_time_zone;
		public static final int diagnostic_current_time = R.string.diagnostic_current_time;
		public static final int diagnostic_ip_address = R.string.diagnostic_ip_address;
		public static final int diagnostic_wifi_mac = R.string.diagnostic_wifi_mac;
		public static final int diagnostic_ethernet_mac = R.string.diagnostic_ethernet_mac;
		public static final int diagnostic_gateway = R.string.diagnostic_gateway;
		public static final int diagnostic_dns1 = R.string.diagnostic_dns1;
		public static final int diagnostic_dns2 = R.string.diagnostic_dns2;
		public static final int diagnostic_connection_type = R.string.diagnostic_connection_type;
		public static final int diagnostic_con_type_ethernet = R.string.diagnostic_con_type_ethernet;
		public static final int diagnostic_con_type_wifi = R.string.diagnostic_con_type_wifi;

		public static final int diagnostic_not_connected = R.string.diagnostic_not_connected;

		public static final int subtitle = R.string.subtitle;
		public static final int title = R.string.title;
		public static final int app_name = R.string.app_name;

		public static final int about_mediaapp_current_version = R.string.about_mediaapp_current_version;
		public static final int about_mediaapp_next_version = R.string.about_mediaapp_next_version;
        public static final int about_mediaapp_version = R.string.about_mediaapp_version;
        
		public static final int about_launcher_current_version = R.string.about_launcher_current_version;
		public static final int about_launcher_next_version = R.string.about_launcher_next_version;
        public static final int about_launcher_version = R.string.about_launcher_version;

        public static final int about_title = R.string.about_title;
		public static final int about_service = R.string.about_service;
		public static final int about_install = R.string.about_install;
		public static final int about_desc = R.string.about_desc;
		public static final int about_copyright = R.string.about_copyright;
		public static final int about_update = R.string.about_update;

		/**
		 * Months are declared in alphabetical order of their English names, not calendar order, so
		 * any mapping from a month number to these ids must list them explicitly; declaration
		 * order carries no meaning.
		 */
		public static final int of_april = R.string.of_april;
		public static final int of_december = R.string.of_december;
		public static final int of_july = R.string.of_july;
		public static final int of_august = R.string.of_august;
		public static final int of_february = R.string.of_february;
		public static final int of_january = R.string.of_january;
		public static final int of_june = R.string.of_june;
		public static final int of_march = R.string.of_march;
		public static final int of_may = R.string.of_may;
		public static final int of_november = R.string.of_november;
		public static final int of_october = R.string.of_october;
		public static final int of_september = R.string.of_september;

		/**
		 * Weekdays run Sunday to Saturday, the same order as the java.util.Calendar DAY_OF_WEEK
		 * values 1 to 7.
		 */
		public static final int Sunday = R.string.Sunday;
		public static final int Monday = R.string.Monday;
		public static final int Tuesday = R.string.Tuesday;
		public static final int Wednesday = R.string.Wednesday;
		public static final int Thursday = R.string.Thursday;
		public static final int Friday = R.string.Friday;
		public static final int Saturday = R.string.Saturday;

		public static final int subtitle_internet_error = R.string.subtitle_internet_error;
		public static final int subtitle_no_mediaapp = R.string.subtitle_no_mediaapp;
		public static final int subtitle_delete_app = R.string.subtitle_delete_app;

        public static final int subtitle_install = R.string.subtitle_install;
		public static final int subtitle_update = R.string.subtitle_update;
		public static final int subtitle_update_app = R.string.subtitle_update_app;
		public static final int subtitle_update_firmware = R.string.subtitle_update_firmware;
		public static final int subtitle_update_launcher = R.string.subtitle_update_launcher;
		/**
		 * Loading and the error_service, error_time and error_internet cases each split one
		 * message into a title id and a subtitle id; both halves of a pair need editing together
		 * to keep a screen's two lines consistent.
		 */
		public static final int subtitle_loading = R.string.subtitle_loading;
		public static final int title_loading = R.string.title_loading;
		public static final int subtitle_error_service = R.string.subtitle_error_service;
		public static final int title_error_service = R.string.title_error_service;
        public static final int about_updating = R.string.about_updating;

		public static final int about_mediaapp_no_version = R.string.about_mediaapp_no_version;

		/**
		 * pm_install_animated has four ids, numbered 0 to 3; code that steps through them by
		 * number has to stay inside that range, since no id numbered 4 exists.
		 */
		public static final int pm_install = R.string.pm_install;
		public static final int pm_install_animated_0 = R.string.pm_install_animated_0;
		public static final int pm_install_animated_1 = R.string.pm_install_animated_1;
		public static final int pm_install_animated_2 = R.string.pm_install_animated_2;
		public static final int pm_install_animated_3 = R.string.pm_install_animated_3;

		// ASK_UPDATE_...: texts for the dialog that asks if user wants to update any of the software components
		public static final int ask_update_title = R.string.ask_update_title;
		public static final int ask_update_subtitle_forced = R.string.ask_update_subtitle_forced;
		public static final int ask_update_subtitle_delay = R.string.ask_update_subtitle_delay;

		// if the dialog asks to update firmware
		public static final int ask_update_title_firmware = R.string.ask_update_title_firmware;
		public static final int ask_update_subtitle_forced_firmware = R.string.ask_update_subtitle_forced_firmware;
		public static final int ask_update_subtitle_delay_firmware = R.string.ask_update_subtitle_delay_firmware;

		// if the dialog asks to update launcher
		public static final int ask_update_title_launcher = R.string.ask_update_title_launcher;
		public static final int ask_update_subtitle_forced_launcher = R.string.ask_update_subtitle_forced_launcher;
		public static final int ask_update_subtitle_delay_launcher = R.string.ask_update_subtitle_delay_launcher;

		// if the dialog asks to update google services
		public static final int ask_update_title_google_services = R.string.ask_update_title_google_services;
		public static final int ask_update_subtitle_forced_google_services = R.string.ask_update_subtitle_forced_google_services;
		public static final int ask_update_subtitle_delay_google_services = R.string.ask_update_subtitle_delay_google_services;

		// button captions
		public static final int ask_update_update = R.string.ask_update_update;
		public static final int ask_update_delay = R.string.ask_update_delay;

		public static final int update_has_new_version = R.string.update_has_new_version;

		public static final int update_newest_version = R.string.update_newest_version;
		public static final int update_mediaapp_version = R.string.update_mediaapp_version;
		public static final int update_firmware_version = R.string.update_firmware_version;
		public static final int update_launcher_version = R.string.update_launcher_version;

		public static final int subtitle_error_time = R.string.subtitle_error_time;
		public static final int title_error_time = R.string.title_error_time;

		public static final int subtitle_error_internet = R.string.subtitle_error_internet;
		public static final int title_error_internet = R.string.title_error_internet;
        
        /**
         * Same name as id.system_software_update_version, but this one is a string id and that one
         * a view id; each lookup must use the group matching what it asks for.
         */
        public static final int system_software_update_version =R.string.system_software_update_version;
        public static final int system_software_update_progress = R.string.system_software_update_progress;
        /**
         * Each failure case (general, subtitle, delete, restart, nospace) has its own string id,
         * and hint_1 and hint_2 below are two separate texts rather than one string with two
         * parts.
         */
        public static final int system_software_error_general = R.string.system_software_error_general;
        public static final int system_software_error_subtitle = R.string.system_software_error_subtitle;
        public static final int system_software_error_delete = R.string.system_software_error_delete;
        public static final int system_software_error_restart = R.string.system_software_error_restart;
        public static final int system_software_error_nospace = R.string.system_software_error_nospace;
        public static final int system_software_update_hint_1 = R.string.system_software_update_hint_1;
        public static final int system_software_update_hint_2 = R.string.system_software_update_hint_2;
	}
}
