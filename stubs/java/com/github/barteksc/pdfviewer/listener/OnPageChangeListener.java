package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for android-pdf-viewer's page change listener (see PDFView).
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
