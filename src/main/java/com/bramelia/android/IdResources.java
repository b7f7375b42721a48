/*
 * Declares one final class that holds only public static final int fields, each set from a
 * literal, with no methods, no instance state and no logic. Each field is a constant variable in
 * the Java sense. Code in other classes that reads one gets the literal copied into its own class
 * file at compile time, so a changed value reaches callers only once they are recompiled. Names
 * are ordered by character code, uppercase before lowercase, and values rise strictly along that
 * order. Consecutive names do not always hold consecutive numbers.
 */
package com.bramelia.android;

 /**
  * Marked final, so no subclass can be declared. Every member is static, so callers read values
  * through the class name. Reading a constant variable does not trigger class initialisation, so
  * nothing here has to run before a value is used.
  */
 public final class IdResources {
  /**
   * There are 801 constants, from this 2131296257 up to zoom's 2131297093, a span of 837 numbers,
   * so 36 numbers in that span belong to no constant. All are positive and below
   * Integer.MAX_VALUE, 2147483647. A literal above that bound would not compile as an int.
   */
  public static final int BOTTOM_END = 2131296257;

  public static final int BOTTOM_START = 2131296258;

  /**
   * TOP_END is 2131296264, six above BOTTOM_START's 2131296258, and no constant here holds
   * 2131296259 through 2131296263. Stepping from one constant to the next by adding 1 therefore
   * does not walk the listing.
   */
  public static final int TOP_END = 2131296264;

  public static final int TOP_START = 2131296265;

  /**
   * The first lowercase name comes after every uppercase one because ordering is by character
   * code: 'T' is 84 and 'a' is 97. A case-insensitive alphabetical search through this listing
   * will look in the wrong place.
   */
  public static final int acceptButton = 2131296266;

  public static final int accessibility_action_clickable_span = 2131296267;

  /**
   * The accessibility_custom_action_ run holds 32 constants, suffixes 0 to 31, on the unbroken
   * values 2131296268 to 2131296299. The suffix is ordered as text, not as a number, which sets
   * each value's place in the run.
   */
  public static final int accessibility_custom_action_0 = 2131296268;

  public static final int accessibility_custom_action_1 = 2131296269;

  /**
   * Worked example of the text order: _10 is 2131296270, just after _1's 2131296269. Treating a
   * suffix n as _0's value plus n would give 2131296278 for _10, which is the value _18 holds.
   * Refer to the named constant instead.
   */
  public static final int accessibility_custom_action_10 = 2131296270;

  public static final int accessibility_custom_action_11 = 2131296271;

  public static final int accessibility_custom_action_12 = 2131296272;

  public static final int accessibility_custom_action_13 = 2131296273;

  public static final int accessibility_custom_action_14 = 2131296274;

  public static final int accessibility_custom_action_15 = 2131296275;

  public static final int accessibility_custom_action_16 = 2131296276;

  public static final int accessibility_custom_action_17 = 2131296277;

  public static final int accessibility_custom_action_18 = 2131296278;

  public static final int accessibility_custom_action_19 = 2131296279;

  /**
   * _2 is 2131296280, twelve above _0, because it sorts after _19. Only suffixes 0 and 1 equal
   * their distance from _0 in this run.
   */
  public static final int accessibility_custom_action_2 = 2131296280;

  public static final int accessibility_custom_action_20 = 2131296281;

  public static final int accessibility_custom_action_21 = 2131296282;

  public static final int accessibility_custom_action_22 = 2131296283;

  public static final int accessibility_custom_action_23 = 2131296284;

  public static final int accessibility_custom_action_24 = 2131296285;

  public static final int accessibility_custom_action_25 = 2131296286;

  public static final int accessibility_custom_action_26 = 2131296287;

  public static final int accessibility_custom_action_27 = 2131296288;

  public static final int accessibility_custom_action_28 = 2131296289;

  public static final int accessibility_custom_action_29 = 2131296290;

  public static final int accessibility_custom_action_3 = 2131296291;

  public static final int accessibility_custom_action_30 = 2131296292;

  /**
   * _31, at 2131296293, is not the top of the run. '3' sorts before '4', so _4 through _9 follow
   * it on 2131296294 to 2131296299.
   */
  public static final int accessibility_custom_action_31 = 2131296293;

  public static final int accessibility_custom_action_4 = 2131296294;

  public static final int accessibility_custom_action_5 = 2131296295;

  public static final int accessibility_custom_action_6 = 2131296296;

  public static final int accessibility_custom_action_7 = 2131296297;

  public static final int accessibility_custom_action_8 = 2131296298;

  /**
   * _9 closes the 32-value run at 2131296299, and action0 takes the next number, 2131296300, with
   * nothing between.
   */
  public static final int accessibility_custom_action_9 = 2131296299;

  public static final int action0 = 2131296300;

  public static final int action_bar = 2131296301;

  public static final int action_bar_activity_content = 2131296302;

  public static final int action_bar_container = 2131296303;

  public static final int action_bar_root = 2131296304;

  public static final int action_bar_spinner = 2131296305;

  public static final int action_bar_subtitle = 2131296306;

  public static final int action_bar_title = 2131296307;

  public static final int action_container = 2131296308;

  public static final int action_context_bar = 2131296309;

  public static final int action_divider = 2131296310;

  public static final int action_image = 2131296311;

  public static final int action_menu_divider = 2131296312;

  public static final int action_menu_presenter = 2131296313;

  public static final int action_mode_bar = 2131296314;

  public static final int action_mode_bar_stub = 2131296315;

  public static final int action_mode_close_button = 2131296316;

  public static final int action_text = 2131296317;

  public static final int actions = 2131296318;

  public static final int activity_chooser_view_content = 2131296319;

  public static final int add = 2131296320;

  public static final int adjust_height = 2131296321;

  public static final int adjust_width = 2131296322;

  public static final int alertTitle = 2131296323;

  /**
   * always is 2131296325 and the alertTitle before it is 2131296323, so 2131296324 is one of the
   * numbers no constant takes. Code must not assume a value exists between two neighbours, or that
   * one does not.
   */
  public static final int always = 2131296325;

  public static final int analyticsProgressDiviver = 2131296326;

  public static final int annotType = 2131296327;

  public static final int appbar = 2131296328;

  public static final int appbar_layout = 2131296329;

  public static final int async = 2131296330;

  public static final int auto = 2131296331;

  public static final int automatic = 2131296332;

  public static final int badgeIconCardView = 2131296333;

  public static final int badgeIconImageView = 2131296334;

  public static final int badgeTextView = 2131296335;

  public static final int beacon_activity_progressbar = 2131296337;

  public static final int beacon_activity_recyclerview = 2131296338;

  public static final int beacon_activity_switch = 2131296339;

  public static final int beacon_activity_textview_empty = 2131296340;

  public static final int beacon_drawer_switch = 2131296341;

  public static final int beacon_menu_refresh = 2131296342;

  public static final int beacon_menu_search = 2131296343;

  public static final int beginning = 2131296344;

  public static final int blocking = 2131296345;

  public static final int bookBottomHorizontalGuideline = 2131296346;

  public static final int bookCardView = 2131296347;

  public static final int bookCoverImageView = 2131296348;

  public static final int bookItemConstraintLayout = 2131296349;

  public static final int bookReadingProgressView = 2131296350;

  public static final int bookReviewBodyTextView = 2131296351;

  public static final int bookReviewCardView = 2131296352;

  public static final int bookReviewTitleTextView = 2131296353;

  public static final int bookReviewsDiviver = 2131296354;

  public static final int bookReviewsEmptyTV = 2131296355;

  public static final int bookReviewsTextView = 2131296356;

  public static final int bookTitleTextView = 2131296357;

  public static final int booklist_activity_content = 2131296358;

  public static final int booklist_drawer_header_imagebutton = 2131296359;

  public static final int booklist_drawer_header_imageview_profile = 2131296360;

  public static final int booklist_drawer_header_textview_email = 2131296361;

  public static final int booklist_drawer_header_textview_name = 2131296362;

  public static final int booklist_drawer_logout_menu_deactivate = 2131296363;

  public static final int booklist_drawer_logout_menu_logout = 2131296364;

  public static final int booklist_drawer_menu_about = 2131296365;

  public static final int booklist_drawer_menu_audibook = 2131296366;

  public static final int booklist_drawer_menu_beacon = 2131296367;

  public static final int booklist_drawer_menu_book_fair = 2131296368;

  public static final int booklist_drawer_menu_borrow = 2131296369;

  public static final int booklist_drawer_menu_guide = 2131296370;

  public static final int booklist_drawer_menu_help = 2131296371;

  public static final int booklist_drawer_menu_home = 2131296372;

  public static final int booklist_drawer_menu_language = 2131296373;

  public static final int booklist_drawer_menu_main = 2131296374;

  public static final int booklist_drawer_menu_mylibrary = 2131296375;

  public static final int booklist_drawer_menu_others = 2131296376;

  public static final int booklist_drawer_menu_profile = 2131296377;

  public static final int booklist_drawer_menu_scanner = 2131296378;

  public static final int booklist_drawer_menu_store = 2131296379;

  public static final int booklist_fragment_payment_webview = 2131296380;

  public static final int booklist_home_fragment_button_editors = 2131296381;

  public static final int booklist_home_fragment_button_recent = 2131296382;

  public static final int booklist_home_fragment_button_recommended = 2131296383;

  public static final int booklist_home_fragment_layout_editors = 2131296384;

  public static final int booklist_home_fragment_layout_emptyRecent = 2131296385;

  public static final int booklist_home_fragment_layout_recommended = 2131296386;

  public static final int booklist_home_fragment_recyclerView_editors = 2131296387;

  public static final int booklist_home_fragment_recyclerView_recommended = 2131296388;

  /**
   * recyvlerView_recent is 2131296389, placed after both recyclerView_ entries (2131296387 and
   * 2131296388) because 'v' sorts after 'c' at the sixth character. Any reference must spell the
   * identifier exactly as declared, or it fails to compile.
   */
  public static final int booklist_home_fragment_recyvlerView_recent = 2131296389;

  public static final int booklist_home_menu_beacon = 2131296390;

  public static final int booklist_home_menu_search = 2131296391;

  /**
   * The capital 'I' (73) sorts before lowercase 'b' (98), so this is the lowest value in the
   * booklist_info_activity_ group, 2131296392, ahead of button_getbook at 2131296393.
   */
  public static final int booklist_info_activity_Imagebutton_addreview = 2131296392;

  public static final int booklist_info_activity_button_getbook = 2131296393;

  public static final int booklist_info_activity_imageview_cover = 2131296394;

  public static final int booklist_info_activity_imageview_options = 2131296395;

  public static final int booklist_info_activity_imageview_status = 2131296396;

  public static final int booklist_info_activity_layout_cover = 2131296397;

  public static final int booklist_info_activity_layout_root = 2131296398;

  public static final int booklist_info_activity_layout_titles = 2131296399;

  public static final int booklist_info_activity_progressBar_status = 2131296400;

  public static final int booklist_info_activity_ratingbar = 2131296401;

  public static final int booklist_info_activity_recyclerview = 2131296402;

  public static final int booklist_info_activity_scrollview = 2131296403;

  /**
   * textView_synopsis (2131296404) comes before textview_author (2131296405) because 'V' is 86 and
   * 'v' is 118. Identifiers are case-sensitive, so textView_ and textview_ are different names
   * here, and a reference with the wrong case does not compile.
   */
  public static final int booklist_info_activity_textView_synopsis = 2131296404;

  public static final int booklist_info_activity_textview_author = 2131296405;

  public static final int booklist_info_activity_textview_by = 2131296406;

  public static final int booklist_info_activity_textview_category = 2131296407;

  public static final int booklist_info_activity_textview_isbn = 2131296408;

  public static final int booklist_info_activity_textview_publisher = 2131296409;

  public static final int booklist_info_activity_textview_rating = 2131296410;

  public static final int booklist_info_activity_textview_title = 2131296411;

  public static final int booklist_info_activity_textview_type = 2131296412;

  public static final int booklist_item_container = 2131296413;

  /**
   * imageView_options (2131296414) and imageView_status (2131296415) sit before imageview_cover
   * (2131296416). The three differ by case in one letter, so the case must match the declaration
   * exactly.
   */
  public static final int booklist_item_imageView_options = 2131296414;

  public static final int booklist_item_imageView_status = 2131296415;

  public static final int booklist_item_imageview_cover = 2131296416;

  public static final int booklist_item_layout_book = 2131296417;

  public static final int booklist_item_layout_options = 2131296418;

  public static final int booklist_item_layout_titles = 2131296419;

  public static final int booklist_item_menu_about = 2131296420;

  public static final int booklist_item_menu_p2p_receive = 2131296421;

  public static final int booklist_item_menu_p2p_send = 2131296422;

  public static final int booklist_item_menu_remove = 2131296423;

  public static final int booklist_item_menu_review = 2131296424;

  public static final int booklist_item_menu_share = 2131296425;

  public static final int booklist_item_progressBar_status = 2131296426;

  public static final int booklist_item_root = 2131296427;

  public static final int booklist_item_textView_author = 2131296428;

  public static final int booklist_item_textView_cover = 2131296429;

  public static final int booklist_item_textView_title = 2131296430;

  public static final int booklist_mylibrary_fragment_progressbar = 2131296431;

  public static final int booklist_mylibrary_fragment_viewpager = 2131296432;

  public static final int booklist_mylibrary_menu_addtab = 2131296433;

  public static final int booklist_mylibrary_menu_beacon = 2131296434;

  public static final int booklist_mylibrary_menu_refresh = 2131296435;

  public static final int booklist_mylibrary_menu_removetab = 2131296436;

  public static final int booklist_mylibrary_menu_search = 2131296437;

  public static final int booklist_mylibrary_selectmode_menu_delete = 2131296438;

  public static final int booklist_mylibrary_viewpager_fragment_fab = 2131296439;

  public static final int booklist_mylibrary_viewpager_fragment_recyclerview = 2131296440;

  public static final int booklist_p2p_item_addressTextview = 2131296441;

  public static final int booklist_p2p_item_nameTextview = 2131296442;

  public static final int booklist_p2p_receiver_activity_textview_status = 2131296443;

  public static final int booklist_p2p_send_activity_recyclerview = 2131296444;

  public static final int booklist_p2p_sender_activity_textview_status = 2131296445;

  /**
   * booklist_review_detailsTextview is 2131296446 and booklist_review_item_detailsTextview is
   * 2131296447. The names are near-identical and the values differ, so choosing the wrong one
   * still compiles and quietly gives the other number.
   */
  public static final int booklist_review_detailsTextview = 2131296446;

  public static final int booklist_review_item_detailsTextview = 2131296447;

  public static final int booklist_review_item_ratingBar = 2131296448;

  public static final int booklist_review_item_titleTextview = 2131296449;

  public static final int booklist_review_item_userTextview = 2131296450;

  public static final int booklist_review_ratingbar = 2131296451;

  public static final int booklist_review_titleTextview = 2131296452;

  public static final int booklist_store_fragment_webview = 2131296453;

  public static final int booklist_store_menu_back = 2131296454;

  public static final int booklist_store_menu_forward = 2131296455;

  public static final int booklist_store_menu_refresh = 2131296456;

  public static final int booklist_store_menu_search = 2131296457;

  /**
   * booksRecyclerView (2131296458) follows every booklist_ name because 'l' (108) sorts before 's'
   * (115). The last booklist_ value is 2131296457.
   */
  public static final int booksRecyclerView = 2131296458;

  public static final int bottom = 2131296459;

  public static final int bottomHorizontalGuideline = 2131296460;

  public static final int bottom_navigation = 2131296461;

  public static final int box_count = 2131296462;

  public static final int browser_actions_header_text = 2131296463;

  public static final int browser_actions_menu_item_icon = 2131296464;

  public static final int browser_actions_menu_item_text = 2131296465;

  public static final int browser_actions_menu_items = 2131296466;

  public static final int browser_actions_menu_view = 2131296467;

  public static final int button = 2131296468;

  public static final int buttonPanel = 2131296469;

  public static final int cancelAcceptButton = 2131296470;

  public static final int cancelAnnotButton = 2131296471;

  public static final int cancelDeleteButton = 2131296472;

  public static final int cancelMoreButton = 2131296473;

  public static final int cancelSearch = 2131296474;

  public static final int cancel_action = 2131296475;

  public static final int cancel_button = 2131296476;

  public static final int center = 2131296477;

  /**
   * center is 2131296477 and chart is 2131296481, leaving three numbers between them with no
   * constant.
   */
  public static final int chart = 2131296481;

  public static final int checkbox = 2131296482;

  public static final int checked = 2131296483;

  public static final int chip = 2131296484;

  public static final int chip_group = 2131296485;

  public static final int chronometer = 2131296486;

  public static final int clear_text = 2131296487;

  public static final int collapseActionView = 2131296490;

  public static final int com_facebook_body_frame = 2131296491;

  public static final int com_facebook_button_xout = 2131296492;

  public static final int com_facebook_device_auth_instructions = 2131296493;

  public static final int com_facebook_fragment_container = 2131296494;

  public static final int com_facebook_login_fragment_progress_bar = 2131296495;

  public static final int com_facebook_smart_instructions_0 = 2131296496;

  public static final int com_facebook_smart_instructions_or = 2131296497;

  public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131296498;

  public static final int com_facebook_tooltip_bubble_view_text_body = 2131296499;

  public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131296500;

  public static final int common_categories = 2131296501;

  public static final int common_menu_filter = 2131296502;

  public static final int common_menu_sort = 2131296503;

  public static final int common_sort = 2131296504;

  /**
   * The common_sort_menu_filterby_ run holds 41 constants on the unbroken values 2131296505 to
   * 2131296545, one number per name in text order.
   */
  public static final int common_sort_menu_filterby_accounting = 2131296505;

  /**
   * filterby_all is second in the run, 2131296506, because "al" sorts after "ac". Its place comes
   * only from spelling, so no code can derive it from a position or an index.
   */
  public static final int common_sort_menu_filterby_all = 2131296506;

  public static final int common_sort_menu_filterby_art = 2131296507;

  public static final int common_sort_menu_filterby_autobiography = 2131296508;

  public static final int common_sort_menu_filterby_business = 2131296509;

  public static final int common_sort_menu_filterby_chicklit = 2131296510;

  public static final int common_sort_menu_filterby_children = 2131296511;

  public static final int common_sort_menu_filterby_christianity = 2131296512;

  public static final int common_sort_menu_filterby_classics = 2131296513;

  public static final int common_sort_menu_filterby_comics = 2131296514;

  public static final int common_sort_menu_filterby_downloaded = 2131296515;

  public static final int common_sort_menu_filterby_engineering = 2131296516;

  public static final int common_sort_menu_filterby_family = 2131296517;

  public static final int common_sort_menu_filterby_finance = 2131296518;

  public static final int common_sort_menu_filterby_france = 2131296519;

  public static final int common_sort_menu_filterby_general_academics = 2131296520;

  public static final int common_sort_menu_filterby_general_novels = 2131296521;

  public static final int common_sort_menu_filterby_history = 2131296522;

  public static final int common_sort_menu_filterby_home = 2131296523;

  public static final int common_sort_menu_filterby_indonesian = 2131296524;

  public static final int common_sort_menu_filterby_islam = 2131296525;

  public static final int common_sort_menu_filterby_language = 2131296526;

  public static final int common_sort_menu_filterby_law = 2131296527;

  public static final int common_sort_menu_filterby_lifestyle = 2131296528;

  public static final int common_sort_menu_filterby_magazine = 2131296529;

  public static final int common_sort_menu_filterby_mandarin = 2131296530;

  public static final int common_sort_menu_filterby_motivation = 2131296531;

  public static final int common_sort_menu_filterby_parenting = 2131296532;

  public static final int common_sort_menu_filterby_pet = 2131296533;

  public static final int common_sort_menu_filterby_politics = 2131296534;

  public static final int common_sort_menu_filterby_recipe = 2131296535;

  public static final int common_sort_menu_filterby_religion = 2131296536;

  public static final int common_sort_menu_filterby_romance = 2131296537;

  public static final int common_sort_menu_filterby_school = 2131296538;

  public static final int common_sort_menu_filterby_science = 2131296539;

  public static final int common_sort_menu_filterby_sports = 2131296540;

  public static final int common_sort_menu_filterby_teen = 2131296541;

  public static final int common_sort_menu_filterby_tots = 2131296542;

  public static final int common_sort_menu_filterby_travel = 2131296543;

  public static final int common_sort_menu_filterby_truecrime = 2131296544;

  public static final int common_sort_menu_filterby_wedding = 2131296545;

  /**
   * The three sortby_ constants follow the filterby_ run directly, at 2131296546, 2131296547 and
   * 2131296548, because "s" sorts after "f".
   */
  public static final int common_sort_menu_sortby_author = 2131296546;

  public static final int common_sort_menu_sortby_recent = 2131296547;

  public static final int common_sort_menu_sortby_title = 2131296548;

  public static final int confirm_button = 2131296549;

  public static final int confirmation_code = 2131296550;

  public static final int container = 2131296551;

  public static final int containerLinearLayout = 2131296552;

  public static final int content = 2131296553;

  public static final int contentPanel = 2131296554;

  public static final int coordinator = 2131296558;

  public static final int copyTextButton = 2131296559;

  public static final int custom = 2131296560;

  public static final int customPanel = 2131296561;

  public static final int cut = 2131296562;

  public static final int dark = 2131296563;

  public static final int date_picker_actions = 2131296564;

  public static final int decor_content_parent = 2131296565;

  public static final int default_activity_button = 2131296566;

  public static final int deleteButton = 2131296567;

  public static final int deleteLabel = 2131296568;

  public static final int design_bottom_sheet = 2131296569;

  public static final int design_menu_item_action_area = 2131296570;

  public static final int design_menu_item_action_area_stub = 2131296571;

  public static final int design_menu_item_text = 2131296572;

  public static final int design_navigation_view = 2131296573;

  public static final int dialog_button = 2131296574;

  public static final int dialog_rating_button_feedback_cancel = 2131296575;

  public static final int dialog_rating_button_feedback_submit = 2131296576;

  public static final int dialog_rating_button_negative = 2131296577;

  public static final int dialog_rating_button_positive = 2131296578;

  public static final int dialog_rating_buttons = 2131296579;

  public static final int dialog_rating_feedback = 2131296580;

  public static final int dialog_rating_feedback_buttons = 2131296581;

  public static final int dialog_rating_feedback_title = 2131296582;

  public static final int dialog_rating_icon = 2131296583;

  public static final int dialog_rating_rating_bar = 2131296584;

  public static final int dialog_rating_title = 2131296585;

  /**
   * disableHome (2131296588) has unused numbers on both sides: 2131296586 and 2131296587 below it,
   * and 2131296589 and 2131296590 above, before display_always at 2131296591.
   */
  public static final int disableHome = 2131296588;

  public static final int display_always = 2131296591;

  public static final int docNameText = 2131296592;

  public static final int dots = 2131296593;

  public static final int dropdown_menu = 2131296594;

  /**
   * eLibRecyclerView (2131296595) precedes editAnnotButton (2131296596) because uppercase 'L' (76)
   * sorts before lowercase 'd' (100) at the second character.
   */
  public static final int eLibRecyclerView = 2131296595;

  public static final int editAnnotButton = 2131296596;

  public static final int edit_query = 2131296597;

  public static final int elib_spinner = 2131296598;

  /**
   * end, endVerticalGuideline and end_padder take 2131296599, 2131296600 and 2131296601. A bare
   * prefix sorts first, then 'V' (86), then '_' (95).
   */
  public static final int end = 2131296599;

  public static final int endVerticalGuideline = 2131296600;

  public static final int end_padder = 2131296601;

  public static final int ereader_progressbar_textView = 2131296604;

  public static final int exo_ad_overlay = 2131296606;

  public static final int exo_artwork = 2131296607;

  public static final int exo_buffering = 2131296608;

  public static final int exo_content_frame = 2131296609;

  public static final int exo_controller = 2131296610;

  public static final int exo_controller_placeholder = 2131296611;

  public static final int exo_duration = 2131296612;

  public static final int exo_error_message = 2131296613;

  public static final int exo_ffwd = 2131296614;

  public static final int exo_next = 2131296615;

  public static final int exo_overlay = 2131296616;

  public static final int exo_pause = 2131296617;

  public static final int exo_play = 2131296618;

  public static final int exo_position = 2131296619;

  public static final int exo_prev = 2131296620;

  public static final int exo_progress = 2131296621;

  public static final int exo_progress_placeholder = 2131296622;

  public static final int exo_repeat_toggle = 2131296623;

  public static final int exo_rew = 2131296624;

  public static final int exo_shuffle = 2131296625;

  public static final int exo_shutter = 2131296626;

  public static final int exo_subtitles = 2131296627;

  public static final int exo_track_selection_view = 2131296628;

  public static final int exo_vr = 2131296629;

  public static final int expand_activities_button = 2131296630;

  public static final int expanded_menu = 2131296631;

  public static final int fade = 2131296632;

  public static final int features = 2131296633;

  public static final int fill = 2131296634;

  public static final int filled = 2131296637;

  public static final int filter_chip = 2131296638;

  public static final int fit = 2131296639;

  public static final int fixed = 2131296641;

  public static final int fixed_height = 2131296642;

  public static final int fixed_width = 2131296643;

  public static final int forever = 2131296644;

  public static final int fragment_base_layout_root = 2131296645;

  public static final int fragment_container_view_tag = 2131296646;

  public static final int ghost_view = 2131296647;

  public static final int ghost_view_holder = 2131296648;

  public static final int glide_custom_view_target_tag = 2131296649;

  public static final int gone = 2131296650;

  public static final int group_divider = 2131296651;

  /**
   * highlightButton is 2131296654, and 2131296652 and 2131296653 sit unused before it, after
   * group_divider's 2131296651.
   */
  public static final int highlightButton = 2131296654;

  public static final int home = 2131296655;

  public static final int homeAsUp = 2131296656;

  public static final int ic_30days = 2131296657;

  public static final int ic_lifetime = 2131296658;

  public static final int ic_today = 2131296659;

  public static final int icon = 2131296660;

  public static final int icon_group = 2131296661;

  public static final int icon_only = 2131296662;

  public static final int ifRoom = 2131296663;

  public static final int image = 2131296664;

  public static final int imageView = 2131296665;

  public static final int info = 2131296666;

  public static final int inkButton = 2131296667;

  public static final int inline = 2131296668;

  public static final int invisible = 2131296669;

  public static final int italic = 2131296670;

  public static final int item_date = 2131296671;

  public static final int item_touch_helper_previous_elevation = 2131296672;

  public static final int labeled = 2131296673;

  public static final int large = 2131296674;

  public static final int largeLabel = 2131296675;

  public static final int left = 2131296676;

  public static final int lifetimeReadsCardView = 2131296677;

  public static final int lifetimeTextView = 2131296678;

  public static final int lifetimeValueTextView = 2131296679;

  public static final int light = 2131296680;

  /**
   * line1 is 2131296681 and line3 is 2131296682, adjacent values despite the jump in suffix. A
   * digit in a name says nothing about its value.
   */
  public static final int line1 = 2131296681;

  public static final int line3 = 2131296682;

  public static final int linearLayout = 2131296683;

  public static final int linkButton = 2131296684;

  public static final int listMode = 2131296685;

  public static final int list_item = 2131296686;

  public static final int login_accounts_item_imageView = 2131296687;

  public static final int login_accounts_item_name = 2131296688;

  public static final int login_button_accounts = 2131296689;

  public static final int login_button_facebook = 2131296690;

  public static final int login_button_newuser = 2131296691;

  public static final int login_button_signin = 2131296692;

  public static final int login_edittext_password = 2131296693;

  public static final int login_edittext_username = 2131296694;

  public static final int login_language = 2131296695;

  public static final int login_newuser_edittext_contact = 2131296696;

  public static final int login_newuser_edittext_email = 2131296697;

  public static final int login_newuser_edittext_fullname = 2131296698;

  public static final int login_newuser_edittext_ic = 2131296699;

  public static final int login_newuser_edittext_password = 2131296700;

  public static final int login_newuser_edittext_password_confirm = 2131296701;

  public static final int login_newuser_edittext_username = 2131296702;

  public static final int login_newuser_layout = 2131296703;

  public static final int login_newuser_submit = 2131296704;

  public static final int login_textview_forgot_password = 2131296705;

  public static final int login_textview_or = 2131296706;

  public static final int login_textview_recovery_msg = 2131296707;

  public static final int lowerButtons = 2131296708;

  public static final int main_content = 2131296709;

  public static final int masked = 2131296710;

  public static final int media_actions = 2131296711;

  public static final int message = 2131296712;

  public static final int messenger_send_button = 2131296713;

  public static final int middle = 2131296714;

  public static final int mini = 2131296715;

  public static final int monthDaysValueTextView = 2131296716;

  public static final int monthReadsCardView = 2131296717;

  public static final int monthTextView = 2131296718;

  public static final int month_grid = 2131296719;

  public static final int month_navigation_bar = 2131296720;

  public static final int month_navigation_fragment_toggle = 2131296721;

  public static final int month_navigation_next = 2131296722;

  public static final int month_navigation_previous = 2131296723;

  public static final int month_title = 2131296724;

  public static final int moreButton = 2131296725;

  /**
   * The ms_ run holds 21 constants on the unbroken values 2131296726 to 2131296746. It follows
   * moreButton because 'o' sorts before 's'.
   */
  public static final int ms_bottomNavigation = 2131296726;

  public static final int ms_iconContainer = 2131296727;

  public static final int ms_stepCompleteButton = 2131296728;

  public static final int ms_stepDivider = 2131296729;

  public static final int ms_stepDoneIndicator = 2131296730;

  public static final int ms_stepDottedProgressBar = 2131296731;

  public static final int ms_stepIconBackground = 2131296732;

  public static final int ms_stepNextButton = 2131296733;

  public static final int ms_stepNumber = 2131296734;

  public static final int ms_stepPager = 2131296735;

  public static final int ms_stepPagerOverlay = 2131296736;

  public static final int ms_stepPagerProgressBar = 2131296737;

  public static final int ms_stepPrevButton = 2131296738;

  public static final int ms_stepProgressBar = 2131296739;

  public static final int ms_stepSubtitle = 2131296740;

  public static final int ms_stepTabsContainer = 2131296741;

  public static final int ms_stepTabsInnerContainer = 2131296742;

  public static final int ms_stepTabsProgressMessage = 2131296743;

  public static final int ms_stepTabsScrollView = 2131296744;

  public static final int ms_stepTextContainer = 2131296745;

  public static final int ms_stepTitle = 2131296746;

  /**
   * The mtrl_ run holds 20 constants on the unbroken values 2131296747 to 2131296766, placed after
   * ms_ because 's' sorts before 't'.
   */
  public static final int mtrl_calendar_day_selector_frame = 2131296747;

  public static final int mtrl_calendar_days_of_week = 2131296748;

  public static final int mtrl_calendar_frame = 2131296749;

  public static final int mtrl_calendar_main_pane = 2131296750;

  public static final int mtrl_calendar_months = 2131296751;

  public static final int mtrl_calendar_selection_frame = 2131296752;

  public static final int mtrl_calendar_text_input_frame = 2131296753;

  public static final int mtrl_calendar_year_selector_frame = 2131296754;

  public static final int mtrl_card_checked_layer_id = 2131296755;

  public static final int mtrl_child_content_container = 2131296756;

  public static final int mtrl_internal_children_alpha_tag = 2131296757;

  public static final int mtrl_picker_fullscreen = 2131296758;

  public static final int mtrl_picker_header = 2131296759;

  public static final int mtrl_picker_header_selection_text = 2131296760;

  public static final int mtrl_picker_header_title_and_selection = 2131296761;

  public static final int mtrl_picker_header_toggle = 2131296762;

  public static final int mtrl_picker_text_input_date = 2131296763;

  public static final int mtrl_picker_text_input_range_end = 2131296764;

  public static final int mtrl_picker_text_input_range_start = 2131296765;

  public static final int mtrl_picker_title_text = 2131296766;

  public static final int multiply = 2131296767;

  public static final int myCoordinatorLayout = 2131296768;

  public static final int name = 2131296769;

  public static final int nameTextView = 2131296770;

  public static final int navigation_header_container = 2131296771;

  public static final int navigation_home = 2131296772;

  public static final int navigation_mylibrary = 2131296773;

  public static final int navigation_profile = 2131296774;

  public static final int navigation_store = 2131296775;

  public static final int never = 2131296776;

  public static final int never_display = 2131296777;

  public static final int none = 2131296779;

  public static final int normal = 2131296780;

  public static final int notification_background = 2131296781;

  public static final int notification_main_column = 2131296782;

  public static final int notification_main_column_container = 2131296783;

  public static final int off = 2131296784;

  public static final int on = 2131296785;

  public static final int open_graph = 2131296787;

  public static final int outline = 2131296788;

  public static final int outlineButton = 2131296789;

  public static final int packed = 2131296790;

  public static final int page = 2131296791;

  public static final int pageNumber = 2131296792;

  /**
   * Every field is a constant expression, so any of them can serve as a switch case label. If two
   * labels in one switch held the same number the switch would not compile, and since values rise
   * strictly here, no two constants share one.
   */
  public static final int pageSlider = 2131296793;

  public static final int pager = 2131296794;

  public static final int parallax = 2131296795;

  public static final int parent = 2131296796;

  public static final int parentPanel = 2131296797;

  public static final int parent_matrix = 2131296798;

  public static final int password_recovery_button = 2131296799;

  public static final int password_toggle = 2131296800;

  /**
   * pdfView1 is 2131296801 and pdfView2 is 2131296802. percent then skips to 2131296804, leaving
   * 2131296803 unused.
   */
  public static final int pdfView1 = 2131296801;

  public static final int pdfView2 = 2131296802;

  public static final int percent = 2131296804;

  public static final int pin = 2131296805;

  public static final int printButton = 2131296806;

  public static final int profileCircleImageView = 2131296807;

  public static final int profile_item_logout = 2131296808;

  public static final int progress_bar = 2131296809;

  public static final int progress_circular = 2131296810;

  public static final int progress_horizontal = 2131296811;

  public static final int radio = 2131296812;

  /**
   * The reader_ run holds 118 constants on the unbroken values 2131296813 to 2131296930, the
   * longest stretch in the class with no unused number.
   */
  public static final int reader_fragment_endofbook_authorTextview = 2131296813;

  public static final int reader_fragment_endofbook_byTextview = 2131296814;

  public static final int reader_fragment_endofbook_endTextview = 2131296815;

  public static final int reader_fragment_endofbook_reviewButton = 2131296816;

  public static final int reader_fragment_endofbook_shareButton = 2131296817;

  public static final int reader_fragment_endofbook_titleTextview = 2131296818;

  public static final int reader_fragment_fixed_imageView_bookmark = 2131296819;

  public static final int reader_fragment_fixed_imageView_bookmarkLeft = 2131296820;

  public static final int reader_fragment_fixed_layout_bookmark = 2131296821;

  public static final int reader_fragment_fixed_layout_bookmarkLeft = 2131296822;

  public static final int reader_fragment_fixed_layout_loading = 2131296823;

  public static final int reader_fragment_fixed_webview = 2131296824;

  public static final int reader_fragment_font_button_themeBlack = 2131296825;

  public static final int reader_fragment_font_button_themeSepia = 2131296826;

  public static final int reader_fragment_font_button_themeWhite = 2131296827;

  public static final int reader_fragment_font_imageView_align = 2131296828;

  public static final int reader_fragment_font_imageView_face = 2131296829;

  public static final int reader_fragment_font_imageView_size_bigger = 2131296830;

  public static final int reader_fragment_font_imageView_size_smaller = 2131296831;

  public static final int reader_fragment_font_imageView_space_bigger = 2131296832;

  public static final int reader_fragment_font_imageView_space_smaller = 2131296833;

  public static final int reader_fragment_font_layout_root = 2131296834;

  public static final int reader_fragment_font_layout_themeBlack = 2131296835;

  public static final int reader_fragment_font_layout_themeSepia = 2131296836;

  public static final int reader_fragment_font_layout_themeWhite = 2131296837;

  /**
   * seekBar_size (2131296838) comes before seekbar_space (2131296839) because 'B' (66) sorts
   * before 'b' (98). The two differ by case as well as suffix.
   */
  public static final int reader_fragment_font_seekBar_size = 2131296838;

  public static final int reader_fragment_font_seekbar_space = 2131296839;

  public static final int reader_fragment_font_spinner_align = 2131296840;

  public static final int reader_fragment_font_spinner_face = 2131296841;

  public static final int reader_fragment_font_textView_size = 2131296842;

  public static final int reader_fragment_font_textView_space = 2131296843;

  public static final int reader_fragment_note_edittext = 2131296844;

  public static final int reader_fragment_note_imagebutton = 2131296845;

  public static final int reader_fragment_note_layout_root = 2131296846;

  public static final int reader_fragment_note_textview = 2131296847;

  public static final int reader_fragment_reflowable_imageView_bookmark = 2131296848;

  public static final int reader_fragment_reflowable_imageView_bookmarkLeft = 2131296849;

  public static final int reader_fragment_reflowable_layout_bookmark = 2131296850;

  public static final int reader_fragment_reflowable_layout_bookmarkLeft = 2131296851;

  public static final int reader_fragment_reflowable_layout_loading = 2131296852;

  public static final int reader_fragment_reflowable_webview = 2131296853;

  public static final int reader_fragment_toc_fragment_emptyview = 2131296854;

  public static final int reader_fragment_toc_fragment_emptyview_imageview = 2131296855;

  public static final int reader_fragment_toc_fragment_emptyview_textview = 2131296856;

  public static final int reader_fragment_toc_fragment_highlightitem_label = 2131296857;

  public static final int reader_fragment_toc_fragment_highlightitem_note = 2131296858;

  public static final int reader_fragment_toc_fragment_highlightitem_page = 2131296859;

  public static final int reader_fragment_toc_fragment_highlightitem_root = 2131296860;

  public static final int reader_fragment_toc_fragment_item_imageView_indicator = 2131296861;

  public static final int reader_fragment_toc_fragment_item_textView_page = 2131296862;

  public static final int reader_fragment_toc_fragment_item_textView_title = 2131296863;

  public static final int reader_fragment_toc_fragment_listview = 2131296864;

  public static final int reader_fragment_toc_layout = 2131296865;

  public static final int reader_fragment_toc_tabs = 2131296866;

  public static final int reader_fragment_toc_viewpager = 2131296867;

  public static final int reader_highlight_menu_blue = 2131296868;

  public static final int reader_highlight_menu_green = 2131296869;

  public static final int reader_highlight_menu_orange = 2131296870;

  public static final int reader_highlight_menu_purple = 2131296871;

  public static final int reader_highlight_menu_remove = 2131296872;

  public static final int reader_imageButton_toc = 2131296873;

  public static final int reader_imageview_loadingCover = 2131296874;

  public static final int reader_layout_bottomBar = 2131296875;

  public static final int reader_layout_bottomBarLayout = 2131296876;

  public static final int reader_layout_loading = 2131296877;

  public static final int reader_layout_root = 2131296878;

  public static final int reader_layout_topBar = 2131296879;

  public static final int reader_menu_search = 2131296880;

  public static final int reader_menu_textSettings = 2131296881;

  public static final int reader_note_menu_addnote = 2131296882;

  public static final int reader_note_menu_copy = 2131296883;

  public static final int reader_note_menu_share = 2131296884;

  /**
   * reader_pdf__bottomBarLayout, with two underscores, is 2131296885, and
   * reader_pdf_bottomBarLayout, with one, is 2131296892. The two names look alike and hold
   * different numbers. The double underscore sorts first because '_' (95) comes before 'a' (97).
   */
  public static final int reader_pdf__bottomBarLayout = 2131296885;

  public static final int reader_pdf_activity_enc_bottomBar = 2131296886;

  public static final int reader_pdf_activity_enc_toolbar = 2131296887;

  public static final int reader_pdf_activity_enc_topBar = 2131296888;

  public static final int reader_pdf_activity_new_toolbar = 2131296889;

  public static final int reader_pdf_activity_new_topBar = 2131296890;

  public static final int reader_pdf_bottomBar = 2131296891;

  public static final int reader_pdf_bottomBarLayout = 2131296892;

  public static final int reader_pdf_fragment_imageView_bookmark = 2131296893;

  public static final int reader_pdf_fragment_layout_bookmark = 2131296894;

  public static final int reader_pdf_fragment_pdflayout = 2131296895;

  public static final int reader_pdf_fragment_progressbar = 2131296896;

  public static final int reader_pdf_fragment_textview_loading = 2131296897;

  public static final int reader_pdf_imageButton_toc = 2131296898;

  public static final int reader_pdf_imageview_loadingCover = 2131296899;

  public static final int reader_pdf_layout_loading = 2131296900;

  public static final int reader_pdf_menu_copy = 2131296901;

  public static final int reader_pdf_menu_search = 2131296902;

  public static final int reader_pdf_new_bottomBar = 2131296903;

  public static final int reader_pdf_new_bottomBarLayout = 2131296904;

  public static final int reader_pdf_new_progressbar = 2131296905;

  public static final int reader_pdf_pdflayout = 2131296906;

  public static final int reader_pdf_progressbar_loading = 2131296907;

  public static final int reader_pdf_seekbar = 2131296908;

  public static final int reader_pdf_textView_loading = 2131296909;

  public static final int reader_pdf_textView_seekbar = 2131296910;

  public static final int reader_pdf_toolbar = 2131296911;

  /**
   * reader_pdf_topBar (2131296912) and reader_pdf_topBar_ (2131296913) differ only by a trailing
   * underscore. Each is a separate constant, so the underscore must match the one intended.
   */
  public static final int reader_pdf_topBar = 2131296912;

  public static final int reader_pdf_topBar_ = 2131296913;

  public static final int reader_pdf_viewpager = 2131296914;

  /**
   * reader_pdfseekbar (2131296915) is a different constant from reader_pdf_seekbar (2131296908).
   * It comes after all reader_pdf_ names because '_' sorts before 's'.
   */
  public static final int reader_pdfseekbar = 2131296915;

  public static final int reader_pdfseekbar2 = 2131296916;

  /**
   * reader_pdftextView_seekbar is 2131296917, while reader_pdf_textView_seekbar is 2131296910. The
   * only difference is the underscore after pdf.
   */
  public static final int reader_pdftextView_seekbar = 2131296917;

  public static final int reader_pdftextView_seekbar2 = 2131296918;

  public static final int reader_popup_progressbar = 2131296919;

  public static final int reader_popup_webview = 2131296920;

  public static final int reader_progressbar_loading = 2131296921;

  public static final int reader_search_item_layout_root = 2131296922;

  public static final int reader_search_item_textView_page = 2131296923;

  public static final int reader_search_item_textView_text = 2131296924;

  public static final int reader_seekbar = 2131296925;

  public static final int reader_textView_seekbar = 2131296926;

  public static final int reader_toolbar = 2131296927;

  public static final int reader_viewimage_imageView = 2131296928;

  public static final int reader_viewimage_layout_zoomView = 2131296929;

  public static final int reader_viewpager = 2131296930;

  public static final int readingAnalyticsTextView = 2131296931;

  public static final int readingProgressDiviver = 2131296932;

  public static final int readingProgressEmptyTV = 2131296933;

  public static final int readingProgressRVContainer = 2131296934;

  public static final int readingProgressTextView = 2131296935;

  public static final int recovery_password_edittext_username = 2131296936;

  public static final int reflowButton = 2131296937;

  public static final int register_confirm_password_textinputlayout = 2131296938;

  public static final int register_district_label = 2131296939;

  public static final int register_district_linearlayout = 2131296940;

  public static final int register_district_spinner = 2131296941;

  public static final int register_email_textinputlayout = 2131296942;

  public static final int register_fullname_textinputlayout = 2131296943;

  public static final int register_ic_textinputlayout = 2131296944;

  public static final int register_password_textinputlayout = 2131296945;

  public static final int register_phone_textinputlayout = 2131296946;

  public static final int register_school_label = 2131296947;

  public static final int register_school_spinner = 2131296948;

  public static final int register_school_textinputlayout = 2131296949;

  public static final int register_state_label = 2131296950;

  public static final int register_state_linearlayout = 2131296951;

  public static final int register_state_spinner = 2131296952;

  public static final int reviewItemConstraintLayout = 2131296953;

  public static final int reviewsRVContainer = 2131296954;

  public static final int reviewsRecyclerView = 2131296955;

  public static final int right = 2131296956;

  public static final int right_icon = 2131296957;

  public static final int right_side = 2131296958;

  public static final int rounded = 2131296959;

  public static final int save_non_transition_alpha = 2131296960;

  public static final int save_overlay_view = 2131296961;

  public static final int scale = 2131296962;

  public static final int scanner_menu_info = 2131296963;

  public static final int scanner_scannerView = 2131296964;

  public static final int scanner_toolbar = 2131296965;

  public static final int screen = 2131296966;

  public static final int scrollIndicatorDown = 2131296968;

  public static final int scrollIndicatorUp = 2131296969;

  public static final int scrollView = 2131296970;

  public static final int scrollable = 2131296971;

  /**
   * searchBack through searchText (2131296972 to 2131296975) precede every search_ name. Uppercase
   * letters sort before '_', so searchButton and search_button hold 2131296973 and 2131296978.
   */
  public static final int searchBack = 2131296972;

  public static final int searchButton = 2131296973;

  public static final int searchForward = 2131296974;

  public static final int searchText = 2131296975;

  public static final int search_badge = 2131296976;

  public static final int search_bar = 2131296977;

  public static final int search_button = 2131296978;

  public static final int search_close_btn = 2131296979;

  public static final int search_edit_frame = 2131296980;

  public static final int search_go_btn = 2131296981;

  public static final int search_item_imageView_cover = 2131296982;

  public static final int search_item_layout_root = 2131296983;

  public static final int search_item_textView_author = 2131296984;

  public static final int search_item_textView_title = 2131296985;

  public static final int search_mag_icon = 2131296986;

  public static final int search_plate = 2131296987;

  public static final int search_src_text = 2131296988;

  public static final int search_voice_btn = 2131296989;

  public static final int select_dialog_listview = 2131296990;

  public static final int selected = 2131296991;

  public static final int shortcut = 2131296992;

  public static final int showCustom = 2131296993;

  public static final int showHome = 2131296994;

  public static final int showTitle = 2131296995;

  public static final int showcase_button = 2131296996;

  public static final int showcase_sub_text = 2131296997;

  public static final int showcase_title_text = 2131296998;

  /**
   * slide is 2131297000 and showcase_title_text is 2131296998, so 2131296999 is unused. The change
   * of trailing digits from 999 to 000 means nothing, since the values are compared only as whole
   * ints.
   */
  public static final int slide = 2131297000;

  public static final int small = 2131297001;

  public static final int smallLabel = 2131297002;

  public static final int snackbar_action = 2131297003;

  public static final int snackbar_text = 2131297004;

  /**
   * spacer is 2131297007, two above snackbar_text's 2131297004 after the two unused numbers
   * 2131297005 and 2131297006.
   */
  public static final int spacer = 2131297007;

  public static final int spherical_view = 2131297008;

  public static final int split_action_bar = 2131297009;

  public static final int spread = 2131297010;

  public static final int spread_inside = 2131297011;

  public static final int src_atop = 2131297012;

  public static final int src_in = 2131297013;

  public static final int src_over = 2131297014;

  public static final int standard = 2131297015;

  public static final int start = 2131297016;

  public static final int startVerticalGuideline = 2131297017;

  public static final int status_bar_latest_event_content = 2131297018;

  public static final int stepperLayout = 2131297019;

  public static final int stretch = 2131297020;

  public static final int strikeOutButton = 2131297021;

  public static final int submenuarrow = 2131297022;

  public static final int submit_area = 2131297023;

  public static final int surface_view = 2131297024;

  public static final int switcher = 2131297025;

  public static final int tabMode = 2131297026;

  public static final int tabs = 2131297027;

  public static final int tag_accessibility_actions = 2131297028;

  public static final int tag_accessibility_clickable_spans = 2131297029;

  public static final int tag_accessibility_heading = 2131297030;

  public static final int tag_accessibility_pane_title = 2131297031;

  public static final int tag_screen_reader_focusable = 2131297032;

  public static final int tag_transition_group = 2131297033;

  public static final int tag_unhandled_key_event_manager = 2131297034;

  public static final int tag_unhandled_key_listeners = 2131297035;

  public static final int test_checkbox_android_button_tint = 2131297036;

  public static final int test_checkbox_app_button_tint = 2131297037;

  /**
   * text, text1 and text2 take 2131297038 to 2131297040. textSpacerNoButtons then jumps to
   * 2131297042, so 2131297041 is unused.
   */
  public static final int text = 2131297038;

  public static final int text1 = 2131297039;

  public static final int text2 = 2131297040;

  public static final int textSpacerNoButtons = 2131297042;

  public static final int textSpacerNoTitle = 2131297043;

  /**
   * text_input_end_icon (2131297045) precedes textinput_counter (2131297047) because '_' (95)
   * sorts before 'i' (105) at the fifth character.
   */
  public static final int text_input_end_icon = 2131297045;

  public static final int text_input_start_icon = 2131297046;

  public static final int textinput_counter = 2131297047;

  public static final int textinput_error = 2131297048;

  public static final int textinput_helper_text = 2131297049;

  public static final int texture_view = 2131297050;

  public static final int thisweek = 2131297051;

  public static final int time = 2131297052;

  public static final int title = 2131297053;

  public static final int titleDividerNoCustom = 2131297054;

  public static final int title_template = 2131297055;

  public static final int todayReadsCardView = 2131297056;

  public static final int todayTextView = 2131297057;

  public static final int todayValueTextView = 2131297058;

  public static final int toolbar = 2131297059;

  public static final int top = 2131297060;

  /**
   * topBar0Main through topBar5Accept take 2131297061 to 2131297066 without a break, and with
   * single-digit suffixes the digit equals the distance from topBar0Main. Unlike the
   * accessibility_custom_action_ run, adding n to topBar0Main here does land on the matching name.
   */
  public static final int topBar0Main = 2131297061;

  public static final int topBar1Search = 2131297062;

  public static final int topBar2Annot = 2131297063;

  public static final int topBar3Delete = 2131297064;

  public static final int topBar4More = 2131297065;

  public static final int topBar5Accept = 2131297066;

  public static final int topHorizontalGuideline = 2131297067;

  public static final int topPanel = 2131297068;

  public static final int touch_outside = 2131297069;

  public static final int transition_current_scene = 2131297070;

  public static final int transition_layout_save = 2131297071;

  public static final int transition_position = 2131297072;

  public static final int transition_scene_layoutid_cache = 2131297073;

  public static final int transition_transform = 2131297074;

  public static final int unchecked = 2131297075;

  public static final int underlineButton = 2131297076;

  public static final int uniform = 2131297077;

  public static final int unknown = 2131297078;

  public static final int unlabeled = 2131297079;

  public static final int up = 2131297080;

  public static final int useLogo = 2131297081;

  public static final int usernameTextView = 2131297082;

  public static final int video_view = 2131297083;

  public static final int view_offset_helper = 2131297084;

  public static final int visible = 2131297085;

  public static final int visible_removing_fragment_view_tag = 2131297086;

  public static final int webview = 2131297087;

  public static final int when_playing = 2131297088;

  public static final int wide = 2131297089;

  public static final int withText = 2131297090;

  public static final int wrap = 2131297091;

  public static final int wrap_content = 2131297092;

  /**
   * zoom holds the highest value in the class, 2131297093, leaving 16186554 below
   * Integer.MAX_VALUE. A new value above it stays a valid int literal only within that margin.
   */
  public static final int zoom = 2131297093;
}
