/*
 * Handles the remove button in the highlight popup: flags the note as removed, closes the popup
 * and the note, then removes the last selected highlight in the page.
 */
package com.bramelia.android.reader.dialogs;

import android.view.View;

class RemoveHighlightListener implements View.OnClickListener {

    final HighlightColorAdapter adapter;

    RemoveHighlightListener(HighlightColorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // Set before anything else so that NoteFragment's onDestroy returns before writing the text and
        // color back.
        adapter.listener.fragment.highlightRemoved = true;
        adapter.popup.dismiss();
        adapter.listener.fragment.dismiss();

        // In two-page mode the removal call is sent into both frame1 and frame2; otherwise it goes
        // to the single page's script.
        if (adapter.listener.fragment.activity.isTwoPageMode()) {
            adapter.listener.fragment.webView.runJavascript("document.getElementById('frame1').contentWindow.removeLastSelectedHighlight();");
            adapter.listener.fragment.webView.runJavascript("document.getElementById('frame2').contentWindow.removeLastSelectedHighlight();");
        } else
            adapter.listener.fragment.webView.runJavascript("removeLastSelectedHighlight();");
    }
}
