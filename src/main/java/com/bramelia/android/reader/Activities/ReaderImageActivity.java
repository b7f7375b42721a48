/*
 * Shows one image full screen, zoomable up to four times, and closes on a tap. The image path
 * comes from the "TAG_LINK" extra, a file URL that is stripped of its scheme and URL-decoded. The
 * image is first looked up by file name in the app's private files and then at the full path.
 */
package com.bramelia.android.reader.Activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.common.Views.ZoomableFrameLayout;
import com.bramelia.android.util.FullScreenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReaderImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setup content view
        setContentView(LayoutIds.reader_viewimage);

        String linkString = null;
        // Missing extras make getString throw, which is caught here, leaving linkString null so
        // the activity finishes below.
        try {
            Bundle extras = getIntent().getExtras();
            linkString = extras.getString("TAG_LINK", null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ZoomableFrameLayout zoomView = findViewById(IdResources.reader_viewimage_layout_zoomView);
        zoomView.setMaxZoom(4f);

        //set size of layout to screen size
        ViewGroup.LayoutParams params = zoomView.getLayoutParams();
        // The zoom layout is sized to the full display in pixels rather than left to the layout
        // file.
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = getResources().getDisplayMetrics().heightPixels;

        zoomView.setLayoutParams(params);
        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Suppresses the click sound of the tap that closes the screen.
        zoomView.setSoundEffectsEnabled(false);

        // Without a link there is nothing to show, so the activity closes right after the view is
        // set up.
        if (linkString == null) {
            finish();
            return;
        }
        FullScreenHelper controlsHelper = new FullScreenHelper(this, getWindow().getDecorView(), 6);

        controlsHelper.applyLayoutFlags();
        controlsHelper.enterFullScreen();

        ImageView imageView = findViewById(IdResources.reader_viewimage_imageView);
        InputStream in = null;
        String pictureFileName = linkString.replace("file://", "");
        try {
            pictureFileName = URLDecoder.decode(pictureFileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        File pictureFile = new File(pictureFileName);
        String fileName = pictureFile.getName();
        // openFileInput takes only a bare name in the app's files directory, so just the last path
        // segment is used here, with the full path as the fallback.
        try {
            in = openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                in = new FileInputStream(pictureFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        // If neither location opens, the image view stays empty but the activity stays open.
        if (in == null)
            return;
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        imageView.setImageBitmap(bitmap);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
