package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

/**
 * Stand-in for the camera QR scanner view of the dm7 barcode scanner library: a plain black view
 * with no camera. A test or the start hands a scanned text in through {@link #scan(String)}; it
 * reaches the result handler as a QR code while the camera is started, and a result stops the
 * camera until it is started again.
 */
public class ZXingScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** Hands in a scanned QR code; returns false when the camera is off or QR is not decoded. */
    public boolean scan(String text) {
        if (!cameraStarted || resultHandler == null
                || (formats != null && !formats.contains(BarcodeFormat.QR_CODE))) {
            return false;
        }
        // Scanning waits for startCamera here; the library resumes it through resumeCameraPreview.
        cameraStarted = false;
        // The handler runs at once on the caller's thread with no raw bytes or points; the library
        // posts a full decode to the main thread.
        resultHandler.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
