/*
 * Stand-in server for the app's https://<name>.example hosts (listed in stubs/hosts): one JDK
 * HttpsServer on 127.0.0.1:443 plays all of them, with its data from stubs/server/data/*.json.
 * It is not part of the app; the app's tests and the start run through it.
 *
 * Key store stubs/server/server.p12 and trust store stubs/truststore.p12, password "stubpass"
 * (the trust store also opens without it). A client JVM points at it with:
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12
 * Paths are relative to the project root (the working directory).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All state is static and shared by the handler threads: handle() takes the class lock around
 * counting and routing, and every public method takes the same lock, so a test can read counters
 * and tokens or reset the data while requests are running.
 */
public class StubServer {
    private static final String PASSWORD = "stubpass";
    private static final String FILES = "https://files.ebookshop.example/books/";
    private static final String API = "api.ebookhub/api/";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A new secret each time the class is loaded; no route here verifies the tokens that jwt()
     * signs with it.
     */
    private static final byte[] JWT_SECRET = random(32);

    private static HttpsServer server;
    private static final Map<String, JsonObject> users = new LinkedHashMap<>(); // by id
    private static final Map<String, JsonObject> books = new LinkedHashMap<>(); // by book_id
    /**
     * Keys seeded from users.json carry a null device, so signIn never counts them against a
     * user's device_limit.
     */
    private static final Map<String, String[]> sessions = new HashMap<>(); // login key -> {user id, device id or null}
    private static final Map<String, byte[]> files = new HashMap<>(); // book file name -> bytes
    private static final Map<String, byte[]> photos = new HashMap<>(); // user id -> uploaded photo
    private static final Map<String, String> messagingTokens = new HashMap<>(); // user id -> last messaging token sent
    private static final Map<String, Integer> calls = new HashMap<>(); // request path (as route takes it) -> count
    /**
     * Replaced by each load(); addReview edits this array in place, and reset() drops those edits
     * by reading the file again.
     */
    private static JsonArray reviews;
    private static JsonObject schools;
    private static JsonObject profiles;

    /**
     * When bookKey is not null, handle() sends it as the Book-Key header; status, type and body go
     * out unchanged.
     */
    private record Reply(int status, String type, byte[] body, String bookKey) {
    }

    /**
     * Data is loaded before the socket opens, so the first request already finds users and book
     * files. On any failure, server stays null and the property stays unset, so a later call tries
     * again.
     */
    public static synchronized void start() {
        // The property is seen by every class loader (Robolectric loads this class again per sandbox).
        if (server != null || System.getProperty("stubserver.started") != null) {
            return;
        }
        try {
            load();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/server/server.p12")) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only key managers are given: the server presents the key store's certificate, and
            // default trust managers and randomness apply.
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            // Daemon worker threads, so an open exchange never keeps a test JVM from exiting; the
            // cached pool grows with the number of concurrent requests.
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", StubServer::handle);
            // The dispatcher thread takes its daemon state from the thread that starts the server.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            // https.start() returns once the dispatcher runs, so joining the starter thread means
            // server and the property are set only after the socket listens.
            starter.join();
            server = https;
            System.setProperty("stubserver.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /**
     * start() makes only daemon threads, so joining the main thread, which never ends, is what
     * keeps a hand-started process alive.
     */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443 for the hosts in stubs/hosts");
        Thread.currentThread().join();
    }

    /** The last messaging token that the user's device sent (index.php/api/messaging_token), or null. */
    public static synchronized String messagingToken(String userId) {
        return messagingTokens.get(userId);
    }

    /** How many requests reached the path since the last reset, e.g. calls("api.ebookhub/api/user_profile"). */
    public static synchronized int calls(String url) {
        return calls.getOrDefault(url, 0);
    }

    // Data and book files ////////////

    /** Forgets what the server was sent (devices, reviews, users, photos) and reads its data again. */
    public static synchronized void reset() throws Exception {
        // Every map is cleared first because load() only adds entries; without this, old sessions,
        // users and photos would survive a reset.
        users.clear();
        books.clear();
        sessions.clear();
        files.clear();
        photos.clear();
        messagingTokens.clear();
        calls.clear();
        load();
    }

    /**
     * Each user's login_key becomes a device-less session. Each book's file is built once, in
     * memory: an EPUB when epub_type is "epub", a plain PDF without a content key, or else a zip
     * of encrypted one-page PDFs.
     */
    private static void load() throws Exception {
        for (JsonElement e : read("users").getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "id"), u);
            sessions.put(str(u, "login_key"), new String[] {str(u, "id"), null});
        }
        for (JsonElement e : read("books").getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            books.put(str(b, "book_id"), b);
            // An empty content_key means an unencrypted book; otherwise the hex text gives the raw
            // key bytes, which encrypt() pads or cuts to 32 bytes.
            byte[] ck = str(b, "content_key").isEmpty() ? null : HexFormat.of().parseHex(str(b, "content_key"));
            List<JsonObject> pages = new ArrayList<>();
            b.getAsJsonArray("pages").forEach(p -> pages.add(p.getAsJsonObject()));
            byte[] file;
            if (str(b, "epub_type").equals("epub")) {
                file = epub(b, pages, ck);
            } else if (ck == null) {
                file = pdf(pages);
            } else {
                // A keyed PDF: a zip of encrypted one-page PDFs and a plain metadata.json listing them in order.
                Map<String, byte[]> entries = new LinkedHashMap<>();
                JsonArray toc = new JsonArray();
                // Pages count from 1: three pages give p1.pdf, p2.pdf and p3.pdf, each built from
                // pages.subList(i - 1, i), which is one page. metadata.json comes last, with toc
                // ["p1.pdf","p2.pdf","p3.pdf"].
                for (int i = 1; i <= pages.size(); i++) {
                    toc.add("p" + i + ".pdf");
                    entries.put("p" + i + ".pdf", encrypt(pdf(pages.subList(i - 1, i)), ck));
                }
                entries.put("metadata.json", utf8(obj("toc", toc).toString()));
                file = zip(entries);
            }
            // The map key is the last path segment that the files route in route() looks up.
            files.put(fileName(b), file);
        }
        reviews = read("reviews").getAsJsonArray("reviews");
        schools = read("schools");
        profiles = read("profiles");
    }

    private static JsonObject read(String name) throws IOException {
        // The path is relative, so this works only when the working directory is the project root.
        try (FileReader in = new FileReader("stubs/server/data/" + name + ".json", StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static String fileName(JsonObject b) {
        // Example: book_id 7 gives 7.epub for epub_type "epub", otherwise 7.pdf without a content
        // key and 7.zip with one, the same three cases load() builds.
        return str(b, "book_id") + (str(b, "epub_type").equals("epub") ? ".epub" : str(b, "content_key").isEmpty() ? ".pdf" : ".zip");
    }

    /** An EPUB 2; with a content key its chapters, style sheet and picture are encrypted (container, OPF, NCX stay plain). */
    private static byte[] epub(JsonObject b, List<JsonObject> pages, byte[] ck) throws Exception {
        // Pre-paginated books get the display-options file, a 600 by 800 viewport in every chapter
        // and the picture in every chapter; reflowable books show the picture in chapter 1 only.
        boolean fixed = str(b, "layout").equals("pre-paginated");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Put first because the LinkedHashMap keeps insertion order in the archive, and zip()
        // stores this entry uncompressed.
        entries.put("mimetype", utf8("application/epub+zip"));
        entries.put("META-INF/container.xml", utf8("<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        if (fixed) {
            entries.put("META-INF/com.apple.ibooks.display-options.xml", utf8("<display_options><platform name=\"*\">"
                    + "<option name=\"fixed-layout\">true</option><option name=\"orientation-lock\">portrait-only</option>"
                    + "<option name=\"open-to-spread\">false</option></platform></display_options>"));
        }
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        // Page i becomes manifest id c<i>, a spine itemref, navPoint n<i> with playOrder i, and
        // file chapter<i>.xhtml; two pages give c1 and c2, chapter1.xhtml and chapter2.xhtml.
        for (int i = 1; i <= pages.size(); i++) {
            String title = esc(str(pages.get(i - 1), "title"));
            manifest.append("<item id=\"c" + i + "\" href=\"chapter" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
            spine.append("<itemref idref=\"c" + i + "\"/>");
            nav.append("<navPoint id=\"n" + i + "\" playOrder=\"" + i + "\"><navLabel><text>" + title
                    + "</text></navLabel><content src=\"chapter" + i + ".xhtml\"/></navPoint>\n");
            StringBuilder body = new StringBuilder("<h1>" + title + "</h1>\n"
                    + (fixed || i == 1 ? "<p><img src=\"picture.png\" alt=\"\"/></p>\n" : ""));
            pages.get(i - 1).getAsJsonArray("text").forEach(t -> body.append("<p>" + esc(t.getAsString()) + "</p>\n"));
            // With a key, the entry holds Base64 text of the ciphertext instead of XHTML; without
            // one, encrypt() passes the markup through.
            entries.put("OEBPS/chapter" + i + ".xhtml", encrypt(utf8("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
                    + "</title>\n" + (fixed ? "<meta name=\"viewport\" content=\"width=600, height=800\"/>\n" : "")
                    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head>\n<body>\n" + body + "</body></html>\n"), ck));
        }
        entries.put("OEBPS/style.css", encrypt(utf8("body { font-family: serif; margin: 1em; }\nh1 { color: #2a4d69; }\n"
                + "img { max-width: 100%; }\n"), ck));
        // The colour follows book_id, so a book's picture is the same after every load.
        entries.put("OEBPS/picture.png", encrypt(image(str(b, "book_id"), "png"), ck));
        // The cover meta names the manifest id "picture" declared below; the spine lists the
        // chapters in page order.
        entries.put("OEBPS/content.opf", utf8("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:title>" + esc(str(b, "title")) + "</dc:title>\n"
                + "<dc:creator>" + esc(str(b, "a_name")) + "</dc:creator>\n<dc:publisher>" + esc(str(b, "p_name")) + "</dc:publisher>\n"
                + "<dc:language>" + str(b, "language") + "</dc:language>\n<dc:identifier id=\"bookid\">" + str(b, "isbn") + "</dc:identifier>\n"
                + "<meta name=\"cover\" content=\"picture\"/>\n</metadata>\n<manifest>\n"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n"
                + "<item id=\"picture\" href=\"picture.png\" media-type=\"image/png\"/>\n" + manifest
                + "</manifest>\n<spine toc=\"ncx\">" + spine + "</spine>\n</package>\n"));
        // dtb:uid repeats the isbn that the OPF uses as its identifier.
        entries.put("OEBPS/toc.ncx", utf8("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                + "<head><meta name=\"dtb:uid\" content=\"" + str(b, "isbn") + "\"/></head>\n<docTitle><text>" + esc(str(b, "title"))
                + "</text></docTitle>\n<navMap>\n" + nav + "</navMap>\n</ncx>\n"));
        return zip(entries);
    }

    /** A PDF with one page per entry: its title and lines of text in Helvetica. */
    private static byte[] pdf(List<JsonObject> pages) {
        // Objects are numbered from 1 by list position: 1 is the catalog, 2 is the page tree
        // (filled in after the loop), 3 is the font, and then each page and its content stream
        // follow, so page k (from 0) is object 4 + 2k and its stream is 5 + 2k.
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", "",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        StringBuilder kids = new StringBuilder();
        for (JsonObject page : pages) {
            // The title is set in 20 pt at 30,420 on a 360 by 480 page. TL sets an 18-point line
            // step; the T* right after it, plus the T* before each 12 pt line, leaves one empty
            // line under the title.
            StringBuilder text = new StringBuilder("BT /F1 20 Tf 30 420 Td (" + pdfEsc(str(page, "title")) + ") Tj /F1 12 Tf 18 TL T*");
            page.getAsJsonArray("text").forEach(t -> text.append(" T* (" + pdfEsc(t.getAsString()) + ") Tj"));
            // objects.size() + 1 is the number this page's object gets from the add below; for the
            // first page, size 3 gives 4.
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 360 480] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (objects.size() + 2) + " 0 R >>");
            // The + 3 counts the " ET" appended after text inside the stream; characters equal
            // bytes because the file is written as ISO-8859-1.
            objects.add("<< /Length " + (text.length() + 3) + " >>\nstream\n" + text + " ET\nendstream");
        }
        // Written now that every kid is known; /Count must equal the number of pages added.
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            // out.length() before appending is the object's byte offset (one byte per char in
            // ISO-8859-1). Each entry is exactly 20 bytes: 10 digits, space, 5 digits, " n ",
            // newline.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        // startxref is out.length() because the xref table is written directly after the last
        // object.
        String trailer = "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + out.length() + "\n%%EOF\n";
        return (out.toString() + xref + trailer).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfEsc(String s) {
        // Backslashes are escaped first so the ones added for parentheses are not doubled: "a(b)"
        // becomes "a\(b\)".
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
                // throws.
                if (e.getKey().equals("mimetype")) {
                    // An EPUB starts with this entry, stored uncompressed.
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(e.getValue());
            }
        }
        // Read after the try block, because close() writes the central directory that makes the
        // bytes a complete archive.
        return bytes.toByteArray();
    }

    /** A small solid-colour image whose colour follows the seed. */
    private static byte[] image(String seed, String format) throws IOException {
        BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[120 * 180];
        // The hue comes from the low 8 bits of the seed's hashCode, so there are 256 possible
        // colours and the same seed always gives the same one.
        Arrays.fill(pixels, Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.45f, 0.8f));
        img.setRGB(0, 0, 120, 180, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // Keys ////////////

    /** As ChapterCipher decrypts: Base64 of AES-256-CBC, key = content key + 16 zero bytes, zero IV, PKCS#7 padding. */
    private static byte[] encrypt(byte[] plain, byte[] contentKey) throws Exception {
        // Without a key, bytes pass through unchanged, which is how unkeyed EPUB entries stay
        // plain.
        if (contentKey == null) {
            return plain;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // copyOf pads with zeros or truncates: a 16-byte content key fills bytes 0 to 15 and
        // leaves 16 to 31 zero. The all-zero IV makes equal plaintexts give equal ciphertexts.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(contentKey, 32), "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encode(cipher.doFinal(plain));
    }

    /** The Book-Key header: the content key, AES/ECB-encrypted with the user's account key (encrypt_key is it in base64, twice). */
    private static String bookKey(JsonObject user, String contentKey) throws Exception {
        // The MIME decoder tolerates line breaks in the stored key. The twice-decoded key must be
        // 16, 24 or 32 bytes, and the hex content key a multiple of 16 bytes for NoPadding;
        // otherwise doFinal throws and handle() answers 500.
        Base64.Decoder d = Base64.getMimeDecoder();
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(d.decode(d.decode(str(user, "encrypt_key"))), "AES"));
        return HexFormat.of().formatHex(cipher.doFinal(HexFormat.of().parseHex(contentKey)));
    }

    private static String jwt(String userId) throws Exception {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        // The header and the claims (uid, iat in seconds and exp one hour later) are each
        // Base64url without padding; the signature is HMAC-SHA256 over "header.claims".
        String unsigned = e.encodeToString(utf8("{\"alg\":\"HS256\",\"typ\":\"JWT\"}")) + "."
                + e.encodeToString(utf8(obj("uid", userId, "iat", now, "exp", now + 3600).toString()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(JWT_SECRET, "HmacSHA256"));
        return unsigned + "." + e.encodeToString(mac.doFinal(utf8(unsigned)));
    }

    // Requests ////////////

    private static void handle(HttpExchange ex) throws IOException {
        // The body and params are read outside the lock, and only counting and routing run under
        // it. Any exception, including a bad JSON body, becomes a 500 carrying the exception text.
        Reply reply;
        try {
            // A missing Host header turns into the text "null"; the port is stripped, so
            // "a.example:443" becomes "a.example".
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            Map<String, String> p = params(ex, ex.getRequestBody().readAllBytes());
            synchronized (StubServer.class) {
                // Example: host "a.example" with path "/index.php/b/c" gives "a/b/c"; the query
                // string never takes part.
                String url = host.replace(".example", "") + ex.getRequestURI().getPath().replace("/index.php/", "/");
                // Counted before routing, so 404s and failed calls also count.
                calls.merge(url, 1, Integer::sum);
                reply = route(url, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", utf8(e.toString()), null);
        }
        if (reply.bookKey() != null) {
            ex.getResponseHeaders().set("Book-Key", reply.bookKey());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        // In HttpExchange a length of 0 would mean a chunked body, so an empty body is sent with
        // -1, which means no body.
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        ex.getResponseBody().write(reply.body());
        ex.close();
    }

    /** url: the host without ".example", then the path without "/index.php". */
    private static Reply route(String url, Map<String, String> p) throws Exception {
        // The last path segment: the list name for bookList, or the state id for the district
        // route.
        String last = url.substring(url.lastIndexOf('/') + 1);
        switch (url) {
            case "api.ebookhub/api2/login_check":
                return text(user(p.get("username"), p.get("password")) != null ? "true" : "false");
            case "api.ebookhub/devlogin/login":
                return signIn(user(p.get("username"), p.get("password")), p.get("device_id"));
            case "api.ebookhub/devlogin/find_fb_user":
                // && binds tighter than ||: a user matches on a non-empty, equal fb_id, or on
                // email ignoring case. The first match in insertion order signs in.
                for (JsonObject u : users.values()) {
                    if (!str(u, "fb_id").isEmpty() && str(u, "fb_id").equals(p.get("user_fbid"))
                            || str(u, "email").equalsIgnoreCase(p.getOrDefault("user_email", ""))) {
                        return signIn(u, p.get("device_id"));
                    }
                }
                return text("failed");
            case "api.ebookhub/devlogin/register":
            case "api.readerapp/api/register": {
                // The second is read by SchoolFragment: "error=" in the reply map, or "user_id" and "password".
                String error = addUser(p);
                // Reads "id" back from p, which addUser put there, so the call must come before
                // this line.
                return json(200, error != null ? obj("error", error) : obj("status", "success", "user_id", p.get("id"),
                        "message", "Registered. Sign in with your username and password."));
            }
            case "api.ebookhub/api/logout":
                // Ends only the session named by login_key; other devices of the same user stay
                // signed in.
                return text(sessions.remove(p.getOrDefault("login_key", "")) != null ? "OK" : "failed");
            case "api.ebooks/auth/api_forgot_password":
                for (JsonObject u : users.values()) {
                    // The login matches a username exactly or an email ignoring case; nothing is
                    // sent, the reply is just "success".
                    if (str(u, "username").equals(p.get("login")) || str(u, "email").equalsIgnoreCase(p.get("login"))) {
                        return text("success");
                    }
                }
                return text("failed");
            case "api.booksapp/api/get_library_synopsis":
            case "api.booksapp/api/get_recommended":
            case "api.booksapp/api/get_editors":
            case "api.booksapp/api/get_beacon_books":
                return bookList(last, p);
            case "api.ebookshop/api/getbookc": {
                JsonObject u = sessionUser(p.get("login_key"));
                // The login key must belong to the same username that the request names.
                if (u == null || !str(u, "username").equals(p.get("username"))) {
                    return new Reply(403, "text/plain", utf8("invalid login key"), null);
                }
                JsonObject b = books.get(p.getOrDefault("book_id", ""));
                // Both an unknown book and a book missing from the user's library array give 403.
                if (b == null || libraryEntry(u, str(b, "book_id")) == null) {
                    return new Reply(403, "text/plain", utf8("book not in the user's library"), null);
                }
                String key = str(b, "content_key");
                // The body is the download location of the built file; the Book-Key header goes
                // out only for keyed books.
                return new Reply(200, "text/plain", utf8(FILES + fileName(b)), key.isEmpty() ? null : bookKey(u, key));
            }
            case "api.bookshop/api/get_reviews": {
                JsonArray out = new JsonArray();
                for (JsonElement e : reviews) {
                    // deepCopy keeps the added fullname out of the stored reviews; an unknown
                    // user_id gives an empty fullname.
                    JsonObject r = e.getAsJsonObject().deepCopy();
                    if (str(r, "book_id").equals(p.get("book_id"))) {
                        r.addProperty("fullname", str(users.getOrDefault(str(r, "user_id"), new JsonObject()), "fullname"));
                        out.add(r);
                    }
                }
                // No review for the book gives the text "false", not an empty array.
                return out.size() == 0 ? text("false") : json(200, out);
            }
            case "api.bookshop/api/send_review":
                return text(addReview(p));
            case "www.readerapp/api/states":
                return json(200, schools.get("states"));
            case "www.readerapp/api/schools/search": {
                JsonArray out = new JsonArray();
                // perpage is parsed as a double and truncated, so "10.0" gives 10; without it
                // there is no limit.
                int max = p.containsKey("perpage") ? (int) Double.parseDouble(p.get("perpage")) : Integer.MAX_VALUE;
                for (JsonElement e : schools.getAsJsonArray("schools")) {
                    JsonObject s = e.getAsJsonObject();
                    // The search text in "tearm" must appear in the name, ignoring case; when
                    // absent, "" matches every name. State, district and city are compared by
                    // matches().
                    if (out.size() < max && str(s, "name").toLowerCase().contains(p.getOrDefault("tearm", "").toLowerCase())
                            && matches(s.get("state"), p.get("state")) && matches(s.get("ppd"), p.get("ppd"))
                            && matches(s.getAsJsonObject("city").get("id"), p.get("city"))) {
                        out.add(obj("id", s.get("id"), "name", s.get("name"), "city", s.get("city")));
                    }
                }
                return json(200, out);
            }
            case "media/chapter_one/chapter_one_all.m3u8":
                // A finished VOD playlist with no segments.
                return new Reply(200, "application/vnd.apple.mpegurl",
                        utf8("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-ENDLIST\n"), null);
            default:
                break;
        }
        if (url.startsWith(API)) {
            return accountApi(url.substring(API.length()), p);
        }
        if (url.startsWith("www.readerapp/api/ppd/")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : schools.getAsJsonArray("districts")) {
                // Lists the districts of the state in the last segment: a path ending in /5 gives
                // those whose state is 5, and an empty segment gives all of them.
                if (matches(e.getAsJsonObject().get("state"), last)) {
                    out.add(obj("id", e.getAsJsonObject().get("id"), "name", e.getAsJsonObject().get("name")));
                }
            }
            return json(200, out);
        }
        // A name missing from files falls through to the 404 at the end.
        if (url.startsWith("files.ebookshop/books/") && files.containsKey(last)) {
            return new Reply(200, last.endsWith(".pdf") ? "application/pdf" : "application/zip", files.get(last), null);
        }
        if (url.startsWith("covers/")) {
            // Covers, badge icons and photos: the uploaded photo, else an image made for the path.
            Matcher m = Pattern.compile(".*/photos/(\\d+)(-[0-9a-f]+)?\\.jpg").matcher(url);
            if (m.matches() && photos.containsKey(m.group(1))) {
                byte[] photo = photos.get(m.group(1));
                // The type is guessed from the photo's bytes; when the guess fails, String.valueOf
                // sends the text "null".
                return new Reply(200, String.valueOf(URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(photo))), photo, null);
            }
            boolean png = url.endsWith(".png");
            // Any other path under this host gets an image whose colour follows the whole url, PNG
            // for .png and JPEG otherwise.
            return new Reply(200, png ? "image/png" : "image/jpeg", image(url, png ? "png" : "jpg"), null);
        }
        return new Reply(404, "text/plain", utf8("not found"), null);
    }

    /** The Retrofit calls under index.php/api/, each with a login_key. */
    private static Reply accountApi(String call, Map<String, String> p) throws Exception {
        // Every call here, jwt included, needs a live login key; a missing or unknown one gets a
        // 401 JSON reply.
        JsonObject u = sessionUser(p.get("login_key"));
        if (u == null) {
            return json(401, obj("status", "failed", "error", "invalid login key"));
        }
        String id = str(u, "id");
        switch (call) {
            case "messaging_token":
                // An empty token is not stored, so the last good token stays in place and the
                // reply says "failed".
                if (!p.getOrDefault("messaging_token", "").isEmpty()) {
                    messagingTokens.put(id, p.get("messaging_token"));
                }
                return json(200, obj("status", p.getOrDefault("messaging_token", "").isEmpty() ? "failed" : "success"));
            case "jwt":
                return json(200, obj("token", jwt(id)));
            case "user_profile": {
                // The user's own profile, or "default"; deepCopy keeps the added reviews out of
                // the loaded profiles.
                JsonObject o = profiles.getAsJsonObject(profiles.has(id) ? id : "default").deepCopy();
                JsonArray own = new JsonArray();
                for (JsonElement e : reviews) {
                    JsonObject r = e.getAsJsonObject();
                    if (str(r, "user_id").equals(id)) {
                        // The review's "title" goes out as "review_title".
                        own.add(obj("review_date", r.get("review_date"), "star", r.get("star"), "content", r.get("content"),
                                "review_title", r.get("title")));
                    }
                }
                o.add("reviews", own);
                // merge writes the account fields last, so they replace any same-named fields of
                // the profile. Integer.parseInt requires a numeric user id.
                return json(200, merge(o, obj("id", Integer.parseInt(id), "username", u.get("username"), "fullname", u.get("fullname"),
                        "email", u.get("email"), "photo", photoUrl(id))));
            }
            case "users/photo/upload": {
                // params kept the file part as ISO-8859-1 text, so encoding it back with
                // ISO-8859-1 gives the uploaded bytes unchanged.
                byte[] photo = p.getOrDefault("photo_file", "").getBytes(StandardCharsets.ISO_8859_1);
                // ImageIO.read gives null for bytes it cannot decode; the photo is then not
                // stored.
                if (ImageIO.read(new ByteArrayInputStream(photo)) == null) {
                    return json(400, obj("user_id", Integer.parseInt(id), "status", "failed", "error", "photo_file is not an image"));
                }
                photos.put(id, photo);
            }
            // fall through: the reply with the (new) photo
            case "users/photo":
                // After an upload, this reply carries the new photo's URL.
                return json(200, obj("user_id", Integer.parseInt(id), "photo", photoUrl(id), "status", "success"));
            default:
                return new Reply(404, "text/plain", utf8("not found"), null);
        }
    }

    private static String photoUrl(String id) {
        // Each uploaded photo gets a path of its own, as the app caches photos by URL without the query.
        return "https://covers.example/photos/" + id + (photos.containsKey(id) ? "-" + Integer.toHexString(Arrays.hashCode(photos.get(id))) : "") + ".jpg";
    }

    /** The account JSON that LoginHelper.parseAccount reads, "failed", or "full login" when other devices fill the user's limit. */
    private static Reply signIn(JsonObject u, String device) {
        if (u == null) {
            return text("failed");
        }
        // A missing device_id becomes the text "null", so all such sign-ins share one device slot.
        device = String.valueOf(device);
        String key = null;
        int used = 0;
        // Counts this user's sessions that have a device and reuses the key of the same device.
        // Example: with device_limit 2 and sessions on devices A and B, A signing in again gets
        // its old key, while device C gets "full login".
        for (Map.Entry<String, String[]> s : sessions.entrySet()) {
            if (s.getValue()[0].equals(str(u, "id")) && s.getValue()[1] != null) {
                key = s.getValue()[1].equals(device) ? s.getKey() : key;
                used++;
            }
        }
        if (key == null) {
            if (used >= u.get("device_limit").getAsInt()) {
                return text("full login");
            }
            // 16 random bytes give a 32-character hex key.
            key = HexFormat.of().formatHex(random(16));
            sessions.put(key, new String[] {str(u, "id"), device});
        }
        return json(200, obj("id", u.get("id"), "username", u.get("username"), "login_key", key, "encrypt_key", u.get("encrypt_key"),
                "fullname", u.get("fullname"), "email", u.get("email"), "contact_no", u.get("contact_no"), "lib", u.get("lib")));
    }

    /** Registers a user (the new id goes into p as "id"); returns the error text, or null. */
    private static String addUser(Map<String, String> p) {
        // Missing fields count as empty, so each of the three must be present and non-empty.
        String email = p.getOrDefault("email", "");
        String username = p.getOrDefault("username", "");
        if (username.isEmpty() || email.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            return "Username, email and password are required";
        }
        // Duplicates are checked ignoring case, email before username, so a clash on both reports
        // the email.
        for (JsonObject u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(email)) {
                return "Email is already in use";
            }
            if (str(u, "username").equalsIgnoreCase(username)) {
                return "Username is already taken";
            }
        }
        // Ids follow the user count: with 3 users, the new id is "1004".
        String id = String.valueOf(users.size() + 1001);
        Base64.Encoder b64 = Base64.getEncoder();
        users.put(id, obj("id", id, "username", username, "password", p.get("password"), "fullname", p.getOrDefault("fullname", ""),
                "email", email, "contact_no", p.getOrDefault("contact_no", ""), "fb_id", "", "device_limit", 2,
                "encrypt_key", b64.encodeToString(b64.encode(random(16))), "lib", new JsonArray(), "library", new JsonArray()));
        p.put("id", id);
        return null;
    }

    /** Keeps the review (a user's new review of a book replaces the old one); "success" or the error text. */
    private static String addReview(Map<String, String> p) {
        // user_id and book_id must name a loaded or registered user and a loaded book.
        if (!users.containsKey(p.getOrDefault("user_id", "")) || !books.containsKey(p.getOrDefault("book_id", ""))) {
            return "Unknown user or book";
        }
        // Only digits with an optional decimal part are parsed; "4.5" is accepted, while "-1" or
        // "abc" become 0 and are rejected.
        float star = p.getOrDefault("star", "").matches("\\d+(\\.\\d+)?") ? Float.parseFloat(p.get("star")) : 0;
        if (star < 1 || star > 5 || p.getOrDefault("content", "").isBlank()) {
            return "Give a rating of 1 to 5 and a review";
        }
        // Walks backwards so removing an element does not shift the ones still to be checked.
        for (int i = reviews.size() - 1; i >= 0; i--) {
            JsonObject r = reviews.get(i).getAsJsonObject();
            if (str(r, "user_id").equals(p.get("user_id")) && str(r, "book_id").equals(p.get("book_id"))) {
                reviews.remove(i);
            }
        }
        // star is stored as float text, so "4" is kept as "4.0"; the date uses the server's local
        // time zone.
        reviews.add(obj("book_id", p.get("book_id"), "user_id", p.get("user_id"), "title", p.getOrDefault("title", ""),
                "content", p.get("content"), "star", String.valueOf(star),
                "review_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())));
        return "success";
    }

    /** The user's library (for a portal user, the portal's host), a beacon's books, or a store list (there s3_cover is the id that the app puts in covers.example/images/<id>-medium.jpg). */
    private static Reply bookList(String list, Map<String, String> p) {
        // An unknown or missing user_id gives the text "invalid" for every list.
        JsonObject u = users.get(p.getOrDefault("user_id", ""));
        if (u == null) {
            return text("invalid");
        }
        boolean library = list.equals("get_library_synopsis");
        // A user with elib gets only that URL for the library list; the other lists still work for
        // them.
        if (library && u.has("elib")) {
            return json(200, obj("url", str(u, "elib")));
        }
        JsonArray out = new JsonArray();
        for (JsonObject b : books.values()) {
            JsonObject entry = libraryEntry(u, str(b, "book_id"));
            // Library membership comes from the user's library entries, recommended and editors
            // from the book's flags, and beacon lists from the book's beacons holding the
            // lowercased beacon_uuid.
            boolean in = library ? entry != null : list.equals("get_recommended") ? b.get("recommended").getAsBoolean()
                    : list.equals("get_editors") ? b.get("editors").getAsBoolean()
                    : b.getAsJsonArray("beacons").contains(new JsonPrimitive(p.getOrDefault("beacon_uuid", "").toLowerCase()));
            if (in) {
                JsonObject o = b.deepCopy();
                // Drops the fields that only the server uses to build files and pick lists.
                for (String server : new String[] {"content_key", "layout", "recommended", "editors", "beacons", "pages"}) {
                    o.remove(server);
                }
                String id = str(b, "book_id");
                // The store lists (recommended, editors) give the id that the app turns into a cover URL; the others a URL.
                boolean store = list.equals("get_recommended") || list.equals("get_editors");
                // borrowed_to comes from the library entry; the other lists send the text "null".
                out.add(merge(o, obj("s3_cover", !store ? "https://covers.example/s3/" + id + ".jpg" : id,
                        "borrowed_to", library ? str(entry, "borrowed_to") : "null")));
            }
        }
        return json(200, out);
    }

    // Helpers ////////////

    /** The fields of a form, multipart or JSON-object body (a file part keeps its bytes as ISO-8859-1 text). */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // Only the body is read; the query string of the request URI is not.
        String form = type.startsWith("application/x-www-form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : "";
        for (String s : form.split("&")) {
            // Pairs without '=' or with an empty name are skipped.
            if (s.indexOf('=') > 0) {
                p.put(URLDecoder.decode(s.substring(0, s.indexOf('=')), StandardCharsets.UTF_8),
                        URLDecoder.decode(s.substring(s.indexOf('=') + 1), StandardCharsets.UTF_8));
            }
        }
        if (type.startsWith("multipart/")) {
            // Example: "multipart/form-data; boundary=XYZ" gives "--XYZ", with or without quotes
            // around the value.
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                // The part's header block, up to the blank line, holds the Content-Disposition
                // name.
                Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
                // Only parts that end in CRLF are taken; those two characters are cut from the
                // value.
                if (m.find() && part.endsWith("\r\n")) {
                    String value = part.substring(end + 4, part.length() - 2);
                    // File parts stay as ISO-8859-1 text, one char per byte; other parts are
                    // decoded again as UTF-8.
                    p.put(m.group(1), part.substring(0, end).contains("filename=") ? value
                            : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        // Only top-level primitive values are taken, and nested objects and arrays are ignored; a
        // body that is not valid JSON throws, and handle() turns that into a 500.
        if (type.startsWith("application/json") && JsonParser.parseString(new String(body, StandardCharsets.UTF_8)) instanceof JsonObject o) {
            o.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive()).forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));
        }
        return p;
    }

    private static JsonObject user(String username, String password) {
        for (JsonObject u : users.values()) {
            // Both the username and the password must match exactly.
            if (str(u, "username").equals(username) && str(u, "password").equals(password)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject sessionUser(String loginKey) {
        String[] s = sessions.get(String.valueOf(loginKey));
        return s == null ? null : users.get(s[0]);
    }

    private static JsonObject libraryEntry(JsonObject u, String bookId) {
        for (JsonElement e : u.getAsJsonArray("library")) {
            // Registered users start with an empty library, so they own no book until one is
            // added.
            if (str(e.getAsJsonObject(), "book_id").equals(bookId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A missing filter matches anything. */
    private static boolean matches(JsonElement value, String filter) {
        // The filter is parsed as a double and truncated, so "3.0" matches 3; the value must be
        // numeric.
        return filter == null || filter.isEmpty() || value.getAsInt() == (int) Double.parseDouble(filter);
    }

    /** A JSON object of key, value pairs (a JsonElement, String or Number each). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        // Names and values alternate; a null value becomes the text "null", which also happens
        // when a u.get(...) finds no field.
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        // Fields of from replace same-named fields of into, and the same element objects are added
        // without a copy.
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing field or JSON null gives "", and numbers come back as their text.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String esc(String s) {
        // & is replaced first so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", utf8(s), null);
    }

    private static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8", utf8(json.toString()), null);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
