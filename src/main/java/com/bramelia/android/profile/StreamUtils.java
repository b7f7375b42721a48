/*
 * Copies an input stream into a file in 1 KB chunks.
 */
package com.bramelia.android.profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Creates or overwrites the output file and closes it on return, but leaves the input stream
     * open for the caller to close. Only bytesRead bytes of each chunk are written, so a 2500-byte
     * stream is written as 1024, 1024 and 452 bytes.
     */
    public static void copyStreamToFile(InputStream inputStream, File out) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(out)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }
}
