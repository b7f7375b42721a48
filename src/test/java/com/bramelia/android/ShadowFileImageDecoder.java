/*
 * Robolectric shadow for ImageDecoder that handles creation from a file descriptor on SDK 31 and
 * above. It reads the whole file into memory and hands the bytes to ShadowImageDecoder's
 * byte-array creation path. A trial decode through BitmapFactory runs first, so bytes it cannot
 * decode surface as an IOException. The Picker selects this shadow only in legacy graphics mode.
 */
package com.bramelia.android;

import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's ImageDecoder (legacy graphics) opens a file only up to SDK 30; on 35 a file, as
 * ImageView.setImageURI reads a downloaded cover, gets no decoder. This reads the file's bytes
 * (registered for every test in robolectric.properties; native graphics keep their own decoder).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28,
        shadowPicker = ShadowFileImageDecoder.Picker.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowFileImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        // Reads from the descriptor's current position to the end of the file.
        byte[] data = new FileInputStream(fd).readAllBytes();
        try {
            // The decoded bitmap is discarded; this call only checks that the bytes decode.
            BitmapFactory.decodeStream(new ByteArrayInputStream(data));
        } catch (RuntimeException e) {
            // Bytes it cannot decode (a cover still being written) end as on a device: the view is
            // told it could not open them.
            throw new IOException(e);
        }
        // Offset 0 and the full length pass every byte read on to the byte-array overload.
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
