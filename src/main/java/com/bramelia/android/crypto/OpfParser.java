/*
 * Parses EPUB XML with Android's pull parser, with namespace processing turned off. Tags are
 * therefore matched by their literal names, and the "opf:"-prefixed forms are accepted next to the
 * plain ones. parse opens the package file and hands it to readPackage, which sends metadata,
 * manifest and spine to their readers; resolveCover then fills in the TOC and cover paths from the
 * manifest. The instance fields tocId, coverId and direction are written while those sections are
 * read and are used by resolveCover. They are never reset, so values from an earlier parse carry
 * over into the next one. The static readRootfilePath and parseDisplayOptions read container and
 * display-options files on their own.
 */
package com.bramelia.android.crypto;

import android.util.Xml;

import com.bramelia.android.reader.Models.Attribute;
import com.bramelia.android.reader.Models.DisplayOption;
import com.bramelia.android.reader.Models.DisplayOptions;
import com.bramelia.android.reader.Models.ManifestItem;
import com.bramelia.android.reader.Models.OpfMetadata;
import com.bramelia.android.reader.Models.MetaElement;
import com.bramelia.android.reader.Models.OpfPackage;
import com.bramelia.android.reader.Models.SpineItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpfParser {
    /**
     * This is replaced on every spine that is read. tocId becomes "nav" when a manifest item has
     * nav properties, and otherwise takes the spine's toc attribute if it is still null. coverId
     * comes from a "cover-image" item property or from a meta element whose attribute value is
     * "cover".
     */
    private ArrayList<SpineItem> spine;
    private String tocId;
    private String coverId;
    private String direction;

    /**
     * An absent attribute gives -1, which readPackage rejects. A non-numeric value throws
     * NumberFormatException. For example, "3.0" gives 3.0f, which counts as version 3 or later.
     */
    private float parseVersion(XmlPullParser parser) {

        String version = parser.getAttributeValue(null, "version");
        return version == null ? -1 : Float.parseFloat(version);

    }

    /**
     * For version 3 and later, each item's properties value is compared with tocId and coverId, so
     * it only matches when those fields hold property words such as "nav" or "cover-image". For
     * earlier versions the item id is compared. Example: an EPUB 2 file with <meta name="cover"
     * content="img1"/> sets coverId to "img1", and the item with id "img1" supplies coverPath.
     * When several items match, the last one wins.
     */
    private OpfPackage resolveCover(OpfPackage aPackage) {
        ManifestItem manifestItem;
        String id;
        String properties;

        for (int i = 0; i < aPackage.manifest.size(); i++) {
            manifestItem = aPackage.manifest.get(i);
            id = manifestItem.id;
            properties = manifestItem.properties;

            if (aPackage.version >= 3) {
                if (properties != null && properties.equalsIgnoreCase(tocId)) {
                    aPackage.tocPath = manifestItem.href;
                }
                if (properties != null) {
                    if (properties.equalsIgnoreCase(coverId)) {
                        aPackage.metadata.coverPath = manifestItem.href;
                    }
                }
            } else {
                if (id != null && id.equalsIgnoreCase(tocId)) {
                    aPackage.tocPath = manifestItem.href;
                }
                if (id != null && id.equalsIgnoreCase(coverId)) {
                    aPackage.metadata.coverPath = manifestItem.href;
                }
            }
        }
        return aPackage;
    }


    /**
     * An empty element gives "": readText then stops on the end tag, which the second require
     * accepts. An element with child elements makes readText or the second require throw.
     */
    public static String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }


    /**
     * Each require that names the wrong tag throws XmlPullParserException, and the catch then
     * tries the prefixed name. When neither name matches, the second exception propagates. The toc
     * attribute is used only when the manifest has not already set tocId to "nav", which depends
     * on the manifest coming first in the file. direction is taken from the first spine read and
     * also copied into opfPackage.
     */
    private ArrayList<SpineItem> readSpine(XmlPullParser parser, OpfPackage opfPackage) throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, null, "spine");
        } catch (Exception e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:spine");
        }

        spine = new ArrayList<>();
        if (tocId == null) {
            tocId = parser.getAttributeValue(null, "toc");
        }
        if (direction == null) {
            opfPackage.direction = direction = parser.getAttributeValue(null, "page-progression-direction");
        }

        String name;

        // Every child element is read up to its own end tag, by readItemRef or skipElement. The
        // first END_TAG this loop sees is therefore the spine's own, which ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            switch (name) {
                case "itemref":
                case "opf:itemref":
                    spine.add(readItemRef(parser));
                    break;
                default:
                    skipElement(parser);
            }
        }
        for (int x = 0; x < spine.size(); x++) {
            System.out.println("Spine item " + x + " : " + spine.get(x).idRef);
        }
//        this seems to be the book direction
        if (direction != null && direction.equals("rtl")) {
            System.out.println("Book is RTL");
        } else {
            System.out.println("Book is LTR");
        }
        return spine;
    }


    /**
     * Options are collected for every platform, but only the first platform is applied. A file
     * with no platform element throws IndexOutOfBoundsException at platforms.get(0). Names are
     * matched with contains, in the order fixed-layout, orientation-lock, spread, and a later
     * option overwrites an earlier one. Example: fixed-layout=true and
     * orientation-lock=landscape-only give ("pre-paginated", "landscape", "auto").
     */
    private static DisplayOptions readDisplayOptions(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<ArrayList<DisplayOption>> platforms = null;
        platforms = new ArrayList<>();

        String name;
        parser.require(XmlPullParser.START_TAG, null, "display_options");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            switch (name) {
                case "platform":
                    platforms.add(readPlatform(parser));
                    break;
                default:
                    skipElement(parser);
            }

        }
        String fixedLayout = "false";
        String orientationLock = "none";
        String spread = "auto";
        ArrayList<DisplayOption> options = null;
        DisplayOption displayOption;
        for (int i = 0; i < 1; i++) {
            options = platforms.get(i);
            for (int x = 0; x < platforms.get(i).size(); x++) {
                displayOption = options.get(x);
                if (displayOption.name.contains("fixed-layout")) {
                    fixedLayout = displayOption.value;
                } else if (displayOption.name.contains("orientation-lock")) {
                    orientationLock = displayOption.value;
                } else if (displayOption.name.contains("spread")) {
                    spread = displayOption.value;
                }

            }
        }

        // Only "true" switches to a fixed layout; any other value, including the default "false",
        // gives "reflowable".
        fixedLayout = fixedLayout.equalsIgnoreCase("true") ? "pre-paginated" : "reflowable";

        orientationLock = orientationLock.contains("portrait") ? "portrait" : orientationLock.contains("landscape") ? "landscape" : "auto";

        if (spread.equalsIgnoreCase("true")) {
            spread = "both";
        } else if (spread.equalsIgnoreCase("false")) {
            spread = "none";
        } else {
            spread = "auto";
        }
        return new DisplayOptions(fixedLayout, orientationLock, spread);
    }


    /**
     * Returns the full-path attribute of the first rootfile inside rootfiles, or null when there
     * is none. The stream is closed in finally on every path, including the early return.
     */
    public static String readRootfilePath(File container) throws IOException, XmlPullParserException {
        InputStream in = new FileInputStream(container);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "container");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("rootfiles")) {
                    // This inner loop ends on the end tag of rootfiles; the outer loop then goes
                    // on with the container's other children.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if (parser.getName().equals("rootfile")) {
                            return parser.getAttributeValue(null, "full-path");
                        }
                        skipElement(parser);
                    }
                } else {
                    skipElement(parser);
                }
            }
            // no rootfile found
            return null;
        } finally {
            in.close();

        }

    }

    /**
     * Any exception gives the defaults ("reflowable", "auto", "auto"), including a missing file,
     * malformed XML or a missing platform. These are the same values readDisplayOptions produces
     * when no options are set.
     */
    public static DisplayOptions parseDisplayOptions(File displayOptions) {
        try {
            InputStream in = new FileInputStream(displayOptions);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                return readDisplayOptions(parser);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return new DisplayOptions("reflowable", "auto", "auto");
        }

    }


    /**
     * Items keep the order they have in the file. Non-item children are skipped entirely.
     */
    private ArrayList<ManifestItem> readManifest(XmlPullParser parser) throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, null, "manifest");
        } catch (Exception e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:manifest");
        }
        ArrayList<ManifestItem> items = new ArrayList<>();
        String name;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();

            switch (name) {
                case "item":
                case "opf:item":
                    items.add(readManifestItem(parser));
                    break;


                default:
                    skipElement(parser);
            }


        }
        return items;
    }


    /**
     * After the require succeeds, the contains check always passes. properties is compared as a
     * whole string, so a value such as "nav scripted" does not set tocId. The item must have no
     * child elements: if nextTag lands on a start tag, the end-tag require throws.
     */
    private ManifestItem readManifestItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, null, "item");
        } catch (Exception e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:item");
        }
        String id = null;
        String href = null;
        String mediaType = null;
        String properties = null;
        if (parser.getName().contains("item")) {
            href = parser.getAttributeValue(null, "href");
            id = parser.getAttributeValue(null, "id");
            mediaType = parser.getAttributeValue(null, "media-type");
            properties = parser.getAttributeValue(null, "properties");
            if (properties != null) {
                if (properties.equalsIgnoreCase("nav")) {
                    tocId = "nav";
                }
                if (properties.equalsIgnoreCase("cover-image")) {
                    coverId = properties;
                }

            }
            parser.nextTag();
        }
        try {
            parser.require(XmlPullParser.END_TAG, null, "item");
        } catch (Exception e) {
            parser.require(XmlPullParser.END_TAG, null, "opf:item");
        }

        return new ManifestItem(href, id, mediaType, properties);

    }


    /**
     * For each dc element, only its last occurrence is kept, so with several dc:creator elements
     * the last one becomes bookAuthor. bookTitleDir takes the dir attribute of the first title
     * that has one, or the text of a child "dir" element; a later "dir" element overwrites it.
     */
    private OpfMetadata readMetadata(XmlPullParser parser) throws IOException, XmlPullParserException {

        try {
            parser.require(XmlPullParser.START_TAG, null, "metadata");
        } catch (Exception e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:metadata");
        }
        ArrayList<MetaElement> metaEls = new ArrayList<>();

        String bookTitle = null;
        String bookTitleDir = null;
        String bookAuthor = null;
        String bookPublisher = null;
        String language = null;
        String uid = null;
        String subject = null;
        String description = null;
        String contributor = null;
        String date = null;
        String type = null;
        String format = null;
        String source = null;
        String relation = null;
        String coverage = null;
        String rights = null;

        String name;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            switch (name) {
                case "dc:title":
                    if (bookTitleDir == null) {
                        bookTitleDir = parser.getAttributeValue(null, "dir");
                    }
                    bookTitle = readTagText(parser, "dc:title");
                    break;
                case "dir":
                    bookTitleDir = readTagText(parser, "dir");
                    System.out.println("Dir title 2: " + bookTitleDir);
                    break;
                case "dc:creator":
                    bookAuthor = readTagText(parser, "dc:creator");
                    break;
                case "dc:language":
                    language = readTagText(parser, "dc:language");
                    break;
                case "dc:identifier":
                    uid = readTagText(parser, "dc:identifier");
                    break;
                case "dc:publisher":
                    bookPublisher = readTagText(parser, "dc:publisher");
                    break;
                case "dc:subject":
                    subject = readTagText(parser, "dc:subject");
                    break;
                case "dc:description":
                    description = readTagText(parser, "dc:description");
                    break;
                case "dc:contributor":
                    contributor = readTagText(parser, "dc:contributor");
                    break;
                case "dc:date":
                    date = readTagText(parser, "dc:date");
                    break;
                case "dc:type":
                    type = readTagText(parser, "dc:type");
                    break;
                case "dc:format":
                    format = readTagText(parser, "dc:format");
                    break;
                case "dc:source":
                    source = readTagText(parser, "dc:source");
                    break;
                case "dc:relation":
                    relation = readTagText(parser, "dc:relation");
                    break;
                case "dc:coverage":
                    coverage = readTagText(parser, "dc:coverage");
                    break;
                case "dc:rights":
                    rights = readTagText(parser, "dc:rights");
                    break;
                case "opf:meta":
                case "meta":
                    metaEls.add(readMeta(parser));
                    break;
                default:
                    skipElement(parser);

            }
        }

        return new OpfMetadata(bookTitle, bookTitleDir, bookAuthor, bookPublisher, language, uid, subject, description, contributor, date, type, format, source, relation, coverage, rights, metaEls);
    }

    /**
     * Every attribute is stored in the MetaElement. Any attribute whose value is "cover", compared
     * without case, sets coverId to the element's content attribute, or to null when content is
     * missing. An attribute that throws is skipped and the rest are still read. A self-closing
     * meta ends up with value "".
     */
    private MetaElement readMeta(XmlPullParser parser) throws IOException, XmlPullParserException {

        try {
            parser.require(XmlPullParser.START_TAG, null, "meta");
        } catch (XmlPullParserException e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:meta");
        }


        String value = null;
        String name = parser.getName();

        ArrayList<Attribute> attributes = new ArrayList<>();
        if (name.contains("meta")) {
            String attributeName;
            String attributeValue;
            for (int x = 0; x < parser.getAttributeCount(); x++) {
                try {
                    attributeName = parser.getAttributeName(x);
                    attributeValue = parser.getAttributeValue(x);
                    attributes.add(new Attribute(attributeName, attributeValue));
                    if (attributeValue.equalsIgnoreCase("cover")) {
                        coverId = parser.getAttributeValue(null, "content");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            value = readText(parser);

        }
        try {
            parser.require(XmlPullParser.END_TAG, null, "meta");
        } catch (XmlPullParserException e) {
            parser.require(XmlPullParser.END_TAG, null, "opf:meta");
        }
        return new MetaElement(attributes, value);
    }


    /**
     * A missing or non-numeric version stops the parse with an exception. resolveCover runs only
     * after every section has been read, so tocId and coverId from any part of the file are
     * available to it. Its return value is ignored because it changes opfPackage in place.
     */
    private OpfPackage readPackage(XmlPullParser parser) throws Exception {
        OpfPackage opfPackage = new OpfPackage();
        try {
            parser.require(XmlPullParser.START_TAG, null, "package");

        } catch (Exception e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:package");
        }

        opfPackage.version = parseVersion(parser);
        if (opfPackage.version == -1) {
            throw new Exception("no version found");
        }


        String name;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }


            name = parser.getName();
            switch (name) {
                case "metadata":
                case "opf:metadata":
                    opfPackage.metadata = readMetadata(parser);
                    break;
                case "manifest":
                case "opf:manifest":
                    opfPackage.manifest = readManifest(parser);
                    break;
                case "spine":
                case "opf:spine":
                    opfPackage.spine = readSpine(parser, opfPackage);
                    break;

                default:
                    skipElement(parser);
            }

        }
        resolveCover(opfPackage);
        return opfPackage;
    }

    private static ArrayList<DisplayOption> readPlatform(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "platform");
        ArrayList<DisplayOption> options = null;
        String name;
        options = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();

            switch (name) {
                case "option":
                    options.add(readOption(parser));
                    break;
                default:
                    skipElement(parser);
            }

        }
        return options;
    }

    /**
     * The name comes from the name attribute and the value from the element's text. An option with
     * no text gets "".
     */
    private static DisplayOption readOption(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "option");

        String name = null;
        String value = null;

        if (parser.getName().contains("option")) {
            name = parser.getAttributeValue(null, "name");
            value = readTagText(parser, "option");
        }
        parser.require(XmlPullParser.END_TAG, null, "option");
        return new DisplayOption(name, value);
    }


    /**
     * linear is null when the attribute is absent. As with manifest items, an itemref with child
     * elements fails the end-tag check.
     */
    private SpineItem readItemRef(XmlPullParser parser) throws IOException, XmlPullParserException {

        try {
            parser.require(XmlPullParser.START_TAG, null, "itemref");
        } catch (Exception e) {
            parser.require(XmlPullParser.START_TAG, null, "opf:itemref");
        }
        String idRef = null;
        String linear = null;

        if (parser.getName().contains("itemref")) {
            idRef = parser.getAttributeValue(null, "idref");
            linear = parser.getAttributeValue(null, "linear");
            parser.nextTag();
        }
        try {
            parser.require(XmlPullParser.END_TAG, null, "itemref");
        } catch (Exception e) {
            parser.require(XmlPullParser.END_TAG, null, "opf:itemref");
        }
        return new SpineItem(idRef, linear);
    }

    /**
     * Returns "" when the next event is not text, and the parser stays on that event, for example
     * the end tag of an empty element. After text, nextTag moves on to the following tag and
     * throws if more non-whitespace text comes first.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * The parser must be on a START_TAG. Depth counts nested tags until the matching end tag is
     * reached. Example: for <a><b/></a>, the start of b gives depth 2, the end of b 1 and the end
     * of a 0, which leaves the parser on a's end tag.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * The stream is closed in finally whether readPackage returns or throws. Unlike
     * parseDisplayOptions, exceptions reach the caller.
     */
    public OpfPackage parse(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readPackage(parser);
        } finally {
            in.close();
        }
    }

}
