/*
 * Holds int identifiers for strings as public static final fields. Most are fixed in the
 * declaration, and the shortcut labels and two others are blank finals assigned in the closing
 * static block. Values climb by one from 0x7f0e0000 to 0x7f0e001a, then jump to 0x7f0e0076.
 */
package app.res;

/**
 * String IDs used by this project.
 */
public final class StringIds {

    public static final int abc_action_bar_home_description = 0x7f0e0000;

    /**
     * The static block sets this to 0x7f0e0001. As a blank final it is not inlined into readers
     * and cannot be a switch case label.
     */
    public static final int abc_action_bar_up_description;

    public static final int abc_action_menu_overflow_description = 0x7f0e0002;

    public static final int abc_action_mode_done = 0x7f0e0003;

    public static final int abc_activity_chooser_view_see_all = 0x7f0e0004;

    public static final int abc_activitychooserview_choose_application = 0x7f0e0005;

    public static final int abc_capital_off = 0x7f0e0006;

    public static final int abc_capital_on = 0x7f0e0007;

    public static final int abc_menu_alt_shortcut_label;

    public static final int abc_menu_ctrl_shortcut_label;

    public static final int abc_menu_delete_shortcut_label;

    public static final int abc_menu_enter_shortcut_label;

    public static final int abc_menu_function_shortcut_label;

    public static final int abc_menu_meta_shortcut_label;

    public static final int abc_menu_shift_shortcut_label;

    public static final int abc_menu_space_shortcut_label;

    public static final int abc_menu_sym_shortcut_label;

    /**
     * This blank final gets 0x7f0e0011, the last value of the run of shortcut labels that starts
     * at 0x7f0e0008.
     */
    public static final int abc_prepend_shortcut_label;

    public static final int abc_search_hint = 0x7f0e0012;

    public static final int abc_searchview_description_clear = 0x7f0e0013;

    public static final int abc_searchview_description_query = 0x7f0e0014;

    public static final int abc_searchview_description_search;

    public static final int abc_searchview_description_submit = 0x7f0e0016;

    public static final int abc_searchview_description_voice = 0x7f0e0017;

    public static final int abc_shareactionprovider_share_with = 0x7f0e0018;

    public static final int abc_shareactionprovider_share_with_application = 0x7f0e0019;

    public static final int abc_toolbar_collapse_description = 0x7f0e001a;

    /**
     * At 0x7f0e0076 this jumps past the run that ends at 0x7f0e001a, and the next field takes
     * 0x7f0e0077.
     */
    public static final int search_menu_title = 0x7f0e0076;

    public static final int status_bar_notification_info_overflow = 0x7f0e0077;

    static {
        // Runs once at class initialization. Each blank final above must be assigned exactly once,
        // in declaration order.
        abc_action_bar_up_description = 0x7f0e0001;
        abc_menu_alt_shortcut_label = 0x7f0e0008;
        abc_menu_ctrl_shortcut_label = 0x7f0e0009;
        abc_menu_delete_shortcut_label = 0x7f0e000a;
        abc_menu_enter_shortcut_label = 0x7f0e000b;
        abc_menu_function_shortcut_label = 0x7f0e000c;
        abc_menu_meta_shortcut_label = 0x7f0e000d;
        abc_menu_shift_shortcut_label = 0x7f0e000e;
        abc_menu_space_shortcut_label = 0x7f0e000f;
        abc_menu_sym_shortcut_label = 0x7f0e0010;
        abc_prepend_shortcut_label = 0x7f0e0011;
        abc_searchview_description_search = 0x7f0e0015;
    }
}
