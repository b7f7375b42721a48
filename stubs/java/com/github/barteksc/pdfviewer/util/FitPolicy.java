package com.github.barteksc.pdfviewer.util;

/**
 * Stand-in for android-pdf-viewer's page fit policy (see PDFView).
 */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
