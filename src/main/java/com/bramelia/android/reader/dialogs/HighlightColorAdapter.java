/*
 * Adapter for the highlight color popup: it supplies a single row holding a remove button and four
 * color buttons, and applyColor carries out a color choice. applyColor writes the chosen color
 * resource id into the note's highlight, recolors the last selected highlight in the page through
 * JavaScript, tints the note view and closes the popup. The button listeners reach the note
 * fragment and popup through this adapter's fields. The stored highlight list is written later, in
 * NoteFragment.onDestroy.
 */
package com.bramelia.android.reader.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;

class HighlightColorAdapter extends BaseAdapter {

    final HighlightMenuClickListener listener;
    final ListPopupWindow popup;

    /**
     * In two-page mode the same recolor call is sent into the window of both frame1 and frame2;
     * otherwise it goes to the single page's script.
     */
    final void applyColor(int colorId) {

        listener.fragment.highlight.color = colorId;

        // the color resource string is "#AARRGGBB"; substring(3) keeps only RRGGBB
        if (listener.fragment.activity.isTwoPageMode()) {
            listener.fragment.webView.runJavascript("document.getElementById('frame1').contentWindow.changeColorLastSelectedHighlight('#" + listener.fragment.getString(listener.fragment.highlight.color).substring(3) + "');");
            listener.fragment.webView.runJavascript("document.getElementById('frame2').contentWindow.changeColorLastSelectedHighlight('#" + listener.fragment.getString(listener.fragment.highlight.color).substring(3) + "');");
        } else {
            listener.fragment.webView.runJavascript("changeColorLastSelectedHighlight('#" + listener.fragment.getString(listener.fragment.highlight.color).substring(3) + "');");
        }

        // listener.anchorView is the note's root view, so the note takes the new color at once.
        listener.anchorView.setBackgroundColor(ContextCompat.getColor(listener.fragment.activity, listener.fragment.highlight.color));
        popup.dismiss();
    }

    HighlightColorAdapter(HighlightMenuClickListener listener, ListPopupWindow popup) {

        this.listener = listener;
        this.popup = popup;
    }

    @Override
    public int getCount() {
        // One row holds all five buttons; getItem and getItemId return fixed placeholders.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Inflates fresh on each call and ignores convertView; each button's listener gets this
        // adapter to reach the fragment and popup.
        View view = LayoutInflater.from(listener.fragment.activity).inflate(LayoutIds.reader_highlight_menu, viewGroup, false);
        view.findViewById(IdResources.reader_highlight_menu_remove).setOnClickListener(new RemoveHighlightListener(this));
        view.findViewById(IdResources.reader_highlight_menu_orange).setOnClickListener(new OrangeHighlightListener(this));
        view.findViewById(IdResources.reader_highlight_menu_blue).setOnClickListener(new BlueHighlightListener(this));
        view.findViewById(IdResources.reader_highlight_menu_green).setOnClickListener(new GreenHighlightListener(this));
        view.findViewById(IdResources.reader_highlight_menu_purple).setOnClickListener(new PurpleHighlightListener(this));
        return view;

    }
}
