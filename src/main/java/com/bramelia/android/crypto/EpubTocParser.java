/*
 * Builds the table of contents for an EPUB book as a tree of TocEntry objects. For a package
 * version below 3.0 the file is read as an NCX document with a pull parser, descending from ncx to
 * navMap to navPoint, where nested navPoints become sub-entries. For 3.0 and above it is parsed as
 * HTML with Jsoup, reading the ordered list under the element marked epub:type "toc", and falling
 * back to the "page-list" list when that yields no entries. Each entry's reference is resolved
 * against the directory of the parsed file, which parse stores in a field that the helpers read,
 * so parse must run before any of them.
 */
package com.bramelia.android.crypto;

import android.util.Xml;

import com.bramelia.android.reader.Models.TocEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpubTocParser {
    /**
     * Selects the HTML navigation path in parse when true.
     */
    private boolean epub3;
    /**
     * Parsed file whose parent directory is the base for each entry's reference; readNavPoint and
     * parseListItems read it, so parse must set it first.
     */
    private File contentFile;

    public EpubTocParser() {
    }

    public ArrayList<TocEntry> parse(File contentFile, float opfVersion) throws IOException, XmlPullParserException {
        this.contentFile = contentFile;
        // Example: 2.0 keeps the NCX path, while 3.0 or 3.1 switches to Jsoup.
        if (opfVersion >= 3.0f) {
            epub3 = true;
        }
        //read toc
        if (epub3)
            return parseToc(contentFile);

        InputStream in = null;
        try {
            in = new FileInputStream(contentFile);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, tags are matched by their plain names such as "navMap".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            // Moves to the root start tag, which readNcx requires to be ncx.
            parser.nextTag();
            return readNcx(parser);
        } finally {
            if (in != null) in.close();
        }

    }

    private ArrayList<TocEntry> readNcx(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stays null if the document has no navMap element.
        ArrayList<TocEntry> result = null;
        parser.require(XmlPullParser.START_TAG, null, "ncx");
        // The loop stops at the END_TAG of ncx, because each child start tag is consumed in full
        // by readNavMap or skipElement before the next event is read.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the navMap tag
            if (name.equals("navMap")) {
                // If several navMap elements exist, only the last one is returned.
                result = readNavMap(parser);
            } else {
                OpfParser.skipElement(parser);
            }
        }
        return result;
    }

    private ArrayList<TocEntry> readNavMap(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "navMap");
        ArrayList<TocEntry> tocentries = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("navPoint")) {
                tocentries.add(readNavPoint(parser));
            } else {
                OpfParser.skipElement(parser);
            }
        }
        return tocentries;
    }

    /**
     * Recurses for nested navPoint children, so the returned entry holds a tree of sub-entries in
     * document order; a missing navLabel or content leaves label or reference null.
     */
    private TocEntry readNavPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "navPoint");
        String id = null;
        String playorder = null;
        String label = null;
        File reference = null;
        id = parser.getAttributeValue(null, "id");
        playorder = parser.getAttributeValue(null, "playOrder");
        ArrayList<TocEntry> subentries = new ArrayList<>();
        String name;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("navLabel")) {
                label = readNavLabel(parser);
            } else if (name.equals("content")) {
                // src is resolved relative to the parsed file's directory, e.g.
                // "text/ch1.xhtml#s2" beside /book/OEBPS/toc.ncx gives
                // /book/OEBPS/text/ch1.xhtml#s2, with the fragment kept in the path.
                reference = new File(contentFile.getParentFile(), readContentSrc(parser));
            } else if (name.equals("navPoint")) {
                subentries.add(readNavPoint(parser));
            } else {
                OpfParser.skipElement(parser);
            }
        }
        return new TocEntry(id, playorder, label, reference, subentries);
    }

    /**
     * Reads the src attribute and then advances to the closing content tag; the final require
     * throws if content has a child element instead.
     */
    private String readContentSrc(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "content");
        String tag = parser.getName();
        String src = null;
        if (tag.equals("content")) {
            src = parser.getAttributeValue(null, "src");
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "content");
        return src;
    }

    /**
     * Returns the text of the last text child, or null when there is none.
     */
    private String readNavLabel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "navLabel");
        String label = null;
        String name;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("text")) {
                label = OpfParser.readTagText(parser, "text");
            } else {
                OpfParser.skipElement(parser);
            }
        }
        return label;
    }

    /**
     * Any failure, such as no toc element or no ol inside it, is printed and leaves an empty list,
     * which then triggers the page-list fallback.
     */
    private ArrayList<TocEntry> parseToc(File contentFile) {
        ArrayList<TocEntry> result = new ArrayList<>();
        try {
            Element element = Jsoup.parse(contentFile, "UTF-8").getElementsByAttributeValue("epub:type", "toc").get(0);
            // getElementsByTag searches descendants in document order, so index 0 is the first,
            // outermost ordered list.
            element = element.getElementsByTag("ol").get(0);
            result = parseListItems(element);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result.size() == 0) {
            return parsePageList(contentFile);
        } else {
            return result;
        }
    }

    /**
     * Returns an empty list if the page-list element or its list is missing.
     */
    private ArrayList<TocEntry> parsePageList(File contentFile) {
        ArrayList<TocEntry> result = new ArrayList<>();
        try {
            Element element = Jsoup.parse(contentFile, "UTF-8").getElementsByAttributeValue("epub:type", "page-list").get(0);
            element = element.getElementsByTag("ol").get(0);
            result = parseListItems(element);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each child of the list becomes one entry: its first child element supplies href and label,
     * and a second child, if present, is parsed recursively as the nested list. A list item with
     * no child elements makes get(0) throw, which the callers catch, so their whole result becomes
     * empty.
     */
    private ArrayList<TocEntry> parseListItems(Element element) {
        ArrayList<TocEntry> result = new ArrayList<TocEntry>();
        ArrayList<Element> children = element.children();
        for (int i = 0; i < children.size(); i++) {
            Element listitem = children.get(i);
            // attr returns an empty string rather than null when the item has no id.
            String id = listitem.attr("id");
            ArrayList<Element> listchildren = listitem.children();
            Element link = listchildren.get(0);
            File reference = new File(contentFile.getParentFile(), link.attr("href"));
            String label = link.text();
            ArrayList<TocEntry> subentries = new ArrayList<TocEntry>();
            if (listchildren.size() > 1) {
                subentries = parseListItems(listchildren.get(1));
            }
            result.add(new TocEntry(id, null, label, reference, subentries));
        }
        return result;
    }
}
