/*
 * Supplies one view per PDF page to the MuPDF page list, taking the page count from PdfBook. Each
 * view is a PDFFrameLayout stamped with its position. It shows a loading label and asks the book
 * to load the page asynchronously. The callback adds a MuPDFPageView only if the frame still
 * belongs to that position. Page sizes are cached per position, so a page seen before is laid out
 * at once, while a new one is drawn blank until its size comes back from a background task. A
 * bookmark icon on each frame toggles the book's bookmark for that page.
 */
package com.bramelia.android.reader.adapters;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFPageView;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.util.SlideAnimations;
import com.bramelia.android.reader.Models.PdfBook;
import com.bramelia.android.reader.Views.PDFFrameLayout;

public class PdfPageAdapter extends MuPDFPageAdapter {

    private PdfBook book;
    /**
     * Cache of page sizes keyed by adapter position. Entries are added once a size has been
     * measured and are never removed.
     */
    private final SparseArray<PointF> pageSizes = new SparseArray<>();
    private Context context;

    public PdfPageAdapter(Context context, PdfBook book) {
        super(context, null);
        this.context = context;
        this.book = book;
    }

    @Override
    public int getCount() {
        return book.getPageCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final PDFFrameLayout frame;
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            frame =  (PDFFrameLayout) inflater.inflate(LayoutIds.reader_pdf_fragment, null);
        } else {
            frame = (PDFFrameLayout) convertView;
        }
        // Stamping the position first lets the load callbacks detect that a recycled frame now
        // shows another page.
        frame.setPos(position);
        final View loadingView = frame.findViewById(IdResources.reader_pdf_fragment_textview_loading);
        loadingView.setVisibility(View.VISIBLE);
        final LinearLayout pdfLayout = frame.findViewById(IdResources.reader_pdf_fragment_pdflayout);
        // Clears the page view left from the frame's previous use before the new load starts.
        pdfLayout.removeAllViews();
        bindBookmark(position, frame.findViewById(IdResources.reader_pdf_fragment_imageView_bookmark), frame.findViewById(IdResources.reader_pdf_fragment_layout_bookmark));
        book.loadPage(position, new PdfBook.DocumentCallback() {
            @Override
            public void onDocumentReady(final MuPDFCore documentModel, final int page) {
                // the frame may have been recycled for another page meanwhile
                if(frame.getPos() != position) {
                    return;
                }
                // The page view is sized to the parent's dimensions at the moment the page becomes
                // ready.
                final MuPDFPageView pdfPage = new MuPDFPageView(context, documentModel, new Point(parent.getWidth(), parent.getHeight()));

                pdfLayout.addView(pdfPage);
                loadingView.setVisibility(View.GONE);
                PointF originalSize = pageSizes.get(position);
                if(originalSize != null) {
                    pdfPage.setPage(page, originalSize);
                } else {
                    pdfPage.blank(page);
                    new AsyncTask<Void, Void, PointF>() {
                        @Override
                        protected PointF doInBackground(Void... params) {
                            return documentModel.getPageSize(page);
                        }

                        @Override
                        protected void onPostExecute(PointF size) {
                            super.onPostExecute(size);
                            pageSizes.put(position, size);
                            // The view may have been given another page while the size was
                            // measured. In that case the size is only cached.
                            if(pdfPage.getPage() == page) {
                                pdfPage.setPage(page, size);
                            }
                        }
                    }.execute(new Void[]{null});
                }
            }
            @Override
            public void onError(String error) {
                if(frame.getPos() != position) return;
                loadingView.setVisibility(View.GONE);
            }
        });
        return frame;
    }

    private void bindBookmark(final int position, final ImageView bookmarkIcon, View v) {
        bookmarkIcon.setVisibility(book.hasBookmark(position) ? View.VISIBLE : View.INVISIBLE);
        // The listener is set again on every bind, replacing the one from the frame's previous
        // page.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the book's current state, not on the icon: it animates in then adds,
                // or removes then animates out.
                if(!book.hasBookmark(position)) {
                    SlideAnimations.slideDownIn(context, bookmarkIcon, 150);
                    book.addBookmark(position);
                } else {
                    book.removeBookmark(position);
                    SlideAnimations.slideUpOut(context, bookmarkIcon, 150);
                }
            }
        });
    }
}
