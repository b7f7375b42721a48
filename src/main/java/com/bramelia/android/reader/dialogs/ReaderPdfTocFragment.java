/*
 * A dialog placed at an anchor view, holding a tabbed pager with a single tab that lists the
 * bookmarks of a PDF reader. The pager adapter creates one PdfTocListFragment per tab and passes
 * the tab index in its arguments. Tab 0 fills an expandable list with the activity's bookmarks
 * through BookmarkExpandableAdapter. Tapping a bookmark shows its page and dismisses the enclosing
 * dialog. The dialog is sized from the activity window and drawn without dimming the screen behind
 * it.
 */
package com.bramelia.android.reader.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.BoolIds;
import com.bramelia.android.DimenRes;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.reader.Activities.ReaderPdfActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ReaderPdfTocFragment extends DialogFragment
{
    /**
     * Set in onCreateView; the inner pager adapter reads it for tab titles.
     */
    private ReaderPdfActivity activity;
    /**
     * Held only in this field, so it is lost whenever the system re-creates the fragment.
     */
    private View anchorView;

    public ReaderPdfTocFragment(View anchorView)
    {
        this.anchorView = anchorView;
    }

    /**
     * For the system, which re-creates a showing dialog through this constructor. The anchor is
     * not kept, so such a dialog closes at once.
     */
    public ReaderPdfTocFragment()
    {
    }

    public static ReaderPdfTocFragment newInstance(View anchorView)
    {
        return new ReaderPdfTocFragment(anchorView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (ReaderPdfActivity) getActivity();
        // Without an anchor there is nowhere to place the dialog, so it is closed before any view
        // is built.
        if (anchorView == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(LayoutIds.reader_fragment_toc, container);

        // Window.requestFeature must be called before the window gets its content, and the dialog
        // receives this view only after onCreateView returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ViewPager vpPager = view.findViewById(IdResources.reader_fragment_toc_viewpager);
        // Uses the child fragment manager so each tab page has this dialog as its parent fragment.
        // The tab's click handler depends on this when it dismisses through getParentFragment().
        PagerAdapter adapterViewPager = new PdfTocPagerAdapter(getChildFragmentManager());
        vpPager.setAdapter(adapterViewPager);

        TabLayout tabLayout = view.findViewById(IdResources.reader_fragment_toc_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(vpPager);

        // Placement relative to the anchor is delegated to AppUtils.
        AppUtils.positionDialogAtView(this.getDialog(), this.anchorView);

        View contentView = view.findViewById(IdResources.reader_fragment_toc_layout);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();

        // On screens not locked to portrait, a 1200x800 window with a 24px gap gives a 600px-wide,
        // 752px-tall panel (800 - 24*2). The cast binds to getDimension alone, so in portrait a
        // 1080x1920 window gives 1068px (1080 - 24/2) by 1896px.
        if (!getResources().getBoolean(BoolIds.portrait_only)) {
            params.width = getActivity().getWindow().getDecorView().getWidth() / 2;
            params.height = getActivity().getWindow().getDecorView().getHeight() - (int) getResources().getDimension(DimenRes.reader_dialogfragment_gap) * 2;
        } else {
            params.width = getActivity().getWindow().getDecorView().getWidth() - (int) getResources().getDimension(DimenRes.reader_dialogfragment_gap) / 2;
            params.height = getActivity().getWindow().getDecorView().getHeight() - (int) getResources().getDimension(DimenRes.reader_dialogfragment_gap);
        }

        contentView.setLayoutParams(params);

        return view;
    }

    /**
     * Stores the tab index in the arguments bundle, which survives re-creation. The page reads it
     * back in onCreateView under the same key.
     */
    public PdfTocListFragment createTabFragment(int number)
    {
        PdfTocListFragment fragment = new PdfTocListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("FRAGMENT_TAG_NUMBER", number);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Checked for null before the window's attributes are changed.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            // A dim amount of zero leaves the reading screen behind the dialog at full brightness.
            wlp.dimAmount = 0f;
            window.setAttributes(wlp);
        }
    }

    /**
     * A single pager page whose list content depends on the tab index from its arguments. The
     * activity must be a ReaderPdfActivity.
     */
    public static class PdfTocListFragment extends Fragment
    {
        private ReaderPdfActivity activity;
        private View rootView;
        private int tabIndex;
        private ExpandableListView listView;
        private TextView emptyText;
        private ImageView emptyImage;

        /**
         * The empty text and image are set first, so an empty bookmark list shows the
         * bookmark-specific empty view.
         */
        private void showBookmarks()
        {
            emptyText.setText(StringIds.reader_toc_empty_bookmark);
            emptyImage.setImageResource(DrawableRes.reader_bookmark_empty);

            listView.setAdapter(new BookmarkExpandableAdapter(activity, activity.getBookmarks()));
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
                {
                    // The adapter has no children, so flat list positions equal group positions.
                    // That lets getItem(groupPosition) return the tapped Bookmark.
                    Bookmark bookmark = (Bookmark) parent.getAdapter().getItem(groupPosition);
                    activity.showPage(bookmark.pos);
                    ((DialogFragment) getParentFragment()).dismiss();
                    // Returning false leaves the click unconsumed, so the list still applies its
                    // default group handling.
                    return false;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            activity = (ReaderPdfActivity) getActivity();
            rootView = inflater
                    .inflate(LayoutIds.reader_fragment_toc_fragment, container, false);
            tabIndex = getArguments().getInt("FRAGMENT_TAG_NUMBER");
            listView = rootView.findViewById(IdResources.reader_fragment_toc_fragment_listview);
            listView.setEmptyView(rootView.findViewById(IdResources.reader_fragment_toc_fragment_emptyview));
            emptyText = rootView.findViewById(IdResources.reader_fragment_toc_fragment_emptyview_textview);
            emptyImage = rootView.findViewById(IdResources.reader_fragment_toc_fragment_emptyview_imageview);
            // Only index 0 fills the list. Any other index leaves it without an adapter.
            switch (tabIndex) {
            case 0:
                showBookmarks();
                break;
            default:
                break;
            }
            return rootView;
        }
    }

    /**
     * Non-static so it can reach the outer dialog's activity and createTabFragment.
     */
    public class PdfTocPagerAdapter extends FragmentPagerAdapter
    {
        public PdfTocPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position) {
            case 0:
                return activity.getString(StringIds.reader_toc_bookmarks);
            default:
                break;
            }
            // Positions other than 0 have an empty title.
            return "";
        }

        @Override
        public Fragment getItem(int position)
        {
            return createTabFragment(position);
        }

        @Override
        public int getCount()
        {
            // One page, matching the single case handled by PdfTocListFragment.
            return 1;
        }

        // Pages are always rebuilt when the data set changes
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }

    /**
     * Presents each bookmark as a group with no children. Group ids are positions, not stable ids.
     */
    public static class BookmarkExpandableAdapter extends BaseExpandableListAdapter
    {
        private Context context;
        private ArrayList<Bookmark> bookmarks;

        /**
         * Holds the list passed in, not a copy.
         */
        BookmarkExpandableAdapter(Context context, ArrayList<Bookmark> items)
        {
            this.context = context;
            this.bookmarks = items;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // No group has children, so the list never asks for this, getChildId or getChildView.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public View getChildView(
            int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return bookmarks.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return bookmarks.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        /**
         * Reuses recycled rows through the view holder kept in each row's tag, and inflates only
         * when no row is supplied.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            BookmarkViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(
                    LayoutIds.reader_fragment_toc_fragment_item, parent, false);

                holder = new BookmarkViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) convertView.getTag();
            }
            holder.bind((Bookmark) this.getGroup(groupPosition));
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Caches a row's title, page and indicator views so rebinding avoids repeated lookups.
         */
        class BookmarkViewHolder
        {
            private TextView titleView;
            private TextView pageView;
            private ImageView indicatorView;

            BookmarkViewHolder(View itemView)
            {
                titleView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_textView_title);
                pageView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_textView_page);
                indicatorView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_imageView_indicator);
            }

            public void bind(Bookmark bookmark)
            {
                titleView.setText(bookmark.label);
                // pos is zero-based, so a bookmark at pos 0 shows page "1".
                pageView.setText("" + (bookmark.pos + 1));
                // The indicator keeps its space in the row but is never shown.
                indicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
