/*
 * One entry of EpubBook's flat page list: the chapter's spine index and how far through that
 * chapter the page starts.
 */
package com.bramelia.android.reader.Models;

public class ChapterPosition {
    public float progress;
    public int chapter;

    public ChapterPosition(float progress, int chapter, int page, int totalPagesInChapter, int totalChapter) {
        this.progress = progress;
        this.chapter = chapter;
    }

}
