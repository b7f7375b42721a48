/*
 * Holds one row of the search list: a chapter index or marker value, the query, and the snippet
 * text.
 */
package com.bramelia.android.reader.Models;

/**
 * One search hit: pos is the chapter index (-1 marks the loading row, -2 the no-results row),
 * text the snippet around the match.
 */
public class SearchResult {

    public int pos;
    public String query;
    /**
     * Read-only once constructed, unlike pos and query.
     */
    private String text;

    public SearchResult(int pos, String query, String text) {
        this.pos = pos;
        this.query = query;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
