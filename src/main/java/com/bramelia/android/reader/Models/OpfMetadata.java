/*
 * Holds the parts of an OPF package's metadata the reader keeps: five Dublin Core strings, the
 * list of meta elements and a cover path.
 */
package com.bramelia.android.reader.Models;

import java.util.ArrayList;

/**
 * The OPF metadata block: the Dublin Core fields EpubBook reads, the meta elements and the cover
 * path that OpfParser resolves from the manifest.
 */
public class OpfMetadata {

    public String title, author, publisher, language, identifier;
    /**
     * Not set by the constructor; it stays null until assigned directly.
     */
    public String coverPath;
    /**
     * The constructor stores the list it is given, not a copy.
     */
    public ArrayList<MetaElement> metaElements;

    public OpfMetadata(String title, String titleDir, String author, String publisher, String language, String identifier,
                       String subject, String description, String contributor, String date, String type, String format,
                       String source, String relation, String coverage, String rights, ArrayList<MetaElement> metaElements) {
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.language = language;
        this.identifier = identifier;
        this.metaElements = metaElements;
    }
}
