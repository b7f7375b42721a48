/*
 * Opens the highlight color popup when the note's more button is clicked, building a new
 * ListPopupWindow with its own HighlightColorAdapter on each click.
 */
package com.bramelia.android.reader.dialogs;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.ListPopupWindow;

import com.bramelia.android.DimenRes;

class HighlightMenuClickListener implements View.OnClickListener {

    final NoteFragment fragment;
    /**
     * The note's root view, which applyColor tints; the popup itself anchors on the clicked
     * button.
     */
    final View anchorView;

    HighlightMenuClickListener(NoteFragment fragment, View anchorView) {

        this.fragment = fragment;
        this.anchorView = anchorView;
    }

    @Override
    public void onClick(View v) {
        ListPopupWindow popup = new ListPopupWindow(fragment.activity);
        popup.setDropDownGravity(Gravity.END);

        // Moves the popup up so it starts 10 px below the button's top: a 48 px button gives an
        // offset of -38; it is also shifted 10 px left.
        popup.setVerticalOffset(-v.getMeasuredHeight() + 10);
        popup.setHorizontalOffset(-10);
        popup.setAnchorView(v);

        popup.setWidth(fragment.getResources().getDimensionPixelSize(DimenRes.reader_highlight_popup_width));
        popup.setContentWidth(fragment.getResources().getDimensionPixelSize(DimenRes.reader_highlight_popup_width));
        HighlightColorAdapter adapter = new HighlightColorAdapter(this, popup);
        popup.setAdapter(adapter);
        popup.show();
    }

}
