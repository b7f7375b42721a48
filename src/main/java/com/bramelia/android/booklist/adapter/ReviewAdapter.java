/*
 * Lists reviews in a RecyclerView, one row each with title, author name and date, body and star
 * rating. Rows written by the signed-in account are set in bold, matched by comparing its username
 * with the review's user id regardless of case. The list and account are fixed at construction,
 * with no setter or change notification.
 */
package com.bramelia.android.booklist.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.model.Review;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
    private ArrayList<Review> reviews;
    private Account currentUser;

    public ReviewAdapter(ArrayList<Review> reviews, Account currentUser) {
        this.reviews = reviews;
        this.currentUser = currentUser;
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    /**
     * Both branches set a typeface because holders are recycled; setting only bold would leave a
     * reused row bold for another user's review. A null Typeface keeps the default family with the
     * given style.
     */
    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        final Review review = reviews.get(position);
        holder.titleView.setText(review.getTitle());
        holder.userView.setText(review.getFullName() + " - " + review.getDate());
        holder.detailsView.setText(review.getContent());
        holder.ratingBar.setRating(review.getRating());

        if (currentUser.username.equalsIgnoreCase(review.getUserId())) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.userView.setTypeface(null, Typeface.BOLD);
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.userView.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.booklist_review_item, parent, false));
    }

    /**
     * Static holder keeping only the view references found once at creation.
     */
    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView userView;
        public TextView detailsView;
        public RatingBar ratingBar;

        public ReviewViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(IdResources.booklist_review_item_titleTextview);
            userView = (TextView) itemView.findViewById(IdResources.booklist_review_item_userTextview);
            detailsView = (TextView) itemView.findViewById(IdResources.booklist_review_item_detailsTextview);
            ratingBar = (RatingBar) itemView.findViewById(IdResources.booklist_review_item_ratingBar);
        }
    }
}
