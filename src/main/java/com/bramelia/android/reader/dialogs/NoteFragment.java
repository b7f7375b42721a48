/*
 * Bottom dialog that shows a highlight's selected text, lets the user edit its note and opens the
 * color popup. Edits change the Highlight object in memory: the text watcher writes highlight.text
 * and the popup writes highlight.color. On destroy it clears the page's lastSelectedHighlights,
 * and unless highlightRemoved is set, copies text and color into the stored highlight list and
 * saves it.
 */
package com.bramelia.android.reader.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;

import java.util.ArrayList;

public class NoteFragment extends androidx.fragment.app.DialogFragment {

    ReaderActivity activity;
    /**
     * Package-private so the color popup and its listeners can read and change it directly.
     */
    Highlight highlight;
    ReaderWebView webView;
    boolean highlightRemoved;

    public NoteFragment(Highlight highlight, ReaderWebView webView) {
        this.highlight = highlight;
        this.webView = webView;
    }

    /**
     * For the system, which re-creates a showing note through this constructor. The highlight
     * and its page are not kept, so such a note closes at once.
     */
    public NoteFragment() {
    }

    public static NoteFragment newInstance(Highlight highlight, ReaderWebView webView) {
        return new NoteFragment(highlight, webView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (ReaderActivity) getActivity();
        // A null highlight, as after the no-argument constructor, dismisses the dialog and builds
        // no view.
        if (highlight == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(LayoutIds.reader_fragment_note, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // highlight.color is a color resource id, resolved here to tint the whole note.
        view.setBackgroundColor(ContextCompat.getColor(activity, highlight.color));

        ((TextView) view.findViewById(IdResources.reader_fragment_note_textview)).setText(highlight.selectedText);
        EditText editText = view.findViewById(IdResources.reader_fragment_note_edittext);
        editText.setText(highlight.text);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the text on every change, so highlight.text is current whenever the
                // dialog is destroyed.
                highlight.text = s + "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View ibMore = view.findViewById(IdResources.reader_fragment_note_imagebutton);
        // The root view is passed as the anchor so that a color choice can tint it.
        ibMore.setOnClickListener(new HighlightMenuClickListener(this, view));

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Places the dialog at the bottom of the screen.
        windowParams.gravity = Gravity.BOTTOM;
        window.setAttributes(windowParams);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing was shown for a null highlight, so there is nothing to clear or save.
        if (highlight == null)
            return;

        // Clears the page's selection variable in both frames in two-page mode, or in the single
        // page otherwise; this runs even after a removal.
        if (activity.isTwoPageMode()) {
            webView.runJavascript("document.getElementById('frame1').contentWindow.lastSelectedHighlights = null;");
            webView.runJavascript("document.getElementById('frame2').contentWindow.lastSelectedHighlights = null;");
        } else
            webView.runJavascript("lastSelectedHighlights = null;");

        if (highlightRemoved)
            return;

        // Loads the stored list fresh, finds the entry equal to this highlight with indexOf,
        // copies text and color into it and saves the whole list.
        ArrayList<Highlight> highlights = activity.bookModel.loadHighlights(activity, activity.currentUser.username);
        highlights.get(highlights.indexOf(highlight)).text = highlight.text;
        highlights.get(highlights.indexOf(highlight)).color = highlight.color;
        activity.bookModel.saveHighlights(activity, activity.currentUser.username, highlights);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Leaves the reader behind the note undimmed.
        windowParams.dimAmount = 0f;
        window.setAttributes(windowParams);
    }
}
