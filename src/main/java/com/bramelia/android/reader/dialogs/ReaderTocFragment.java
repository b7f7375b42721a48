/*
 * A dialog placed at an anchor view, holding a tabbed pager with three tabs: chapters, bookmarks
 * and notes for a ReaderActivity. Each tab is a ReaderTocListFragment that learns its index from
 * its arguments and fills an expandable list. Chapter entries open the chapter. Bookmarks and
 * highlights, loaded for the current user, jump to their display page at a stored percent offset.
 * Any selection dismisses the enclosing dialog. Sizing, placement and the undimmed window follow
 * the same steps as the PDF contents dialog.
 */
package com.bramelia.android.reader.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Models.TocEntry;
import com.bramelia.android.reader.adapters.BookmarkTocAdapter;
import com.bramelia.android.reader.adapters.HighlightTocAdapter;
import com.bramelia.android.reader.adapters.TocAdapter;
import com.google.android.material.tabs.TabLayout;

public class ReaderTocFragment extends DialogFragment
{
    private ReaderActivity activity;
    /**
     * Held only in this field, so a fragment re-created by the system has no anchor and closes
     * itself.
     */
    private View anchorView;

    public ReaderTocFragment(View anchorView)
    {
        this.anchorView = anchorView;
    }

    /**
     * For the system, which re-creates a showing dialog through this constructor. The anchor is
     * not kept, so such a dialog closes at once.
     */
    public ReaderTocFragment()
    {
    }

    public static ReaderTocFragment newInstance(View anchorView)
    {
        return new ReaderTocFragment(anchorView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (ReaderActivity) getActivity();
        // Without an anchor the dialog is closed before any view is built.
        if (anchorView == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(LayoutIds.reader_fragment_toc, container);

        // Must run before the dialog receives this view as its content, which happens after
        // onCreateView returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ViewPager vpPager = view.findViewById(IdResources.reader_fragment_toc_viewpager);
        // Uses child fragments so each tab's getParentFragment() is this dialog, which the tabs
        // cast and dismiss.
        PagerAdapter adapterViewPager = new ReaderTocPagerAdapter(getChildFragmentManager());
        vpPager.setAdapter(adapterViewPager);

        TabLayout tabLayout = view.findViewById(IdResources.reader_fragment_toc_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(vpPager);

        AppUtils.positionDialogAtView(this.getDialog(), this.anchorView);

        View contentView = view.findViewById(IdResources.reader_fragment_toc_layout);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();

        // With a 1200x800 window and a 24px gap this gives 600 by 752 when not portrait-only. In
        // portrait-only mode it gives window width minus 12 by window height minus 24.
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
     * The index is read back by ReaderTocListFragment under the same key and chooses chapters,
     * bookmarks or notes.
     */
    public ReaderTocListFragment createTabFragment(int number)
    {
        ReaderTocListFragment fragment = new ReaderTocListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("FRAGMENT_TAG_NUMBER", number);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause()
    {
        // Asks the activity to come to the front again in lockdown before handing the call to the
        // superclass.
        this.activity.bringToFrontInLockdown();
        // The activity is asked to come forward before the superclass pause runs.
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // A dim amount of zero keeps the reading screen behind the dialog at full brightness.
        wlp.dimAmount = 0f;
        window.setAttributes(wlp);
    }

    /**
     * One pager page. Its list content is chosen by tabIndex, and it requires a ReaderActivity
     * whose bookModel and currentUser are set.
     */
    public static class ReaderTocListFragment extends Fragment
    {
        private ReaderActivity activity;
        private View rootView;
        private int tabIndex;
        private ExpandableListView listView;
        private TextView emptyText;
        private ImageView emptyImage;

        private void showBookmarks()
        {
            emptyText.setText(StringIds.reader_toc_empty_bookmark);
            emptyImage.setImageResource(DrawableRes.reader_bookmark_empty);

            // Bookmarks are loaded from the book model for the current user each time this tab's
            // view is created.
            listView.setAdapter(new BookmarkTocAdapter(activity, activity.bookModel.loadBookmarks(getActivity(), activity.currentUser.username)));
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
                {
                    Bookmark bookmark = (Bookmark) parent.getAdapter().getItem(groupPosition);
                    // The stored position is converted to a display page first, then passed with
                    // the stored percent as the offset within that page.
                    activity.goToPageWithOffset(activity.toDisplayPage(bookmark.pos), bookmark.percent);
                    ((DialogFragment) getParentFragment()).dismiss();
                    return false;
                }
            });
        }

        private void showNotes()
        {
            emptyText.setText(StringIds.reader_toc_empty_note);
            emptyImage.setImageResource(DrawableRes.reader_highlight_empty);

            // Highlights are loaded for the current user and listed as the notes tab.
            listView.setAdapter(new HighlightTocAdapter(activity, activity.bookModel.loadHighlights(getActivity(), activity.currentUser.username)));
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
                {
                    Highlight note = (Highlight) parent.getAdapter().getItem(groupPosition);
                    // Uses the same conversion as bookmarks: stored position to display page, plus
                    // percent offset.
                    activity.goToPageWithOffset(activity.toDisplayPage(note.pos), note.percent);
                    ((DialogFragment) getParentFragment()).dismiss();
                    return false;
                }
            });
        }

        /**
         * Only the empty text is set here, so the empty image keeps the layout's default. Both
         * group and child entries open a chapter.
         */
        private void showToc()
        {
            emptyText.setText(StringIds.reader_toc_empty_toc);
            listView.setAdapter(new TocAdapter(activity, activity.bookModel.getToc()));
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                {
                    TocEntry entry = (TocEntry) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                    activity.openChapter(entry);
                    ((DialogFragment) getParentFragment()).dismiss();
                    // Returning true consumes the child click once the chapter has been opened.
                    return true;
                }
            });
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
                {
                    TocEntry entry = (TocEntry) parent.getAdapter().getItem(groupPosition);
                    activity.openChapter(entry);
                    ((DialogFragment) getParentFragment()).dismiss();
                    // Returning false leaves the click unconsumed, so the list still runs its
                    // default expand or collapse for the group.
                    return false;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            activity = (ReaderActivity) getActivity();
            rootView = inflater.inflate(LayoutIds.reader_fragment_toc_fragment, container, false);
            tabIndex = getArguments().getInt("FRAGMENT_TAG_NUMBER");
            listView = rootView.findViewById(IdResources.reader_fragment_toc_fragment_listview);
            listView.setEmptyView(rootView.findViewById(IdResources.reader_fragment_toc_fragment_emptyview));
            emptyText = rootView.findViewById(IdResources.reader_fragment_toc_fragment_emptyview_textview);
            emptyImage = rootView.findViewById(IdResources.reader_fragment_toc_fragment_emptyview_imageview);
            // Indexes 0 to 2 match the three titles and the count of three in the pager adapter.
            // Other indexes leave the list empty.
            switch (tabIndex) {
            case 0:
                showToc();
                break;
            case 1:
                showBookmarks();
                break;
            case 2:
                showNotes();
                break;
            default:
                break;
            }
            return rootView;
        }
    }

    /**
     * Non-static so it can reach the outer activity for titles and createTabFragment for pages.
     */
    public class ReaderTocPagerAdapter extends FragmentPagerAdapter
    {
        public ReaderTocPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position) {
            case 0:
                return activity.getString(StringIds.reader_toc_chapters);
            case 1:
                return activity.getString(StringIds.reader_toc_bookmarks);
            case 2:
                return activity.getString(StringIds.reader_toc_notes);
            default:
                break;
            }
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
            // Three pages, one for each case in ReaderTocListFragment's switch.
            return 3;
        }

        // Pages are always rebuilt when the data set changes
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }
}
