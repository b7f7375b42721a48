/*
 * Displays a PDF file from a path in a PDFView fitted to the view's width with swiping turned off.
 * It hides the loading bar and text once the first render finishes. The path goes from newInstance
 * through the argument bundle into onCreateView, which builds the viewer and starts loading. Taps
 * on the viewer are forwarded to the host, which must be a ReadingPdfActivity, to toggle its bars.
 */
package com.bramelia.android.reader.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

public class PdfEncryptedFragment extends Fragment
{
    /**
     * Assigned only inside the render callback, so it stays null until the document has rendered
     * once.
     */
    private ProgressBar progressBar;
    /**
     * Kept as a field so the render callback, which runs after onCreateView has returned, can
     * still find the loading views.
     */
    View rootView;
    private PDFView pdfView;

    /**
     * The file path is kept in the arguments under "someMessage" and opened in onCreateView.
     */
    public static PdfEncryptedFragment newInstance(String filePath)
    {
        PdfEncryptedFragment fragment = new PdfEncryptedFragment();
        Bundle args = new Bundle();
        args.putString("someMessage", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(LayoutIds.reader_pdf_activity_encrypt_fragment, container, false);
        pdfView = rootView.findViewById(IdResources.pdfView2);

        // getArguments() is null for an instance not built through newInstance, and this line
        // would then throw.
        final String filePath = getArguments().getString("someMessage");

        File file = new File(filePath);

        pdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("setOnclicklistener", "pdfview Clicked!");
                ((ReadingPdfActivity) getActivity()).toggleEncBars();
            }
        });
        // The configurator collects settings that take effect when load() is called at the end.
        PDFView.Configurator configurator = pdfView.fromFile(file);

        // Hides the loading indicators once the document is ready
        configurator.onRender(new OnRenderListener() {
            @Override
            public void onInitiallyRendered(int i) {

                progressBar = rootView.findViewById(IdResources.reader_pdf_fragment_progressbar);
                TextView textView=rootView.findViewById(IdResources.reader_pdf_textView_loading);

                // Both indicators are hidden together, so the loading text never outlives the
                // progress bar.
                progressBar.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            }
        });

        configurator.pageFitPolicy(FitPolicy.WIDTH);
        configurator.enableSwipe(false);
        // Called last, after the fit policy and swipe setting are in place.
        configurator.load();

        return rootView;
    }
}
