package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;

/**
 * Stand-in for MuPDF's document core (native code in the real library). It opens the file with
 * PDFBox, which counts the pages and reads their sizes; it renders nothing: a thumbnail is a blank
 * white page.
 */
public class MuPDFCore {

    private final PointF[] pageSizes;

    public MuPDFCore(Context context, String filename) throws Exception {
        try (PDDocument document = PDDocument.load(new File(filename))) {
            pageSizes = new PointF[document.getNumberOfPages()];
            for (int i = 0; i < pageSizes.length; i++) {
                PDRectangle box = document.getPage(i).getMediaBox();
                pageSizes[i] = new PointF(box.getWidth(), box.getHeight());
            }
        }
    }

    public int countPages() {
        return pageSizes.length;
    }

    public PointF getPageSize(int page) {
        return pageSizes[page];
    }

    public Bitmap thumbOfFirstPage(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
