/*
 * Lists highlights as group rows of an expandable list. Each row shows the selected text, an
 * optional note, a page number and a background in the highlight's color. Rows are recycled
 * through a HighlightViewHolder kept in each view's tag, and bind reads the highlight and the
 * activity's bookModel. No group has children. The page number is the position itself for
 * fixed-layout books and a computed page within the chapter otherwise.
 */
package com.bramelia.android.reader.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Highlight;

import java.util.ArrayList;

public class HighlightTocAdapter extends BaseExpandableListAdapter {

    private ReaderActivity activity;
    private ArrayList<Highlight> highlights;

    public HighlightTocAdapter(ReaderActivity activity, ArrayList<Highlight> highlights) {
        this.activity = activity;
        this.highlights = highlights;
    }

    @Override
    public int getGroupCount() {
        return highlights.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero children per group, so highlights never expand and the child methods below are not
        // asked for rows.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return highlights.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        final HighlightViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(LayoutIds.reader_fragment_toc_fragment_highlightitem, parent, false);
            holder = new HighlightViewHolder(view);
            view.setTag(holder);
        } else {
            // The tag cast assumes the recycled view was inflated here with a holder attached.
            holder = (HighlightViewHolder) view.getTag();
        }
        Highlight h = (Highlight) getGroup(groupPosition);
        holder.bind(h);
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

    public class HighlightViewHolder {

        private View rootView;
        private TextView labelView;
        private TextView pageView;
        private TextView noteView;

        public HighlightViewHolder(View itemView) {
            rootView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_highlightitem_root);
            labelView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_highlightitem_label);
            pageView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_highlightitem_page);
            noteView = itemView.findViewById(IdResources.reader_fragment_toc_fragment_highlightitem_note);
        }

        public void bind(final Highlight h) {
            labelView.setText(h.selectedText);
            // The note row is hidden with GONE for null or empty text, so it takes no height.
            // setText still runs, so a recycled row never keeps an older note.
            if (TextUtils.isEmpty(h.text)) {
                noteView.setVisibility(View.GONE);
            } else {
                noteView.setVisibility(View.VISIBLE);
            }
            noteView.setText(h.text);
            if(activity.bookModel.isFixedLayout()) {
                pageView.setText(h.pos + 1 + "");
            } else {
                try {
                    // The page is the chapter's 1-based start page plus floor(percent × chapter
                    // pages). For example, start index 2, 20 pages and percent 0.33 give 3 + 6 =
                    // 9. Any exception blanks the page text.
                    int startPage = activity.bookModel.findPageIndex(h.pos) + 1;
                    int totalPages = activity.bookModel.getChapterPageCount(h.pos);
                    int pageNumber =  startPage + (int) Math.floor(h.percent * totalPages);
                    pageView.setText(pageNumber + "");
                } catch (Exception e) { pageView.setText(""); e.printStackTrace();}
            }
            // h.color goes through ContextCompat.getColor, so it must hold a color resource id,
            // not a packed ARGB value. The whole row is tinted with it.
            rootView.setBackgroundColor(ContextCompat.getColor(activity, h.color));
        }
    }
}
