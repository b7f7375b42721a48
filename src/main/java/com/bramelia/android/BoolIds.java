/*
 * Holds int constants that name boolean resources. Each value is one greater than the one before
 * it, and the constants are sorted by name. The class is final and has only these fields, which
 * callers read to look up switches such as portrait_only or preventCopyAndShare.
 */
package com.bramelia.android;

public final class BoolIds {
    /**
     * Alphabetical order puts the abc_ constants first. It also places
     * mtrl_btn_textappearance_all_caps between ms_rtlEnabled and portrait_only.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_allow_stacked_button_bar = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    public static final int allowStore = 2131034115;
    public static final int enable_beacon_transmit = 2131034116;
    public static final int enable_p2p = 2131034117;
    public static final int enable_purchased_tap = 2131034118;
    public static final int enable_sideload = 2131034119;
    public static final int hideHomeButton = 2131034120;
    public static final int isKlibf = 2131034121;
    public static final int isPNM = 2131034122;
    public static final int isPinka = 2131034123;
    public static final int isWhiteLabel = 2131034124;
    public static final int loadBestsellerAndRecommended = 2131034125;
    public static final int ms_rtlEnabled = 2131034126;
    public static final int mtrl_btn_textappearance_all_caps = 2131034127;
    public static final int portrait_only = 2131034128;
    public static final int preventCopyAndShare = 2131034129;
    public static final int preventExternalBrowser = 2131034130;
}
