/*
 * RecyclerView adapter for books in progress. setBooks swaps in the list and redraws every row;
 * each row inflates profile_book_item, and BookViewHolder finds its three views once so binding
 * only sets cover, title and progress.
 */
package com.bramelia.android.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.profile.model.BookProgressItem;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cover, title and reading progress of each book in progress. The list starts empty.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {
    private List<BookProgressItem> books = new ArrayList<>();

    /**
     * Keeps the caller's list reference, not a copy; later changes to that list show only after
     * another notify call. The list must not be null, since getItemCount calls size on it.
     */
    void setBooks(List<BookProgressItem> books) {
        this.books = books;
        // A full refresh: every visible row is rebound, with no per-item change animations.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.profile_book_item, parent, false);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        BookProgressItem book = books.get(position);
        // Glide ties the load to the image view, so a recycled row's older image request is
        // replaced by this one.
        Glide.with(holder.coverView).load(book.getImg()).into(holder.coverView);
        holder.titleView.setText(book.getTitle());
        // Rounded to the nearest whole number before setProgress, e.g. 42.5 becomes 43.
        holder.progressView.setProgress((int) Math.round(book.getPercentage()));
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView titleView;
        private final ProgressBar progressView;

        BookViewHolder(View v) {
            super(v);
            // Looked up once per holder, so binding does no view searches.
            coverView = v.findViewById(IdResources.bookCoverImageView);
            titleView = v.findViewById(IdResources.bookTitleTextView);
            progressView = v.findViewById(IdResources.bookReadingProgressView);
        }
    }
}
