/*
 * Shared static helpers for hashing, a device id, stream and file copying, zip and unzip, HTML
 * cleanup, screen measurements, immersive mode and dialog placement. All byte copying goes through
 * the private copy methods with one 8192-byte buffer per call; the file variant closes only the
 * file it writes, which lets unzip stream entry after entry from one zip stream. Text is always
 * read and written as UTF-8.
 */
package com.bramelia.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files, hashing, screen metrics and dialog placement. None of them throws a
 * checked exception: a failure is printed and gives null where a value is returned.
 */
public class AppUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Lowercase 32-character hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        // Each digest byte becomes two lowercase hex digits, high nibble first; the & 0xf undoes
        // sign extension, so byte -1 (0xff) gives "ff" and byte 10 gives "0a". A null text throws
        // a NullPointerException.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Root folder for books, covers and caches: the app's folder on external storage, or the
     * internal files folder when no external storage is mounted.
     */
    public static File getExternalAppDir(Context context) {
        // getExternalFilesDir gives null when shared storage is unavailable.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir;
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteRecursively(File file) {
        // listFiles is null for a plain file, which is then deleted directly; a failed delete is
        // not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * A random id made on first use and kept in the preferences, so it stays the same on this
     * device.
     */
    public static String getDeviceUuid(Context context) {
        String uuid = PreferenceUtils.getString(context, "DEVICE_TAG_UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceUtils.putString(context, uuid, "DEVICE_TAG_UUID", null);
        }
        return uuid;
    }

    /**
     * The whole stream as UTF-8 text; the stream is closed. Null on a read error.
     */
    public static String readStream(InputStream in) {
        // All bytes are collected before decoding, so a multi-byte character split across two
        // reads stays whole; try-with-resources closes in even on error.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the body of url as it is to getExternalAppDir(context)/fileName.
     */
    public static void downloadFile(Context context, String url, String fileName) {
        File dir = getExternalAppDir(context);
        dir.mkdirs();
        // An HTTP error status makes getInputStream throw before copy runs, so no file is created
        // for it; the error is printed.
        try (InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream()) {
            copy(in, new File(dir, fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Height in px of the system navigation bar, 0 when unknown.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the system has no such dimension.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // Uses the system's config_showNavigationBar flag when it exists, otherwise assumes a bar
        // on devices without a hardware menu key.
        if (id > 0) {
            return resources.getBoolean(id);
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Hides the system bars in sticky immersive mode and hides them again whenever they come
     * back.
     */
    public static void keepImmersive(final View decorView) {
        // The LAYOUT flags let content lay out beneath the bars, so it does not shift when they
        // show and hide.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Runs whenever the flags change; once the navigation-hidden bit is gone, the full
                // set is applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            }
        });
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Places the dialog's window just below the anchor, lined up with the anchor's left edge, or
     * with its right edge when the anchor sits in the right half of the screen. A null anchor
     * leaves the dialog where it is.
     */
    public static void positionDialogAtView(Dialog dialog, View anchor) {
        positionDialogAtViewClamped(dialog, anchor, 0);
    }

    /**
     * Like positionDialogAtView, but the dialog's corner is kept at least margin px away from the
     * right and bottom edges of the screen.
     */
    public static void positionDialogAtViewClamped(Dialog dialog, View anchor, int margin) {
        Window window = dialog.getWindow();
        if (window == null || anchor == null) {
            return;
        }
        DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        WindowManager.LayoutParams params = window.getAttributes();
        int x;
        // The anchor's centre decides the side. On a 1080 px screen, an anchor at x 900 and 100 px
        // wide has its centre at 950, past 540, so the window is pinned by its right edge with x =
        // 1080 - 1000 = 80, the gap to the screen's right edge.
        if (location[0] + anchor.getWidth() / 2 > metrics.widthPixels / 2) {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            x = metrics.widthPixels - (location[0] + anchor.getWidth());
        } else {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            x = location[0];
        }
        // The dialog's top sits at the anchor's bottom, in screen coordinates.
        int y = location[1] + anchor.getHeight();
        if (margin > 0) {
            // Only with a positive margin are x and y clamped to 0..width-margin and
            // 0..height-margin; margin 48 on a 1080 px screen caps x at 1032.
            x = Math.max(0, Math.min(x, metrics.widthPixels - margin));
            y = Math.max(0, Math.min(y, metrics.heightPixels - margin));
        }
        params.x = x;
        params.y = y;
        window.setAttributes(params);
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(File file) {
        try {
            // The stream opened here is closed by readStream; a missing or unopenable file gives
            // null here, a read error gives null there.
            return readStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes text as UTF-8, creating the parent folders.
     */
    public static void writeString(String text, File file) {
        makeParentDirs(file);
        // FileOutputStream replaces any existing content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies src to dst, creating the parent folders of dst.
     */
    public static void copyFile(File src, File dst) {
        makeParentDirs(dst);
        // A missing source is printed and nothing is copied, though dst's folders are already
        // made.
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts the zip file into destDir and returns destDir, or null when the archive cannot be
     * read. Entries whose path would leave destDir are skipped.
     */
    public static File unzip(String zipPath, String destDir) {
        File dest = new File(destDir);
        try {
            // The separator on the canonical prefix keeps a sibling such as /data/books2 from
            // passing as inside /data/books; an entry named ../x resolves outside and is skipped.
            String destPath = dest.getCanonicalPath() + File.separator;
            dest.mkdirs();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File target = new File(dest, entry.getName());
                    if (!target.getCanonicalPath().startsWith(destPath)) {
                        Log.w("AppUtils", "unzip: skipped entry outside the target folder: " + entry.getName());
                    } else if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        makeParentDirs(target);
                        copy(zip, target);
                    }
                    // Every entry, skipped ones included, is closed before the next is read.
                    zip.closeEntry();
                }
            }
            // An archive with no entries still returns the created folder.
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Zips the folder's content (entries relative to the folder), or the single file, into
     * zipPath.
     */
    public static void zipDirectory(String dir, String zipPath) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            File source = new File(dir);
            // A folder starts with an empty name, so its own name never enters the zip: a folder
            // holding a/b.txt gives the entries "a/" and "a/b.txt".
            addToZip(zip, source, source.isDirectory() ? "" : source.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each file's bytes are streamed into its open entry, and the entry is closed before the next
     * one begins.
     */
    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (!file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(entryName));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, zip);
            }
            zip.closeEntry();
            return;
        }
        // Folder entries end in '/', which keeps empty folders in the archive.
        String prefix = entryName.isEmpty() ? "" : entryName + "/";
        if (!prefix.isEmpty()) {
            zip.putNextEntry(new ZipEntry(prefix));
            zip.closeEntry();
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addToZip(zip, child, prefix + child.getName());
            }
        }
    }

    /**
     * Drops scripts, styles and comments and turns &nbsp; into a space. Tags are kept; the
     * caller removes them itself.
     */
    public static String stripHtml(String html) {
        // (?is) makes the patterns case-insensitive and lets . cross line breaks; the lazy .*?
        // stops at the first closing tag, so two scripts with text between them are removed
        // separately. An unclosed <script> is left in place.
        return html.replaceAll("(?is)<script[^>]*>.*?</script>", "")
                .replaceAll("(?is)<style[^>]*>.*?</style>", "")
                .replaceAll("(?s)<!--.*?-->", "")
                .replace("&nbsp;", " ");
    }

    /**
     * Neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Writes the rest of in to the file; in stays open.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // An existing file is truncated before writing.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    private static void makeParentDirs(File file) {
        // getParentFile is null for a bare name, which needs no folder.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
