/*
 * A bare WebView subclass with the two usual constructors, so the pop-up page screen can create it
 * in code or from a layout file.
 */
package com.bramelia.android.reader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the pop-up page screen (ReaderPopupWebActivity), which sets it up itself.
 */
public class PoppupWebView extends WebView {

    public PoppupWebView(Context context) {
        super(context);
    }

    public PoppupWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
