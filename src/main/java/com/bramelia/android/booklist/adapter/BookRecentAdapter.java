/*
 * Shows a capped preview of the book list: at most six rows, inflated from the recent-item layout,
 * with covers always loaded as TYPE_STILL_2 whatever recentlyUpdated is. Binding, selection and
 * drag handling all come from BookListAdapter.
 */
package com.bramelia.android.booklist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.LayoutIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.common.Views.CoverImageView;

import java.util.ArrayList;

public class BookRecentAdapter extends BookListAdapter {

    public BookRecentAdapter(RecyclerView recyclerView, ArrayList<Book> books, Account account, ItemClickListener clickListener) {
        super(recyclerView, books, account, clickListener);
    }

    /**
     * A list of 10 books shows 6 rows; a list of 4 shows all 4.
     */
    @Override
    public int getItemCount() {
        return (books.size() < 6) ? books.size() : 6;
    }

    /**
     * Skips the parent's remote URL rewrite, so cover values are passed on unchanged.
     */
    @Override
    protected void bindCover(CoverImageView coverView, Book book, TextView coverTextView) {
        coverView.loadCover(book, coverTextView, CoverImageView.TYPE_STILL_2);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.booklist_item_recent, parent, false);
        return new ItemViewHolder(this, itemView);
    }
}
