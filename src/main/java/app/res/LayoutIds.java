/*
 * Holds int identifiers for layouts as public static final fields. Some are set in the
 * declaration, and the rest are blank finals assigned once in the closing static block. In
 * declaration order the values climb by one from 0x7f0b0000 to 0x7f0b001b, then skip ahead with
 * gaps up to 0x7f0b0071.
 */
package app.res;

/**
 * Layout IDs used by this project.
 */
public final class LayoutIds {

    /**
     * This blank final gets 0x7f0b0000, the lowest value here, from the static block. Because it
     * is not a compile-time constant, it is read at run time and cannot be a switch case label.
     */
    public static final int abc_action_bar_title_item;

    /**
     * This constant is inlined into the classes that read it, so changing 0x7f0b0001 needs those
     * readers recompiled.
     */
    public static final int abc_action_bar_up_container = 0x7f0b0001;

    public static final int abc_action_menu_item_layout;

    public static final int abc_action_menu_layout;

    public static final int abc_action_mode_bar = 0x7f0b0004;

    public static final int abc_action_mode_close_item_material;

    public static final int abc_activity_chooser_view = 0x7f0b0006;

    public static final int abc_activity_chooser_view_list_item = 0x7f0b0007;

    public static final int abc_alert_dialog_button_bar_material = 0x7f0b0008;

    public static final int abc_alert_dialog_material = 0x7f0b0009;

    public static final int abc_alert_dialog_title_material = 0x7f0b000a;

    public static final int abc_cascading_menu_item_layout;

    public static final int abc_dialog_title_material;

    public static final int abc_expanded_menu_layout;

    public static final int abc_list_menu_item_checkbox;

    public static final int abc_list_menu_item_icon;

    public static final int abc_list_menu_item_layout;

    public static final int abc_list_menu_item_radio;

    public static final int abc_popup_menu_header_item_layout;

    public static final int abc_popup_menu_item_layout;

    public static final int abc_screen_content_include = 0x7f0b0014;

    public static final int abc_screen_simple;

    public static final int abc_screen_simple_overlay_action_mode;

    public static final int abc_screen_toolbar;

    public static final int abc_search_dropdown_item_icons_2line;

    public static final int abc_search_view;

    public static final int abc_select_dialog_material = 0x7f0b001a;

    public static final int abc_tooltip;

    /**
     * At 0x7f0b001d this skips one value past abc_tooltip at 0x7f0b001b.
     */
    public static final int custom_dialog = 0x7f0b001d;

    /**
     * Jumps to 0x7f0b004f. The layout pairs after it also leave gaps, for example 0x7f0b0050 to
     * 0x7f0b0057.
     */
    public static final int notification_action = 0x7f0b004f;

    public static final int notification_action_tombstone = 0x7f0b0050;

    public static final int notification_template_custom_big = 0x7f0b0057;

    public static final int notification_template_icon_group = 0x7f0b0058;

    public static final int notification_template_part_chronometer = 0x7f0b005c;

    public static final int notification_template_part_time = 0x7f0b005d;

    public static final int select_dialog_item_material = 0x7f0b006e;

    public static final int select_dialog_multichoice_material = 0x7f0b006f;

    public static final int select_dialog_singlechoice_material = 0x7f0b0070;

    /**
     * This field holds the highest value in the class, 0x7f0b0071, one above
     * select_dialog_singlechoice_material, and the static block assigns it.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Each blank final above must be assigned here exactly once, and the assignments keep
        // declaration order.
        abc_action_bar_title_item = 0x7f0b0000;
        abc_action_menu_item_layout = 0x7f0b0002;
        abc_action_menu_layout = 0x7f0b0003;
        abc_action_mode_close_item_material = 0x7f0b0005;
        abc_cascading_menu_item_layout = 0x7f0b000b;
        abc_dialog_title_material = 0x7f0b000c;
        abc_expanded_menu_layout = 0x7f0b000d;
        abc_list_menu_item_checkbox = 0x7f0b000e;
        abc_list_menu_item_icon = 0x7f0b000f;
        abc_list_menu_item_layout = 0x7f0b0010;
        abc_list_menu_item_radio = 0x7f0b0011;
        abc_popup_menu_header_item_layout = 0x7f0b0012;
        abc_popup_menu_item_layout = 0x7f0b0013;
        abc_screen_simple = 0x7f0b0015;
        abc_screen_simple_overlay_action_mode = 0x7f0b0016;
        abc_screen_toolbar = 0x7f0b0017;
        abc_search_dropdown_item_icons_2line = 0x7f0b0018;
        abc_search_view = 0x7f0b0019;
        abc_tooltip = 0x7f0b001b;
        support_simple_spinner_dropdown_item = 0x7f0b0071;
    }
}
