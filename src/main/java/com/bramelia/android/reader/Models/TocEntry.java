/*
 * A table-of-contents node with a title, a target file and nested children; EpubTocParser builds
 * these and EpubBook.toc holds them.
 */
package com.bramelia.android.reader.Models;

import java.io.File;
import java.util.ArrayList;

public class TocEntry {

    public String title;
    public File file;
    public ArrayList<TocEntry> children;

    public TocEntry(String id, String playOrder, String title, File file, ArrayList<TocEntry> children) {
        this.title = title;
        this.file = file;
        this.children = children;
    }


}
