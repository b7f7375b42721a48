package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;

/**
 * Stand-in for the PDF view widget of android-pdf-viewer (a renderer on native code). load()
 * opens the file with PDFBox to count its pages, then, on the main thread as the widget does,
 * reports load, first render and the shown page to the listeners; jumpTo moves the shown page.
 * It draws nothing. The display switches of the Configurator have no effect here.
 */
public class PDFView extends RelativeLayout {

    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void jumpTo(int page) {
        if (pageCount == 0) return;
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(currentPage, pageCount);
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChange) {
            this.onPageChange = onPageChange;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        public Configurator onRender(OnRenderListener onRender) {
            this.onRender = onRender;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public void load() {
            final int count;
            // The file is read on the calling thread here, whereas the library opens it in a
            // background task.
            try (PDDocument document = PDDocument.load(file)) {
                count = document.getNumberOfPages();
            } catch (Exception e) {
                // A failure only reaches the log here, whereas the library hands it to an onError
                // listener.
                Log.e("PDFView", "load did not complete", e);
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pageCount = count;
                    onPageChangeListener = onPageChange;
                    if (onLoad != null) onLoad.loadComplete(count);
                    if (onRender != null) onRender.onInitiallyRendered(count);
                    jumpTo(defaultPage);
                }
            });
        }
    }
}
