/*
 * Shows a list of reviews in a RecyclerView, one row per item with its title and body text. The
 * list starts empty and is replaced as a whole by setReviews, which tells the view to rebind every
 * row. View holders cache the two text views, so binding only sets text.
 */
package com.bramelia.android.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.profile.model.ReviewsItem;

import java.util.ArrayList;
import java.util.List;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder> {
    /**
     * The list starts empty so that the adapter reports zero rows before any data arrives.
     */
    private List<ReviewsItem> reviews;

    public ReviewsAdapter() {
        reviews = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        // RecyclerView passes a position in the range 0 to getItemCount() minus one, so it always
        // indexes the current list.
        ReviewsItem review = reviews.get(position);
        holder.titleView.setText(review.getReviewTitle());
        holder.bodyView.setText(review.getContent());
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it appear only after
     * another notify. The list must not be null, or getItemCount would throw.
     */
    void setReviews(List<ReviewsItem> reviews) {
        this.reviews = reviews;
        notifyDataSetChanged();
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.profile_review_item, parent, false);
        return new ReviewViewHolder(v);
    }

    static class ReviewViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView bodyView;

        /**
         * Looks up both text views once per holder rather than on every bind.
         */
        ReviewViewHolder(View v) {
            super(v);
            titleView = v.findViewById(IdResources.bookReviewTitleTextView);
            bodyView = v.findViewById(IdResources.bookReviewBodyTextView);
        }
    }
}
