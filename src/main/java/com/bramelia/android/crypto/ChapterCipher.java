/*
 * Decrypts downloaded book files in three steps: it unwraps a per-file AES key with the account
 * key, Base64-decodes and AES-CBC-decrypts the file, and writes the plain result into the app's
 * files directory. Every public entry point calls decryptKey first and then decryptFile.
 * decryptEpub also parses the decrypted chapter with Jsoup and decrypts each linked stylesheet and
 * image into the same directory. Output is reused by name: when a file with the encrypted file's
 * name already exists there with the same length, it is returned without decrypting again.
 */
package com.bramelia.android.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;

import com.bramelia.android.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterCipher {


    /**
     * Failures in the key or chapter step are rethrown as plain Exceptions with fixed messages.
     * Stylesheet and image failures are only printed, so the chapter file is still returned when
     * its resources fail. Resource paths are resolved against the encrypted file's parent
     * directory, while the HTML that gets parsed is the decrypted copy.
     */
    public static File decryptEpub(Context context, File encryptedFile, String fileKey, String accountKey) throws Exception {
        byte[] decrypted = null;
        try {
            decrypted = decryptKey(fileKey, accountKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error Decrypting Key");
        }

        File file = null;
        try {
            file = decryptFile(context, encryptedFile, decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error Decrypting HTML");
        }


        // This must run after decryptFile, because Jsoup can only find the link elements in the
        // decrypted HTML.
        try {
            decryptStylesheets(context, file, encryptedFile.getParentFile(), decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            decryptImages(context, file, encryptedFile.getParentFile(), decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    private static File decryptFile(Context context, File encryptedFile, byte[] decryptedKey) throws FileNotFoundException {

        // Output goes to a "temp"-prefixed file and is renamed at the end, so the final name only
        // ever gets a finished stream or, on failure, the copy made in the catch block.
        File decryptedFile = new File(context.getFilesDir(), "temp" + encryptedFile.getName());
        File fileToReturn = new File(context.getFilesDir(), encryptedFile.getName());
        // The copy made by the failure fallback has exactly the encrypted file's length, so later
        // calls also return that copy from here.
        if (fileToReturn.exists() && fileToReturn.length() == encryptedFile.length()) {
            touchFile(fileToReturn);
            return fileToReturn;
        }
        try {

            InputStream fis = new FileInputStream(encryptedFile);


            // The file is Base64 text, so it is decoded first and the cipher reads the raw bytes.
            InputStream inputStream = new Base64InputStream(fis, Base64.DEFAULT);


            FileOutputStream fos = new FileOutputStream(decryptedFile);


            byte[] iv = hexToBytes("00000000000000000000000000000000");

            byte[] keyAndIv = new byte[decryptedKey.length + iv.length];


            System.arraycopy(decryptedKey, 0, keyAndIv, 0, decryptedKey.length);
            System.arraycopy(iv, 0, keyAndIv, decryptedKey.length, iv.length);

            // The AES key is the unwrapped key followed by the 16 IV bytes (32 hex characters), so
            // its length is decryptedKey.length + 16 and has to be 16, 24 or 32. For example, a
            // 16-byte unwrapped key gives a 32-byte key.
            SecretKeySpec secretKey = new SecretKeySpec(keyAndIv, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            cipher.init(Cipher.DECRYPT_MODE,
                    secretKey,
                    new IvParameterSpec(iv));

            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);


            int read;

            byte[] buf = new byte[8];


            // CipherInputStream may return fewer bytes than the buffer holds, so only `read` bytes
            // are written each time. The padding is removed when the stream ends.
            while ((read = cipherInputStream.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }

            fos.flush();
            fos.close();
            cipherInputStream.close();
            decryptedFile.renameTo(fileToReturn);
        } catch (Exception e) {
            // When any step fails, including a null key, the encrypted file is copied unchanged
            // under the final name, so callers always get a file back.
            AppUtils.copyFile(encryptedFile, fileToReturn);
            e.printStackTrace();
        }


        FileInputStream fis = new FileInputStream(fileToReturn);
        return fileToReturn;

    }

    /**
     * Only <link> elements whose rel is "stylesheet" and type is "text/css" are handled, both
     * compared without case. Each "../" in the href moves one directory up from epubLocation; then
     * every "../" is removed and the rest is URL-decoded. Example: "../../Styles/a%20b.css" with
     * epubLocation /x/OEBPS/Text gives /x/Styles/a b.css. The first failure is rethrown and stops
     * the remaining stylesheets.
     */
    private static void decryptStylesheets(Context context, File encryptedFile, File epubLocation, byte[] decryptedKey) throws IOException {
        Document doc = Jsoup.parse(encryptedFile, "UTF-8");
        Elements styleSheets = doc.select("link");
        for (int i = 0; i < styleSheets.size(); i++) {
            Element element = styleSheets.get(i);
            String rel = element.attr("rel");
            String type = element.attr("type");
            if (rel.equalsIgnoreCase("stylesheet") && type.equalsIgnoreCase("text/css")) {

                String fileLocation = element.attr("href");
                File styleSheetLocation = epubLocation;
                int x = 0;
                while (x != -1) {
                    // Moving x 3 characters past each match keeps the same "../" from being
                    // counted twice. The loop ends when indexOf returns -1.
                    x = fileLocation.indexOf("../", x);

                    if (x != -1) {
                        styleSheetLocation = styleSheetLocation.getParentFile();
                        x = x + 3;
                    }
                }
                try {
                    decryptFile(context, new File(styleSheetLocation, URLDecoder.decode(fileLocation.replace("../", ""), "utf-8")), decryptedKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            }
        }
        return;
    }

    private static void touchFile(File file) {
    }

    /**
     * Each pair of characters becomes one byte, high nibble first. For example, "1f" gives 0x1F =
     * 31. An odd-length string throws StringIndexOutOfBoundsException on the last pair. A non-hex
     * character makes Character.digit return -1, which produces a byte without any error.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The AES key comes from the account key's bytes in the platform default charset. fileKey is
     * hex-decoded into ciphertext, and that ciphertext is decrypted with no padding. Its byte
     * length must therefore be a multiple of 16, and the key returned has the same length as the
     * ciphertext.
     */
    private static byte[] decryptKey(String fileKey, String accountKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encodedKey = accountKey.getBytes();

        byte[] encryptedKey = hexToBytes(fileKey);

        // the key is Base64-encoded twice
        SecretKeySpec secretKey = new SecretKeySpec(Base64.decode(Base64.decode(encodedKey, Base64.DEFAULT), Base64.DEFAULT), "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return cipher.doFinal(encryptedKey);
    }

    /**
     * Same as decryptEpub, but it decrypts only the given file and not its stylesheets or images.
     */
    public static File decryptHtml(Context context, File encryptedFile, String fileKey, String accountKey) throws Exception {
        byte[] decryptedKey = null;
        try {
            decryptedKey = decryptKey(fileKey, accountKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error Decrypting Key");
        }
        try {
            return decryptFile(context, encryptedFile, decryptedKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error Decrypting HTML");
        }
    }

    /**
     * Both HTML <img> and SVG <image> elements are handled. When src is empty, Jsoup's attr
     * returns "" and xlink:href is used instead. Paths are resolved as in decryptStylesheets, and
     * the first failure is rethrown, which stops the remaining images.
     */
    private static void decryptImages(Context context, File encryptedFile, File epubLocation, byte[] decryptedKey) throws IOException {
        Document doc = Jsoup.parse(encryptedFile, "UTF-8");
        Elements images = doc.select("img , image");
        for (int i = 0; i < images.size(); i++) {
            Element image = images.get(i);
            String location = image.attr("src");

            if (location == null || location.isEmpty()) {
                location = image.attr("xlink:href");
            }

            File imageLocation = epubLocation;
            int x = 0;

            while (x != -1) {
                x = location.indexOf("../", x);
                if (x != -1) {
                    imageLocation = imageLocation.getParentFile();
                    x = x + 3;
                }
            }

            try {
                decryptFile(context, new File(imageLocation, URLDecoder.decode(location.replace("../", ""), "utf-8")), decryptedKey);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * Same flow as decryptHtml; only the failure message differs.
     */
    public static File decryptPdf(Context context, File encryptedFile, String fileKey, String accountKey) throws Exception {
        byte[] decryptedKey = null;
        try {
            decryptedKey = decryptKey(fileKey, accountKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error Decrypting Key");
        }
        try {
            return decryptFile(context, encryptedFile, decryptedKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error Decrypting PDF");
        }
    }


    /**
     * Unlike the other entry points, this one only prints key and decryption errors. A null key
     * makes decryptFile fall back to copying the file, and decryptedFile starts as encryptedFile,
     * so a file is returned either way. An IOException while reading the result still propagates.
     */
    public static File decryptAndRead(Context context, File encryptedFile, String fileKey, String accountKey) throws IOException {
        byte[] decryptedKey = null;
        try {
            decryptedKey = decryptKey(fileKey, accountKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File decryptedFile = encryptedFile;
        try {
            decryptedFile = decryptFile(context, encryptedFile, decryptedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStream instream = new FileInputStream(decryptedFile);

        InputStreamReader inputStreamReader = new InputStreamReader(instream);

        BufferedReader buffreader = new BufferedReader(inputStreamReader);

        StringBuilder stringBuilder = new StringBuilder();

        String line = null;
        while ((line = buffreader.readLine()) != null) {
            stringBuilder.append(line);
        }

        return decryptedFile;
    }

}
