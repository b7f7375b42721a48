package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for android-pdf-viewer's first-render listener (see PDFView).
 */
public interface OnRenderListener {
    void onInitiallyRendered(int nbPages);
}
