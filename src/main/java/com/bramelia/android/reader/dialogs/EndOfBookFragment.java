/*
 * Shows the last page of a book: its title and author in the reader's theme colors, plus buttons
 * that review or share the book through a BookActionHandler. The host must be a ReaderActivity,
 * and its bookModel and currentUser are read directly. When the page becomes visible, the fragment
 * reports progress with the chapter count and installs a page-turn listener on the activity. This
 * happens in onViewCreated, and again in setUserVisibleHint when the view already exists before
 * the pager marks it visible. Fixed-layout books skip that step.
 */
package com.bramelia.android.reader.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.FontSetting;

public class EndOfBookFragment extends Fragment
{
    /**
     * Replaces activity.pageTurnListener while this page is visible. Both callbacks return false
     * whatever the direction or byUser flag.
     */
    private ReaderActivity.PageTurnListener readerListener = new ReaderActivity.PageTurnListener()
    {
        @Override
        public boolean onPreviousPage(boolean byUser)
        {
            return false;
        }

        @Override
        public boolean onNextPage(boolean byUser)
        {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutIds.reader_fragment_end_of_book, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // ReaderActivity.
        final ReaderActivity activity = ((ReaderActivity) getActivity());
        TextView endTextView = view.findViewById(IdResources.reader_fragment_endofbook_endTextview);
        TextView byTextView = view.findViewById(IdResources.reader_fragment_endofbook_byTextview);
        TextView titleTextView = view.findViewById(IdResources.reader_fragment_endofbook_titleTextview);
        titleTextView.setText(activity.bookModel.getTitle());
        TextView authorTextView = view.findViewById(IdResources.reader_fragment_endofbook_authorTextview);
        authorTextView.setText(activity.bookModel.getAuthor());

        // Settings are looked up for the current user's name. One font color from them is applied
        // to all four text views, over the theme background.
        FontSetting fontSetting = activity.bookModel.getFontSettings(activity, activity.currentUser.username);
        view.setBackgroundColor(fontSetting.getThemeColor(activity));
        endTextView.setTextColor(fontSetting.getThemeFontColor(activity));
        byTextView.setTextColor(fontSetting.getThemeFontColor(activity));
        titleTextView.setTextColor(fontSetting.getThemeFontColor(activity));
        authorTextView.setTextColor(fontSetting.getThemeFontColor(activity));

        // Built once per view and shared by both click listeners below. Its third argument is
        // passed as null.
        final BookActionHandler actionHandler = new BookActionHandler(activity, activity.currentUser, null);

        Button rateButton = view.findViewById(IdResources.reader_fragment_endofbook_reviewButton);
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the book's source and two fixed flags. The review flow itself belongs to
                // BookActionHandler.
                actionHandler.reviewBook(activity.bookModel.source, false, true);
            }
        });

        Button shareButton = view.findViewById(IdResources.reader_fragment_endofbook_shareButton);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionHandler.shareBook(activity.bookModel.source);
            }
        });

        // The loading screen is hidden and the listener installed only when getUserVisibleHint() holds.
        // Fixed-layout books get neither the progress reset nor the listener.
        if (this.getUserVisibleHint()) {
            activity.hideLoadingScreen();
            // Guards against a missing book model. Fixed-layout books keep whatever page-turn
            // listener the activity already has.
            if (activity.bookModel != null && !activity.bookModel.isFixedLayout()) {
                // Progress is reported with 0f on both sides of the chapter count. For a
                // 12-chapter book this is updateProgress(0f, 12, 0f).
                activity.updateProgress(0f, activity.bookModel.getChapterCount(), 0f);
                activity.pageTurnListener = readerListener;
            }
        }
    }

    /**
     * The pager may call this before the fragment is attached, so getActivity() can be null here.
     * Unlike onViewCreated, it never hides the loading screen. A false hint changes nothing, so
     * the listener stays installed after the page is left.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        ReaderActivity activity = (ReaderActivity) getActivity();
        if (isVisibleToUser && activity != null && activity.bookModel != null) {
            if (!activity.bookModel.isFixedLayout()) {
                activity.updateProgress(0f, activity.bookModel.getChapterCount(), 0f);
                activity.pageTurnListener = readerListener;
            }
        }
    }
}
