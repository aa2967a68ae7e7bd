/*
 * Maps each layout name to a fixed int id through public static final constants, with no state and
 * no call order. As compile-time constants, these values are copied into the classes that
 * reference them, so those classes must be recompiled whenever a value here changes.
 */
package app.resources;

/**
 * Holds the id of each layout resource.
 */
public final class LayoutIds {
    /**
     * Ids climb by one from 2131492864 here to 2131492891 at abc_tooltip, giving 28 names in a
     * row. None of these values overlaps the drawable ids, which all lie between 2131230727 and
     * 2131230957.
     */
    public static final int abc_action_bar_title_item = 2131492864;
    public static final int abc_action_bar_up_container = 2131492865;
    public static final int abc_action_menu_item_layout = 2131492866;
    public static final int abc_action_menu_layout = 2131492867;
    public static final int abc_action_mode_bar = 2131492868;
    public static final int abc_action_mode_close_item_material = 2131492869;
    public static final int abc_activity_chooser_view = 2131492870;
    public static final int abc_activity_chooser_view_list_item = 2131492871;
    public static final int abc_alert_dialog_button_bar_material = 2131492872;
    public static final int abc_alert_dialog_material = 2131492873;
    public static final int abc_alert_dialog_title_material = 2131492874;
    public static final int abc_cascading_menu_item_layout = 2131492875;
    public static final int abc_dialog_title_material = 2131492876;
    public static final int abc_expanded_menu_layout = 2131492877;
    public static final int abc_list_menu_item_checkbox = 2131492878;
    public static final int abc_list_menu_item_icon = 2131492879;
    public static final int abc_list_menu_item_layout = 2131492880;
    public static final int abc_list_menu_item_radio = 2131492881;
    public static final int abc_popup_menu_header_item_layout = 2131492882;
    public static final int abc_popup_menu_item_layout = 2131492883;
    public static final int abc_screen_content_include = 2131492884;
    public static final int abc_screen_simple = 2131492885;
    public static final int abc_screen_simple_overlay_action_mode = 2131492886;
    public static final int abc_screen_toolbar = 2131492887;
    public static final int abc_search_dropdown_item_icons_2line = 2131492888;
    public static final int abc_search_view = 2131492889;
    public static final int abc_select_dialog_material = 2131492890;
    public static final int abc_tooltip = 2131492891;
    /**
     * From here the ids skip ahead in uneven steps, for example from 2131492891 to 2131492897 and
     * then from 2131492897 to 2131492952. No id can therefore be derived from its neighbour's
     * value.
     */
    public static final int custom_dialog = 2131492897;
    public static final int notification_action = 2131492952;
    public static final int notification_action_tombstone = 2131492953;
    public static final int notification_template_custom_big = 2131492960;
    public static final int notification_template_icon_group = 2131492961;
    public static final int notification_template_part_chronometer = 2131492965;
    public static final int notification_template_part_time = 2131492966;
    public static final int select_dialog_item_material = 2131492984;
    public static final int select_dialog_multichoice_material = 2131492985;
    public static final int select_dialog_singlechoice_material = 2131492986;
    /**
     * At 2131492994, this is the largest layout id, 8 above select_dialog_singlechoice_material at
     * 2131492986.
     */
    public static final int support_simple_spinner_dropdown_item = 2131492994;
}
