/*
 * Drives a SearchView's suggestion dropdown as a full-text search over the open book's chapters.
 * The cursor holds only row ids, and the SearchResult shown in a row is taken from the results
 * list at the cursor's position. For that reason updateResults swaps list and cursor together and
 * sizes the dropdown to at most three rows. Submitting a query first shows a single loading row,
 * then scans chapters on a background executor and replaces it with the matches or a single
 * no-results row. Choosing a match hands it to the SearchResultListener and collapses the search
 * view.
 */
package com.bramelia.android.reader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.bramelia.android.DimenRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.crypto.ChapterCipher;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.SearchResult;

import java.util.ArrayList;

public class SearchSuggestionsAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {

    /**
     * Parallel to the cursor: row i of the cursor shows results.get(i).
     */
    private ArrayList<SearchResult> results;
    private SearchView searchView;
    private SearchResultListener listener;

    public SearchSuggestionsAdapter(Context context, SearchView searchView, int layout, Cursor c, int flags, SearchResultListener listener) {
        super(context, layout, c, flags);
        this.listener = listener;
        this.searchView = searchView;
        this.results = new ArrayList<>();
    }

    public static void setup(final ReaderActivity activity, final SearchView searchView, SearchResultListener listener) {
        if(searchView == null) return;
        AutoCompleteTextView searchAutoComplete = searchView.findViewById(IdResources.search_src_text);
        // Sets the dropdown to the cell-height dimension; updateResults later multiplies that
        // value by the row count.
        searchAutoComplete.setDropDownHeight((int) activity.getResources().getDimension(DimenRes.reader_searchview_cellHight));
        searchView.setQueryHint(activity.getString(StringIds.common_search));
        final SearchSuggestionsAdapter adapter = new SearchSuggestionsAdapter(activity, searchView, LayoutIds.reader_search_item, null,
                FLAG_REGISTER_CONTENT_OBSERVER, listener);
        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Any edit to the text clears the suggestions. With zero results the dropdown
                // height becomes zero.
                adapter.updateResults(new MatrixCursor(new String[]{BaseColumns._ID, ""}), new ArrayList<SearchResult>());
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    // Search failures are swallowed so the keyboard is still hidden below.
                    search(query);
                } catch (Exception e) {e.printStackTrace();}
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            private void search(final String query) {
                if(query.isEmpty()) return;
                final ArrayList<SearchResult> interimResults = new ArrayList<>();
                // A placeholder with pos -1, which bindView shows as a loading row. The cursor
                // gets one row per list entry so positions line up.
                interimResults.add(new SearchResult(-1, null, null));
                MatrixCursor interimCursor = new MatrixCursor(new String[]{BaseColumns._ID, ""});
                for (int i = 0; i < interimResults.size(); i++) {
                    interimCursor.addRow(new Object[]{i, ""});
                }
                adapter.updateResults(interimCursor, interimResults);
                new AsyncTask<String, Integer, ArrayList<SearchResult>>() {
                    @Override
                    protected ArrayList<SearchResult> doInBackground(String[] s) {
                        ArrayList<SearchResult> results = new ArrayList<>();
                        try {
                            // Scans every chapter of the book. Tags and the head
                            // section are removed and the text is lowercased, so matching ignores
                            // case and snippets come out lowercase.
                            for (int i = 0; i < activity.bookModel.getChapterCount(); i++) {
                                String html = AppUtils.stripHtml(AppUtils.readFile(activity.getFileKey() == null ? activity.bookModel.getChapterFile(i) : ChapterCipher.decryptHtml(activity, activity.bookModel.getChapterFile(i), activity.getFileKey(), activity.currentUser.school)));
                                // Head blocks are removed before the general tag pass so text
                                // inside them is not searchable. The lazy pattern spans line
                                // breaks and stops at the first closing tag.
                                html = html.replaceAll("<head>(?:.|\\n|\\r)+?</head>", "");
                                html = html.replaceAll("<[^>]+>", "");
                                html = html.toLowerCase();
                                int index = html.indexOf(query.toLowerCase());
                                while (index >= 0 && index > -1) {
                                    // snippet: up to 20 characters before the match and 40 after it
                                    int resultStartIndex = index - 20 > -1 ? index - 20 : 0;
                                    // If the 40-character tail would run past the end, the tail is
                                    // dropped entirely. With 1000 characters, a 3-character match
                                    // at 980 gives 980 + 43 = 1023, so the snippet is 960..983.
                                    int resultEndIndex =  index + query.length() + 40 < html.length() ? index + query.length() + 40 : index + query.length();
                                    String text = html.substring(resultStartIndex, resultEndIndex);
                                    results.add(new SearchResult(i, query, text));
                                    // Searching again from index + 1 counts overlapping matches,
                                    // so aa in aaa gives two results.
                                    index = html.indexOf(query.toLowerCase(), index + 1);
                                }
                            }
                        } catch (Exception e) {
                            // An error stops the scan, but matches found so far are still
                            // returned.
                            e.printStackTrace();
                        }
                        return results;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<SearchResult> r) {
                        if(r.size() == 0) {
                            // pos -2 marks the no-results row.
                            r.add(new SearchResult(-2, null, null));
                        }
                        MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, ""});
                        for (int i = 0; i < r.size(); i++) {
                            c.addRow(new Object[]{i, ""});
                        }
                        adapter.updateResults(c, r);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }
        });
    }

    public void updateResults(Cursor cursor, ArrayList<SearchResult> results) {
        try {
            // The list is set before the cursor change, since changing the cursor can rebind rows
            // that index into it.
            this.results = results;
            super.changeCursor(cursor);
        } catch (Exception e) {e.printStackTrace();}
        AutoCompleteTextView searchAutoComplete = searchView.findViewById(IdResources.search_src_text);
        // Height is one cell per row, capped at three: 5 results give 3 cells, 1 gives 1, and an
        // empty list gives 0.
        searchAutoComplete.setDropDownHeight(((int) mContext.getResources()
                .getDimension(DimenRes.reader_searchview_cellHight))*(results.size() <= 3 ? results.size() : 3));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            final SearchResult result = results.get(cursor.getPosition());
            View rootLayout = view.findViewById(IdResources.reader_search_item_layout_root);
            TextView textView = view.findViewById(IdResources.reader_search_item_textView_text);
            TextView pageView = view.findViewById(IdResources.reader_search_item_textView_page);
            // Rows are recycled, so the page text and click listener are reset before any early
            // return.
            pageView.setText("");
            rootLayout.setOnClickListener(null);
            if(result.pos == -1) {
                textView.setText(StringIds.common_loading);
                return;
            } else if (result.pos == -2) {
                textView.setText("No results");
                return;
            }
            textView.setText(result.getText());
            // pos here is the chapter index from the scan, shown 1-based.
            pageView.setText((result.pos + 1) + "");
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResultSelected(result);
                    // setQuery with false clears the text without submitting it, and then the view
                    // collapses.
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
            });
        }catch (Exception e) { e.printStackTrace(); }
    }

    public interface SearchResultListener {
        void onResultSelected(SearchResult result);
    }
}
