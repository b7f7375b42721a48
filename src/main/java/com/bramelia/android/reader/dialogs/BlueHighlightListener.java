/*
 * Click handler for the blue swatch in the highlight color popup; hands the blue color id to the
 * shared adapter's applyColor.
 */
package com.bramelia.android.reader.dialogs;

import android.view.View;

import com.bramelia.android.ColorIds;

class BlueHighlightListener implements View.OnClickListener {

    final HighlightColorAdapter adapter;

    BlueHighlightListener(HighlightColorAdapter adapter) {

        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        adapter.applyColor(ColorIds.reader_highlight_blue);
    }

}
