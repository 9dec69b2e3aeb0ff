/*
 * Maps drawable names to fixed int ids, one public static final int per name, so code can pass
 * R$drawable.NAME wherever an Android drawable resource id is expected. Every value shares the
 * upper sixteen bits 0x7f07. The lower sixteen bits count up by one per constant from 0x0000, with
 * no gaps or repeats, while the names run in character-code order down the file. The class holds
 * no state and has no methods, so each lookup is a plain static field read that needs no setup and
 * no order of calls.
 */
package nl.brivilio.receptenmaker;

/**
 * Final with a private constructor and only static members, so it serves purely as a namespace and
 * is never instantiated or subclassed. Each field is a static final int set from a literal, which
 * makes it a compile-time constant that Java inlines into the classes that read it, so a changed
 * value here only reaches callers that are recompiled.
 */
public final class R$drawable {
  /**
   * Lowest id in the file, with low half 0x0000; each following constant is exactly one more, so a
   * field's low half equals its position counted from zero.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070000;

  public static final int abc_action_bar_item_background_material = 0x7f070001;

  public static final int abc_btn_borderless_material = 0x7f070002;

  public static final int abc_btn_check_material = 0x7f070003;

  /**
   * abc_btn_check_material_anim sorts after abc_btn_check_material because a name that is a prefix
   * of another comes first in character order.
   */
  public static final int abc_btn_check_material_anim = 0x7f070004;

  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070005;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070006;

  public static final int abc_btn_colored_material = 0x7f070007;

  public static final int abc_btn_default_mtrl_shape = 0x7f070008;

  public static final int abc_btn_radio_material = 0x7f070009;

  public static final int abc_btn_radio_material_anim = 0x7f07000a;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000b;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f07000c;

  /**
   * Suffixes such as 00001 and 00012 are part of the names as they stand; the ids between them
   * still step by one, so these suffix numbers bear no relation to the ids.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f07000d;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07000e;

  public static final int abc_cab_background_internal_bg = 0x7f07000f;

  public static final int abc_cab_background_top_material = 0x7f070010;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070011;

  public static final int abc_control_background_material = 0x7f070012;

  public static final int abc_dialog_material_background = 0x7f070013;

  public static final int abc_edit_text_material = 0x7f070014;

  public static final int abc_ic_ab_back_material = 0x7f070015;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070016;

  public static final int abc_ic_clear_material = 0x7f070017;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070018;

  public static final int abc_ic_go_search_api_material = 0x7f070019;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001a;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001b;

  public static final int abc_ic_menu_overflow_material = 0x7f07001c;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07001d;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07001e;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07001f;

  public static final int abc_ic_search_api_material = 0x7f070020;

  public static final int abc_ic_voice_search_api_material = 0x7f070021;

  public static final int abc_item_background_holo_dark = 0x7f070022;

  public static final int abc_item_background_holo_light = 0x7f070023;

  public static final int abc_list_divider_material = 0x7f070024;

  public static final int abc_list_divider_mtrl_alpha = 0x7f070025;

  public static final int abc_list_focused_holo = 0x7f070026;

  public static final int abc_list_longpressed_holo = 0x7f070027;

  public static final int abc_list_pressed_holo_dark = 0x7f070028;

  public static final int abc_list_pressed_holo_light = 0x7f070029;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f07002a;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f07002b;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f07002c;

  public static final int abc_list_selector_disabled_holo_light = 0x7f07002d;

  public static final int abc_list_selector_holo_dark = 0x7f07002e;

  public static final int abc_list_selector_holo_light = 0x7f07002f;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070030;

  public static final int abc_popup_background_mtrl_mult = 0x7f070031;

  public static final int abc_ratingbar_indicator_material = 0x7f070032;

  public static final int abc_ratingbar_material = 0x7f070033;

  public static final int abc_ratingbar_small_material = 0x7f070034;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070035;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070036;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070037;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070038;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070039;

  public static final int abc_seekbar_thumb_material = 0x7f07003a;

  public static final int abc_seekbar_tick_mark_material = 0x7f07003b;

  public static final int abc_seekbar_track_material = 0x7f07003c;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f07003d;

  public static final int abc_spinner_textfield_background_material = 0x7f07003e;

  public static final int abc_star_black_48dp = 0x7f07003f;

  public static final int abc_star_half_black_48dp = 0x7f070040;

  public static final int abc_switch_thumb_material = 0x7f070041;

  public static final int abc_switch_track_mtrl_alpha = 0x7f070042;

  public static final int abc_tab_indicator_material = 0x7f070043;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070044;

  public static final int abc_text_cursor_material = 0x7f070045;

  public static final int abc_text_select_handle_left_mtrl = 0x7f070046;

  public static final int abc_text_select_handle_middle_mtrl = 0x7f070047;

  public static final int abc_text_select_handle_right_mtrl = 0x7f070048;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070049;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f07004a;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07004b;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07004c;

  public static final int abc_textfield_search_material = 0x7f07004d;

  /**
   * Check on the numbering: this is constant number 78 counted from zero, and 0x4e is 78, giving
   * id 0x7f07004e.
   */
  public static final int abc_vector_test = 0x7f07004e;

  /**
   * The abc_ prefix ends here, but the ids continue straight on from 0x7f07004e, so a group of
   * names is not marked by any jump in the id range.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f07004f;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070050;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f070051;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070052;

  public static final int btn_radio_off_mtrl = 0x7f070053;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070054;

  public static final int btn_radio_on_mtrl = 0x7f070055;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070056;

  /**
   * The nineteen common_ constants from here to 0x7f070069 form one unbroken id run, like each
   * other prefix group in the file.
   */
  public static final int common_full_open_on_phone = 0x7f070057;

  public static final int common_google_signin_btn_icon_dark = 0x7f070058;

  public static final int common_google_signin_btn_icon_dark_focused = 0x7f070059;

  public static final int common_google_signin_btn_icon_dark_normal = 0x7f07005a;

  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f07005b;

  public static final int common_google_signin_btn_icon_disabled = 0x7f07005c;

  public static final int common_google_signin_btn_icon_light = 0x7f07005d;

  public static final int common_google_signin_btn_icon_light_focused = 0x7f07005e;

  public static final int common_google_signin_btn_icon_light_normal = 0x7f07005f;

  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f070060;

  public static final int common_google_signin_btn_text_dark = 0x7f070061;

  public static final int common_google_signin_btn_text_dark_focused = 0x7f070062;

  public static final int common_google_signin_btn_text_dark_normal = 0x7f070063;

  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070064;

  public static final int common_google_signin_btn_text_disabled = 0x7f070065;

  public static final int common_google_signin_btn_text_light = 0x7f070066;

  public static final int common_google_signin_btn_text_light_focused = 0x7f070067;

  public static final int common_google_signin_btn_text_light_normal = 0x7f070068;

  public static final int common_google_signin_btn_text_light_normal_background = 0x7f070069;

  public static final int edit_mode_border = 0x7f07006a;

  /**
   * fototoevoegen150 and fototoevoegen198 differ only in their numeric suffix and get adjacent
   * ids, as do the geenafbeelding and wordtgeladen sets further down.
   */
  public static final int fototoevoegen150 = 0x7f07006b;

  public static final int fototoevoegen198 = 0x7f07006c;

  public static final int geenafbeelding150 = 0x7f07006d;

  public static final int geenafbeelding198 = 0x7f07006e;

  public static final int geenafbeelding300 = 0x7f07006f;

  /**
   * Names are ordered by character code, not by numeric value, so geenafbeelding99 comes after
   * geenafbeelding300 because '9' sorts after '3'; its id 0x7f070070 is accordingly the highest of
   * the four.
   */
  public static final int geenafbeelding99 = 0x7f070070;

  public static final int googleg_disabled_color_18 = 0x7f070071;

  public static final int googleg_standard_color_18 = 0x7f070072;

  public static final int ic_call_answer = 0x7f070073;

  public static final int ic_call_answer_low = 0x7f070074;

  public static final int ic_call_answer_video = 0x7f070075;

  public static final int ic_call_answer_video_low = 0x7f070076;

  public static final int ic_call_decline = 0x7f070077;

  public static final int ic_call_decline_low = 0x7f070078;

  public static final int ic_notification = 0x7f070079;

  /**
   * icn_action follows ic_notification because '_' has a lower character code than 'n', so the
   * comparison at the third character puts ic_ first.
   */
  public static final int icn_action = 0x7f07007a;

  public static final int item_background_holo_dark = 0x7f07007b;

  public static final int item_background_holo_light = 0x7f07007c;

  /**
   * These list_ names repeat abc_list_ names without the prefix but receive separate ids, so the
   * two sets are distinct constants and one cannot stand in for the other by value.
   */
  public static final int list_focused_holo = 0x7f07007d;

  public static final int list_longpressed_holo = 0x7f07007e;

  public static final int list_pressed_holo_dark = 0x7f07007f;

  public static final int list_pressed_holo_light = 0x7f070080;

  public static final int list_selector_background_transition_holo_dark = 0x7f070081;

  public static final int list_selector_background_transition_holo_light = 0x7f070082;

  public static final int list_selector_disabled_holo_dark = 0x7f070083;

  public static final int list_selector_disabled_holo_light = 0x7f070084;

  public static final int logo_beginscherm = 0x7f070085;

  public static final int main_background = 0x7f070086;

  public static final int notification_action_background = 0x7f070087;

  public static final int notification_bg = 0x7f070088;

  public static final int notification_bg_low = 0x7f070089;

  public static final int notification_bg_low_normal = 0x7f07008a;

  public static final int notification_bg_low_pressed = 0x7f07008b;

  public static final int notification_bg_normal = 0x7f07008c;

  public static final int notification_bg_normal_pressed = 0x7f07008d;

  public static final int notification_icon_background = 0x7f07008e;

  public static final int notification_oversize_large_icon_bg = 0x7f07008f;

  public static final int notification_template_icon_bg = 0x7f070090;

  public static final int notification_template_icon_low_bg = 0x7f070091;

  public static final int notification_tile_bg = 0x7f070092;

  /**
   * notify_panel_notification_icon_bg sorts after every notification_ name because at the sixth
   * character 'y' comes after 'i'.
   */
  public static final int notify_panel_notification_icon_bg = 0x7f070093;

  public static final int np_numberpicker_selection_divider = 0x7f070094;

  public static final int rounded_background = 0x7f070095;

  public static final int rounded_corners_white = 0x7f070096;

  public static final int test_level_drawable = 0x7f070097;

  public static final int tooltip_frame_dark = 0x7f070098;

  public static final int tooltip_frame_light = 0x7f070099;

  public static final int wordtgeladen150 = 0x7f07009a;

  public static final int wordtgeladen198 = 0x7f07009b;

  /**
   * Last and highest id: the low half 0x9c is 156, so the file defines 157 drawable ids,
   * 0x7f070000 through 0x7f07009c inclusive.
   */
  public static final int wordtgeladen300 = 0x7f07009c;

  /**
   * Private and empty, so no instance can be created from outside; all access goes through the
   * static fields.
   */
  private R$drawable() {}
}
