/*
 * Republishes every layout resource id from R under its own name, as plain ints for
 * setContentView, LayoutInflater.inflate or a fragment's inflation. Each field is read from
 * R.layout when the class is initialized, so renaming or removing an XML layout means editing the
 * matching line here, or the class stops compiling. The fields follow the alphabetical order of
 * the resource names; inserting new ones in that order keeps the list easy to compare with
 * res/layout.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the layout
 * resource of the same name.
 */
public final class LayoutIds {
    /**
     * These are layout ids only; view ids inside the layouts, such as the ones BookAdapter looks
     * up, come from IdResources instead.
     */
    public static final int account_fragment = R.layout.account_fragment;
    public static final int activity_player = R.layout.activity_player;
    public static final int activity_registration = R.layout.activity_registration;
    public static final int activity_registration_sge = R.layout.activity_registration_sge;
    public static final int activity_user_profile = R.layout.activity_user_profile;
    public static final int beacon_activity = R.layout.beacon_activity;
    public static final int booklist_activity = R.layout.booklist_activity;
    public static final int booklist_elib_activity = R.layout.booklist_elib_activity;
    public static final int booklist_fragment_payment = R.layout.booklist_fragment_payment;
    public static final int booklist_home_fragment = R.layout.booklist_home_fragment;
    public static final int booklist_info_activity = R.layout.booklist_info_activity;
    public static final int booklist_item = R.layout.booklist_item;
    public static final int booklist_item_recent = R.layout.booklist_item_recent;
    public static final int booklist_mylibrary_customlist_searchview = R.layout.booklist_mylibrary_customlist_searchview;
    public static final int booklist_mylibrary_fragment = R.layout.booklist_mylibrary_fragment;
    public static final int booklist_mylibrary_viewpager_fragment = R.layout.booklist_mylibrary_viewpager_fragment;
    public static final int booklist_p2p_item = R.layout.booklist_p2p_item;
    public static final int booklist_p2p_receive_activity = R.layout.booklist_p2p_receive_activity;
    public static final int booklist_p2p_send_activity = R.layout.booklist_p2p_send_activity;
    public static final int booklist_review = R.layout.booklist_review;
    public static final int booklist_review_item = R.layout.booklist_review_item;
    public static final int booklist_store_fragment = R.layout.booklist_store_fragment;
    public static final int login_account_item = R.layout.login_account_item;
    public static final int login_activity = R.layout.login_activity;
    public static final int login_newuser = R.layout.login_newuser;
    public static final int password_recovery = R.layout.password_recovery;
    public static final int personal_fragment = R.layout.personal_fragment;
    /**
     * BookAdapter inflates this for every row, and BookViewHolder expects it to contain
     * bookCoverImageView, bookTitleTextView and bookReadingProgressView; removing one of those
     * views makes findViewById return null and binding fail.
     */
    public static final int profile_book_item = R.layout.profile_book_item;
    public static final int profile_review_item = R.layout.profile_review_item;
    public static final int reader_fragment_end_of_book = R.layout.reader_fragment_end_of_book;
    public static final int reader_fragment_fixed = R.layout.reader_fragment_fixed;
    public static final int reader_fragment_font = R.layout.reader_fragment_font;
    public static final int reader_fragment_note = R.layout.reader_fragment_note;
    public static final int reader_fragment_reflowable = R.layout.reader_fragment_reflowable;
    public static final int reader_fragment_toc = R.layout.reader_fragment_toc;
    public static final int reader_fragment_toc_fragment = R.layout.reader_fragment_toc_fragment;
    public static final int reader_fragment_toc_fragment_highlightitem = R.layout.reader_fragment_toc_fragment_highlightitem;
    public static final int reader_fragment_toc_fragment_item = R.layout.reader_fragment_toc_fragment_item;
    /**
     * Although the name ends in menu, this is a layout resource, so it must be inflated with
     * LayoutInflater, not MenuInflater; the pop-up menu in BookActionHandler uses a separate menu
     * resource from MenuIds.
     */
    public static final int reader_highlight_menu = R.layout.reader_highlight_menu;
    public static final int reader_pdf_activity = R.layout.reader_pdf_activity;
    public static final int reader_pdf_activity_encrypt = R.layout.reader_pdf_activity_encrypt;
    public static final int reader_pdf_activity_encrypt_fragment = R.layout.reader_pdf_activity_encrypt_fragment;
    public static final int reader_pdf_activity_new = R.layout.reader_pdf_activity_new;
    public static final int reader_pdf_fragment = R.layout.reader_pdf_fragment;
    public static final int reader_popover_activity = R.layout.reader_popover_activity;
    public static final int reader_search_item = R.layout.reader_search_item;
    public static final int reader_viewimage = R.layout.reader_viewimage;
    public static final int scanner_activity = R.layout.scanner_activity;
    public static final int school_fragment = R.layout.school_fragment;
    public static final int search_item = R.layout.search_item;
    /**
     * Being layout ids, spinner_item and spinner_item_multiline can be passed wherever an adapter
     * takes an item layout resource; the two are separate resources and change independently.
     */
    public static final int spinner_item = R.layout.spinner_item;
    public static final int spinner_item_multiline = R.layout.spinner_item_multiline;
}
