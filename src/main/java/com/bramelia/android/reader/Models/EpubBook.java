/*
 * Opens an unpacked EPUB folder. The constructor checks META-INF/container.xml, follows it to the
 * OPF file, parses the package data, reads display options, loads the table of contents and, for
 * reflowable books, builds a flat page list. When the plain TOC yields nothing, it decrypts the
 * TOC with the book's file key and parses that instead. Chapter lookups map between manifest
 * hrefs, spine indexes and page-list indexes. Metadata getters prefer the attached Book record
 * over OPF values, and reader state is kept in preferences under a tag plus a key of the user id
 * joined with getIdentifier().
 */
package com.bramelia.android.reader.Models;

import android.content.Context;

import com.bramelia.android.BoolIds;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.PreferenceUtils;
import com.bramelia.android.crypto.ChapterCipher;
import com.bramelia.android.crypto.EpubTocParser;
import com.bramelia.android.crypto.OpfParser;
import com.bramelia.android.account.Account;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import lombok.SneakyThrows;

public class EpubBook {
    public final File opfFile;
    public final OpfPackage opf;
    public final ArrayList<TocEntry> toc;
    public final DisplayOptions displayOptions;
    /**
     * Filled by paginate(); stays empty for fixed-layout books, so findPageIndex then always
     * throws.
     */
    private final ArrayList<ChapterPosition> pages;
    /**
     * Optional catalogue record; when null, metadata comes from the OPF and getFileKey returns
     * null.
     */
    public Book source;
    public File folder;

    /**
     * Set by readDisplayOptions when any rendition meta is found; it decides whether OPF values or
     * the iBooks display-options file supply the layout.
     */
    boolean hasRendition = false;

    public EpubBook(Context context, Book source, Account account) throws Exception {
        this(context, source.getFile().getAbsolutePath(), account, source);
    }

    /**
     * Fails at the first failed check, with a numbered message: missing path (101), path is a file
     * (102), no container.xml (103), OPF not found (104).
     */
    public EpubBook(Context context, String path, Account account, Book source) throws Exception {
        this.pages = new ArrayList<>();

        this.source = source;

        folder = new File(path);
        if (!folder.exists()) {
            throw new Exception("Error 101: file not found.");
        }

        if (folder.isFile()) {
            throw new Exception("Error 102: file is not folder.");
        }


        // container.xml is the fixed entry point of the folder; the rootfile path it names is
        // relative to the book folder.
        File containerFile = new File(folder.getAbsolutePath() + File.separator + "META-INF", "container.xml");
        if (!containerFile.exists()) {
            throw new Exception("Error 103: not an epub format. container.xml is missing");
        }

        String opfPath = OpfParser.readRootfilePath(containerFile);
        // For example, a rootfile of OEBPS/content.opf becomes folder/OEBPS/content.opf.
        this.opfFile = new File(folder.getAbsolutePath() + File.separator + opfPath);

        if (!this.opfFile.exists()) {
            throw new Exception("Error 104: opf is missing");
        }

        // opf must be assigned before readDisplayOptions and the TOC lookup, both of which read
        // it.
        this.opf = new OpfParser().parse(this.opfFile);

        this.displayOptions = readDisplayOptions(this.folder);

        // tocPath is relative to the OPF file's own folder, not to the book root.
        File tocFile = new File(this.opfFile.getParentFile(), this.opf.tocPath);


        System.out.println("Book details version : " + this.opf.version);
        // isTocEmpty is evaluated last, so when the version and key checks pass and the plain TOC
        // has entries, the else branch parses the same file again.
        ArrayList<TocEntry> t;
        // fall back to the decrypted TOC when the raw file yields no entries
        if (tocFile.exists() && this.opf.version >= 3f && getFileKey(context, account) != null && isTocEmpty(tocFile)) {
            // Decryption is tried only for version 3 or later and only when a file key exists.
            // Without a source book there is no key, so this branch is skipped.
            File decryptedToc = ChapterCipher.decryptHtml(context, tocFile, this.getFileKey(context, account), account.school);

            t = new EpubTocParser().parse(decryptedToc, this.opf.version);
        } else {
            if (tocFile.exists())
                t = new EpubTocParser().parse(tocFile, this.opf.version);
            else {
                // A missing TOC file gives an empty list rather than an error.
                t = new ArrayList<>();
            }
        }

        this.toc = t;


        // Pre-paginated or external books skip pagination and leave pages empty.
        if (!isFixedLayout()) {
            paginate();
        }

    }


    // one page per 2 KB of chapter file
    private int countPages(File file) {
        // Rounds up: 5000 bytes / 2048 = 2.44 gives 3 pages; a zero-length file gives 0 pages, so
        // that chapter gets no page entries.
        return (int) Math.ceil(file.length() / 2048f);
    }

    /**
     * Defaults are reflowable, auto and auto. Any meta holding an attribute whose value names a
     * rendition property sets that option from the meta's text, and a later match overwrites an
     * earlier one.
     */
    private DisplayOptions readDisplayOptions(File bookFolder) {
        String layout = "reflowable";
        String orientation = "auto";
        String spread = "auto";

        for (int i = 0; i < opf.metadata.metaElements.size(); i++) {
            MetaElement meta = opf.metadata.metaElements.get(i);
            for (int j = 0; j < meta.attributes.size(); j++) {
                Attribute attr = meta.attributes.get(j);
                if (attr.value.equalsIgnoreCase("rendition:layout")) {
                    hasRendition = true;
                    layout = meta.value;
                }
                if (attr.value.equalsIgnoreCase("rendition:orientation")) {
                    hasRendition = true;
                    orientation = meta.value;
                }
                if (attr.value.equalsIgnoreCase("rendition:spread")) {
                    hasRendition = true;
                    spread = meta.value;
                }
            }

        }
        // The iBooks display-options file in META-INF is read only when no rendition meta was
        // found.
        if (hasRendition) {

            return new DisplayOptions(layout, orientation, spread);
        }

        return OpfParser.parseDisplayOptions(new File(bookFolder.getAbsolutePath() + File.separator + "META-INF", "com.apple.ibooks.display-options.xml"));
    }

    /**
     * A parse exception counts as empty, so an unreadable plain TOC also leads to the decryption
     * attempt.
     */
    private boolean isTocEmpty(File tocFile) {
        ArrayList<TocEntry> t = null;
        try {
            t = new EpubTocParser().parse(tocFile, this.opf.version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return t == null || t.size() < 1;
    }

    /**
     * A spine chapter j with n pages adds n entries whose progress is i/n; for n = 3 that is 0,
     * 0.333 and 0.667.
     */
    private void paginate() throws Exception {
        int count = getChapterCount();
        for (int j = 0; j < count; j++) {
            File chapter = getChapterFile(j);

            double pageCount = countPages(chapter);
            for (int i = 0; i < pageCount; i++) {
                pages.add(new ChapterPosition((float) i / (float) pageCount, j, i + 1, (int) pageCount, count));
            }
        }

        // The whole list is reversed for right-to-left books, so index 0 becomes the last
        // chapter's last page.
        if (isRightToLeft()) {
            System.out.println("THE BOOK IS RTL");
            Collections.reverse(pages);
        } else {
            System.out.println("THE BOOK IS LTR");

        }
    }

    /**
     * Returns the first entry for the chapter: its first page for left-to-right books, its last
     * page after the right-to-left reversal. Throws when the chapter has no entries, such as a
     * zero-length file or any fixed-layout book.
     */
    public int findPageIndex(int chapterIndex) throws Exception {
        for (int i = 0; i < pages.size(); i++) {
            ChapterPosition page = pages.get(i);
            if (page.chapter == chapterIndex) {
                return i;
            }
        }

        throw new Exception("chapter not found");
    }

    @SneakyThrows
    public int findChapter(String href) {
        // The fragment and the directories are dropped, so "Text/ch02.xhtml#s1" is matched as
        // "ch02.xhtml" against manifest file names, ignoring case.
        String file = href.split("#")[0];
        String targetName = new File(file).getName();

        for (int j = 0; j < opf.manifest.size(); j++) {
            ManifestItem item = opf.manifest.get(j);
            String forCompareFileName = item.href.split("#")[0];
            String sourceName = new File(forCompareFileName).getName();

            if (targetName.equalsIgnoreCase(sourceName)) {
                // The result is a spine index, the same numbering that getChapterFile and
                // findPageIndex take.
                for (int i = 0; i < opf.spine.size(); i++) {
                    SpineItem spine = opf.spine.get(i);
                    if (item.id.equalsIgnoreCase(spine.idRef)) {
                        return i;
                    }
                }
                // Only the first manifest item with a matching name is tried; if its id is not in
                // the spine, the search stops and throws.
                break;
            }
        }

        throw new Exception("chapter not found");
    }

    public ArrayList<ChapterPosition> getPages() {
        return pages;
    }

    public ArrayList<TocEntry> getToc() {
        return toc;
    }

    /**
     * Looks up the spine entry's idRef in the manifest, then URL-decodes the href and resolves it
     * against the OPF folder; for example, "chapter%201.xhtml" becomes "chapter 1.xhtml". With a
     * non-empty manifest, an index outside the spine fails in opf.spine.get.
     */
    public File getChapterFile(int index) throws Exception {
        for (int j = 0; j < opf.manifest.size(); j++) {
            ManifestItem item = opf.manifest.get(j);
            if (item.id.equalsIgnoreCase(opf.spine.get(index).idRef)) {
                String decodedHref = URLDecoder.decode(item.href, "UTF-8");
                return new File(opfFile.getParentFile(), decodedHref);
            }
        }

        throw new Exception("chapter not found");
    }

    /**
     * A null coverPath makes the File constructor throw NullPointerException, which falls back to
     * the Book's cover; with no Book the result is null. A non-null path is returned whether or
     * not the file exists.
     */
    public File getCoverFile() {
        try {
            return new File(opfFile.getParentFile(), opf.metadata.coverPath);
        } catch (Exception e) {
            if (source != null) {
                return source.getCoverFile();
            }
        }

        return null;
    }

    public String getTitle() {
        if (source != null) {
            return source.getTitle();
        }
        return opf.metadata.title;
    }

    public String getBookTag() {
        if (source != null) {
            return source.getIsbn();
        } else {
            return opf.metadata.identifier;
        }
    }

    /**
     * Returns the Book id when a Book is attached, else the OPF identifier, else null. This value
     * is part of every preference key below, so changing it hides previously saved data.
     */
    public String getIdentifier() {
        if (source != null) {
            return source.getBookId();
        } else if (opf.metadata.identifier != null) {
            return opf.metadata.identifier;
        }

        return null;
    }

    public String getAuthor() {
        if (source != null) {
            return source.getAuthor();
        }
        return opf.metadata.author;
    }

    public String getPublisher() {
        return opf.metadata.publisher;
    }

    public String getIsbn() {
        return opf.metadata.identifier;
    }

    public String getLanguage() {
        return opf.metadata.language;
    }

    /**
     * Stored under TAG_HIGHLIGHT with key userId + getIdentifier(); loadHighlights reads the same
     * pair.
     */
    public void saveHighlights(Context context, String userId, ArrayList<Highlight> highlights) {
        PreferenceUtils.putObjectList(context, highlights, "TAG_HIGHLIGHT", userId + getIdentifier());
    }

    /**
     * A null read becomes an empty list, so callers can add to the result directly.
     */
    public ArrayList<Highlight> loadHighlights(Context context, String userId) {
        ArrayList<Highlight> highlights = PreferenceUtils.getObjectList(context, new TypeToken<ArrayList<Highlight>>() {
        }, "TAG_HIGHLIGHT", userId + getIdentifier());
        if (highlights == null)
            highlights = new ArrayList<>();

        return highlights;
    }

    public void saveBookmarks(Context context, String userId, ArrayList<Bookmark> bookmarks) {
        PreferenceUtils.putObjectList(context, bookmarks, "TAG_BOOKMARKS", userId + getIdentifier());
    }

    /**
     * Same tag as PdfBook's bookmarks; the keys match when userId equals the account username and
     * getIdentifier() returns the Book id.
     */
    public ArrayList<Bookmark> loadBookmarks(Context context, String userId) {
        ArrayList<Bookmark> bookmarks = PreferenceUtils.getObjectList(context, new TypeToken<ArrayList<Bookmark>>() {
        }, "TAG_BOOKMARKS", userId + getIdentifier());
        if (bookmarks == null) bookmarks = new ArrayList<>();

        return bookmarks;
    }

    /**
     * The page index and the in-chapter progress from saveChapterProgress are separate
     * preferences; restoring a position takes both.
     */
    public void saveLastVisitedPage(Context context, String userId, int page) {
        PreferenceUtils.putInt(context, page, "TAG_LASTVISTEDPAGE", userId + getIdentifier());
    }

    public int getLastVisitedPage(Context context, String userId) {
        return PreferenceUtils.getInt(context, "TAG_LASTVISTEDPAGE", userId + getIdentifier());
    }

    public void saveChapterProgress(Context context, String userId, float progress) {
        PreferenceUtils.putFloat(context, progress, "TAG_LASTVISTEDPAGE_INCHAPTER", userId + getIdentifier());
    }

    public float getLastVisitedPageInChapter(Context context, String userId) {
        return PreferenceUtils.getFloat(context, "TAG_LASTVISTEDPAGE_INCHAPTER", userId + getIdentifier());
    }

    public void saveFontSize(Context context, String userId, int percentage) {
        PreferenceUtils.putInt(context, percentage, "TAG_FONTSETTING_SIZE", userId + getIdentifier());
    }

    /**
     * A 0 read back is treated as unset and becomes 100 percent.
     */
    public int getFontSize(Context context, String userId) {
        int percentage = PreferenceUtils.getInt(context, "TAG_FONTSETTING_SIZE", userId + getIdentifier());
        if (percentage == 0) return 100;

        return percentage;
    }

    public void saveFontFace(Context context, String userId, int fontFace) {
        PreferenceUtils.putInt(context, fontFace, "TAG_FONTSETTING_FACE", userId + getIdentifier());
    }

    /**
     * A 0 passes through unchanged; FontSetting reads face, align and theme 0 as no override.
     */
    public int getFontFace(Context context, String userId) {
        int fontFace = PreferenceUtils.getInt(context, "TAG_FONTSETTING_FACE", userId + getIdentifier());
        if (fontFace == 0) return 0;

        return fontFace;
    }

    public void saveFontAlign(Context context, String userId, int fontAlign) {
        PreferenceUtils.putInt(context, fontAlign, "TAG_FONTSETTING_ALIGN", userId + getIdentifier());
    }

    public int getFontAlign(Context context, String userId) {
        int fontAlign = PreferenceUtils.getInt(context, "TAG_FONTSETTING_ALIGN", userId + getIdentifier());
        if (fontAlign == 0) return 0;

        return fontAlign;
    }

    public void saveFontTheme(Context context, String userId, int fontTheme) {
        PreferenceUtils.putInt(context, fontTheme, "TAG_FONTSETTING_THEME", userId + getIdentifier());
    }

    public int getFontTheme(Context context, String userId) {
        int fontTheme = PreferenceUtils.getInt(context, "TAG_FONTSETTING_THEME", userId + getIdentifier());
        if (fontTheme == 0) return 0;

        return fontTheme;
    }

    public void saveFontSpacing(Context context, String userId, float spacing) {
        PreferenceUtils.putFloat(context, spacing, "TAG_FONTSETTING_SPACE", userId + getIdentifier());
    }

    /**
     * A 0 becomes 0.5, and FontSetting.getLineSpacingValue turns any value below 1 into no spacing
     * value.
     */
    public float getLineSpacing(Context context, String userId) {
        float spacing = PreferenceUtils.getFloat(context, "TAG_FONTSETTING_SPACE", userId + getIdentifier());
        if (spacing == 0) {
            return (0.5f);
        }

        return spacing;
    }

    /**
     * Arguments follow FontSetting's constructor order: face, align, size, theme, spacing.
     */
    public FontSetting getFontSettings(Context context, String userId) {
        return new FontSetting(getFontFace(context, userId),
                getFontAlign(context, userId),
                getFontSize(context, userId),
                getFontTheme(context, userId),
                getLineSpacing(context, userId));
    }

    /**
     * No Book means no key, which turns off the encrypted-TOC path in the constructor.
     */
    public String getFileKey(Context context, Account account) {
        if (source != null) {
            return source.getFileKey(context, account);
        }

        return null;
    }

    public int getChapterCount() {
        return opf.spine.size();
    }

    /**
     * An error while resolving the chapter gives 1 page instead of throwing.
     */
    public int getChapterPageCount(int index) {
        try {
            File file = getChapterFile(index);
            return countPages(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * External books count as fixed layout whatever the OPF layout says.
     */
    public boolean isFixedLayout() {
        return (isExternal() || displayOptions.layout.equalsIgnoreCase("pre-paginated"));
    }

    /**
     * Returns 1 when the app is portrait-only or the book says portrait, 2 for landscape, and 0
     * for anything else, including the default auto.
     */
    public int getOrientation(Context context) {
        if (context.getResources().getBoolean(BoolIds.portrait_only)) {
            return 1;
        }

        if (displayOptions.orientation.equalsIgnoreCase("landscape")) {
            return 2;
        }

        if (displayOptions.orientation.equalsIgnoreCase("portrait")) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns 0 when spread is none, the app is portrait-only or the book is external; then 1 for
     * landscape, 2 for portrait, 3 for both, and 4 for any other value, such as the default auto.
     */
    public int getSpreadMode(Context context) {
        if (displayOptions.spread.equalsIgnoreCase("none") || context.getResources().getBoolean(BoolIds.portrait_only) || isExternal())
            return 0;

        if (displayOptions.spread.equalsIgnoreCase("landscape")) {
            return 1;
        }

        if (displayOptions.spread.equalsIgnoreCase("portrait")) {
            return 2;
        }

        if (displayOptions.spread.equalsIgnoreCase("both")) {
            return 3;
        }

        return 4;
    }

    public boolean isExternal() {
        if (source != null) {
            return source.isDigimag();
        }

        return false;
    }

    /**
     * Only an OPF direction of "rtl", in any case, counts; a null direction means left to right.
     */
    public boolean isRightToLeft() {


        if (opf.direction != null) {
            return opf.direction.equalsIgnoreCase("rtl");
        }

        return false;
    }


}
