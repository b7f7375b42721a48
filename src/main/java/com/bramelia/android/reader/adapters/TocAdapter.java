/*
 * Shows a two-level table of contents in an expandable list. Top-level TocEntry items are groups,
 * and each entry's children list supplies its child rows. Groups and children share one item
 * layout and one holder type, kept in each view's tag. bind indents children, sets the title and
 * derives a 1-based page label from the chapter that the entry's file points to. The page label is
 * hidden entirely for one specific application package.
 */
package com.bramelia.android.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelia.android.DimenRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.TocEntry;

import java.util.ArrayList;

public class TocAdapter extends BaseExpandableListAdapter {

    private ReaderActivity activity;
    private ArrayList<TocEntry> tocItems;

    public TocAdapter(ReaderActivity activity, ArrayList<TocEntry> tocItems) {
        this.activity = activity;
        this.tocItems = tocItems;
    }

    @Override
    public int getGroupCount() {
        return tocItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each entry's children list must be non-null. An empty list means the group has nothing
        // to expand.
        return tocItems.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return tocItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return tocItems.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Position-based ids, consistent with hasStableIds being false.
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
        final TocViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(LayoutIds.reader_fragment_toc_fragment_item, parent, false);
            holder = new TocViewHolder(view);
            view.setTag(holder);
        } else {
            // This cast works because group and child rows are both inflated with a TocViewHolder
            // tag.
            holder = (TocViewHolder) view.getTag();
        }
        TocEntry te = (TocEntry) getGroup(groupPosition);
        // Groups are bound with the real expanded flag and no indent.
        holder.bind(te, isExpanded, false);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        final TocViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(LayoutIds.reader_fragment_toc_fragment_item, parent, false);
            holder = new TocViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (TocViewHolder) view.getTag();
        }
        TocEntry te = (TocEntry) getChild(groupPosition, childPosition);
        // Children always pass isExpanded false and get the child indent.
        holder.bind(te, false, true);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class TocViewHolder {
        private ImageView indicatorView;
        private TextView titleView;
        private TextView pageView;
        public TocViewHolder(View itemView) {
            titleView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_textView_title);
            pageView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_textView_page);
            indicatorView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_item_imageView_indicator);
        }
        public void bind(TocEntry te, boolean isExpanded, boolean isChild) {
            // Only the left padding changes, to the child-padding dimension, and the other three
            // sides keep their current values. Group rows skip this line.
            if(isChild) titleView.setPadding((int) activity.getResources().getDimension(DimenRes.reader_dialogfragment_child_padding), titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            titleView.setText(te.title);
            try {
                // Fixed-layout books that are not single-page (one page per spine item) would show
                // the chapter's start page, 1-based; every fixed-layout book is single-page here.
                if(activity.bookModel.isFixedLayout() && !activity.bookModel.isFixedLayout()) {
                    int pageIndex = activity.bookModel.findChapter(te.file.getName());
                    int startPage = 0;
                    try{
                        startPage = activity.bookModel.findPageIndex(pageIndex);
                    } catch (Exception e) { e.printStackTrace();}
                    pageView.setText((startPage + 1) + "");
                } else {
                    // The page label is the chapter index of the entry's file name plus one, so a
                    // file at chapter index 4 shows 5.
                    int pageIndex = activity.bookModel.findChapter(te.file.getName()) + 1;
                    pageView.setText(pageIndex + "");

                }
            } catch (Exception e) {
                // Any failure, such as an entry without a file, leaves the label blank.
                pageView.setText("");
                e.printStackTrace();
            }
            // The indicator stays invisible but keeps its space, whether the group is expanded or
            // not.
            indicatorView.setVisibility(View.INVISIBLE);
            // For this package the page column is removed with GONE, after its text has already
            // been set.
            if(activity.getPackageName().equals("com.bramelia.dpb")) pageView.setVisibility(View.GONE);
        }
    }
}
