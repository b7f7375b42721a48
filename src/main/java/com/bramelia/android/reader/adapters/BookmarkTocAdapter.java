/*
 * Feeds a flat list of bookmarks to an expandable list, where each bookmark is one group row with
 * no children, drawn from the table-of-contents item layout. getGroupView recycles rows by keeping
 * a BookmarkViewHolder in each view's tag. The holder's bind fills the title and page number from
 * the bookmark and the activity's bookModel. Page numbers come straight from the bookmark position
 * for fixed-layout books and are computed from chapter page counts otherwise.
 */
package com.bramelia.android.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Bookmark;

import java.util.ArrayList;

public class BookmarkTocAdapter extends BaseExpandableListAdapter {

    private ReaderActivity activity;
    private ArrayList<Bookmark> bookmarks;

    public BookmarkTocAdapter(ReaderActivity activity, ArrayList<Bookmark> bookmarks) {
        this.activity = activity;
        this.bookmarks = bookmarks;
    }

    @Override
    public int getGroupCount() {
        return bookmarks.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports zero children, so groups never expand and getChild and getChildView
        // have no rows to serve.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return bookmarks.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, in line with hasStableIds returning false, so they shift
        // whenever the list changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        final BookmarkViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(LayoutIds.reader_fragment_toc_fragment_item, parent, false);
            holder = new BookmarkViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view must have been inflated by this method, because its tag is cast to
            // the holder created above.
            holder = (BookmarkViewHolder) view.getTag();
        }
        Bookmark b = (Bookmark) getGroup(groupPosition);
        holder.bind(b);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class BookmarkViewHolder {
        private ImageView indicatorView;
        private TextView titleView;
        private TextView pageView;
        public BookmarkViewHolder(View itemView) {
            titleView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_textView_title);
            pageView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_textView_page);
            indicatorView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_imageView_indicator);
        }

        public void bind(Bookmark bookmark) {
            titleView.setText(bookmark.label);
            // For fixed layout, pos is shown 1-based. The expression adds numerically before
            // joining the empty string, so pos 4 shows 5.
            if(activity.bookModel.isFixedLayout()) {
                pageView.setText(bookmark.pos + 1 + "");
            } else {
                try {
                    // For reflowable books the page is the chapter's 1-based start page plus the
                    // floored share of its pages already read. For example, findPageIndex 9, 8
                    // pages and percent 0.5 give 10 + 4 = 14. Any exception leaves the page text
                    // blank.
                    int startPage = activity.bookModel.findPageIndex(bookmark.pos) + 1;
                    int totalPages = activity.bookModel.getChapterPageCount(bookmark.pos);
                    int pageNumber =  startPage + (int) Math.floor(bookmark.percent * totalPages);
                    pageView.setText(pageNumber + "");
                } catch (Exception e) { pageView.setText(""); e.printStackTrace();}
            }
            // INVISIBLE rather than GONE, so the indicator keeps its space in the row.
            indicatorView.setVisibility(View.INVISIBLE);
        }
    }
}
