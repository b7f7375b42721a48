/*
 * Pops up a search box next to a given view for choosing a book to add to a list. The caller
 * passes the anchor, the current list and a listener. A cover tap in the suggestions dismisses the
 * dialog and then forwards the book to that listener. These values live only in fields set by the
 * constructor, so a copy recreated by the system through the empty constructor closes itself at
 * once.
 */
package com.bramelia.android.booklist.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.LayoutIds;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.adapter.BookListAdapter;
import com.bramelia.android.booklist.adapter.SearchSuggestionsAdapter;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;

import java.util.ArrayList;

public class CustomListDialogFragment extends DialogFragment {
    private View anchorView;
    private ArrayList<Book> items;
    private BookListAdapter.ItemClickListener itemClickListener;

    public static CustomListDialogFragment newInstance(View anchorView, ArrayList<Book> items, BookListAdapter.ItemClickListener itemClickListener){
        return new CustomListDialogFragment(anchorView,items,itemClickListener);
    }

    public CustomListDialogFragment() {
    }

    public CustomListDialogFragment(View anchorView, ArrayList<Book> items, BookListAdapter.ItemClickListener itemClickListener) {
        this.anchorView = anchorView;
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made again by the system (after a rotation or a restart): the collection it adds to is gone
        if (itemClickListener == null) {
            dismiss();
            return null;
        }
        BooklistActivity activity =(BooklistActivity) getActivity();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Places the dialog at the anchor view, clamped with a 100 dp value; the title bar is
        // removed first because requestFeature must come before any content is added.
        AppUtils.positionDialogAtViewClamped(getDialog(), anchorView, AppUtils.dpToPx(activity, 100));
        SearchView searchView = (SearchView) inflater.inflate(LayoutIds.booklist_mylibrary_customlist_searchview, container);
        // Suggestions come from the whole catalogue, and the current list is also passed to the
        // adapter.
        SearchSuggestionsAdapter.setupAddSearch(getActivity(), searchView, activity.books, items, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book book, View view, RecyclerView.Adapter holder) {

            }

            @Override
            public void onCoverClick(Book book, ImageView imageView, RecyclerView.Adapter holder) {
                // Dismisses first, then forwards, so the dialog is already closing when the caller
                // changes its list.
                dismiss();
                itemClickListener.onCoverClick(book, imageView, holder);
            }
        });
        return searchView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window =getDialog().getWindow();
        WindowManager.LayoutParams params =window.getAttributes();
        // Darkens what is behind the dialog by half; this is done in onStart, once the dialog's
        // window exists.
        params.dimAmount =0.5f;
        window.setAttributes(params);
    }




}
