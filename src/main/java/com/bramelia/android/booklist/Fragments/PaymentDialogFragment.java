/*
 * Shows a window that a store page opened, such as a payment page, in a dialog with its own
 * WebView. The store fragment creates it with the Message from onCreateWindow. onViewCreated
 * configures the WebView and hands it to the opener through that message. The dialog closes when
 * the page closes its window, or at once if it was recreated without the message, and on destroy
 * the page is asked to close itself.
 */
package com.bramelia.android.booklist.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;

public class PaymentDialogFragment extends DialogFragment {
    private Message message;
    private WebView webView;

    public PaymentDialogFragment() {
    }

    public PaymentDialogFragment(Message message) {
        this.message = message;
    }

    public static PaymentDialogFragment newInstance(Message message) {
        return new PaymentDialogFragment(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.booklist_fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = getView().findViewById(IdResources.booklist_fragment_payment_webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Fits the page to the dialog's width and allows pinch zoom without showing on-screen zoom
        // buttons.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        // A plain client keeps links inside this WebView rather than handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                dismiss();
            }
        });

        // Made again by the system (after a rotation or a restart): the page that asked is gone
        if (message == null) {
            dismiss();
            return;
        }

        // Hand the new window to the page that asked for it
        ((WebView.WebViewTransport) message.obj).setWebView(webView);
        message.sendToTarget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs window.close() in the page so it can finish; evaluateJavascript exists from KitKat
        // on, and older releases use a javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("window.close();", null);
        } else {
            webView.loadUrl("javascript: window.close();");
        }
    }
}
