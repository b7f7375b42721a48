package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the string
 * resource of the same name.
 */
public final class StringIds {
    public static final int app_name = R.string.app_name;
    public static final int common_about = R.string.common_about;
    public static final int common_addsearch_hint = R.string.common_addsearch_hint;
    public static final int common_borrow = R.string.common_borrow;
    public static final int common_cancel = R.string.common_cancel;
    public static final int common_custom = R.string.common_custom;
    public static final int common_download = R.string.common_download;
    public static final int common_downloading = R.string.common_downloading;
    public static final int common_error_msg = R.string.common_error_msg;
    public static final int common_error_title = R.string.common_error_title;
    public static final int common_filterby_all = R.string.common_filterby_all;
    public static final int common_loading = R.string.common_loading;
    public static final int common_notice = R.string.common_notice;
    public static final int common_notsupported = R.string.common_notsupported;
    public static final int common_ok = R.string.common_ok;
    public static final int common_read = R.string.common_read;
    public static final int common_search = R.string.common_search;
    public static final int common_search_hint = R.string.common_search_hint;
    public static final int common_setting = R.string.common_setting;
    public static final int common_sorry = R.string.common_sorry;
    public static final int common_success = R.string.common_success;
    public static final int common_unsuccess = R.string.common_unsuccess;
    public static final int common_yes = R.string.common_yes;
    public static final int store_link = R.string.store_link;
}
