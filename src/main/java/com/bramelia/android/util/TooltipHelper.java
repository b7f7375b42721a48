/*
 * Builds a popup around a padded white text view and shows it under an anchor once the anchor's
 * layout has run. showTooltip and showGuide both forward to show and discard the popup it returns.
 * show builds the text, makes a tap on the text dismiss the popup, and posts the placement to the
 * anchor's queue. The popup is returned at once, before it is on screen.
 */
package com.bramelia.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * One-time hints: a small popup with a title and a message, shown below an anchor view. A tap on
 * the hint or anywhere outside it closes it. Callers keep track of whether it was shown already.
 */
public class TooltipHelper {

    public static void showTooltip(Activity activity, Toolbar anchor, String title, String msg) {
        show(activity, anchor, title, msg);
    }

    public static void showGuide(Activity activity, View anchor, String title, String msg) {
        show(activity, anchor, title, msg);
    }

    /**
     * Shows text (in bold when a second line follows) and the optional second line below the
     * anchor, as soon as the anchor is laid out in its window. Returns the popup so the caller
     * can dismiss it.
     */
    public static PopupWindow show(final Activity activity, final View anchor, String text, String second) {
        final TextView content = new TextView(activity);
        int padding = AppUtils.dpToPx(activity, 12);
        content.setPadding(padding, padding, padding, padding);
        content.setTextColor(Color.WHITE);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Caps the width at four fifths of the screen so long messages wrap; on a screen 1080
        // pixels wide that is 864 pixels.
        content.setMaxWidth(activity.getResources().getDisplayMetrics().widthPixels * 4 / 5);
        content.setText(buildText(text, second));

        // The popup is created non-focusable, so the activity's window keeps input focus while the
        // hint is up.
        final PopupWindow popup = new PopupWindow(content,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0xE0333333));
        popup.setOutsideTouchable(true);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        // Posted so the anchor has a window and a position; an anchor added just before this call
        // is laid out first.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // If the anchor has left its window or the activity is closing, nothing is shown,
                // and the popup already returned simply stays hidden.
                if (anchor.getWindowToken() == null || activity.isFinishing()) {
                    return;
                }
                // Measures the text at its wanted size, bounded by the max width, so its width is
                // known before the offset is computed.
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Centres the hint under the anchor. Example: an anchor of 300 px and text of 200
                // px give an offset of 50. Text wider than the anchor gives a negative offset, and
                // the hint then extends past both sides.
                int xOffset = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
                popup.showAsDropDown(anchor, xOffset, 0);
            }
        });
        return popup;
    }

    private static CharSequence buildText(String text, String second) {
        if (second == null) {
            return text;
        }
        SpannableString result = new SpannableString(text + "\n" + second);
        // Only the first line is bold, because the span stops where the newline begins.
        result.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}
