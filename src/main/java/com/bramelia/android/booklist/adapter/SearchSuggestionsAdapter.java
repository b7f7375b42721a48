/*
 * Feeds a SearchView's suggestion dropdown from an in-memory book list. Each of the two static
 * setup methods attaches an adapter and a query listener that, on every keystroke, filters books
 * by case-insensitive title or author substring and passes a MatrixCursor plus a parallel list of
 * matching books to updateSuggestions. The cursor only supplies the row count; bindView takes the
 * actual Book from the parallel list at the cursor's position, so both are built row for row
 * together. Choosing a suggestion or submitting reports a Book to onCoverClick and collapses the
 * search view.
 */
package com.bramelia.android.booklist.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.bramelia.android.BoolIds;
import com.bramelia.android.DimenRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.adapter.BookListAdapter.ItemClickListener;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.common.Views.CoverImageView;

import java.util.ArrayList;

public class SearchSuggestionsAdapter extends ResourceCursorAdapter {

    /**
     * Parallel to the current cursor: cursor row n is shown from suggestions.get(n).
     */
    private ArrayList<Book> suggestions;
    private ItemClickListener clickListener;
    private SearchView searchView;

    public SearchSuggestionsAdapter(Context context, SearchView searchView, int layout, Cursor c, int flags, ItemClickListener clickListener) {
        super(context, layout, c, flags);
        this.clickListener = clickListener;
        this.searchView = searchView;
    }

    /**
     * Returns early on a null SearchView. This variant searches the whole list and can add a
     * store-search row; matches are shown as the user types.
     */
    public static void setupSearch(final Context context, final SearchView searchView, final ArrayList<Book> books, final ItemClickListener clickListener) {
        if (searchView == null) return;
        searchView.setQueryHint(context.getString(StringIds.common_search_hint));
        final SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter(context, searchView, LayoutIds.search_item, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, clickListener);
        searchView.setSuggestionsAdapter(suggestionsAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Whether a store row is offered comes from a boolean resource, read again on each
                // keystroke.
                showMatches(query, searchView.getResources().getBoolean(BoolIds.allowStore));
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                // Submitting sends a placeholder Book with id "search" and the raw query as its
                // second constructor argument, with null view and adapter.
                Book book = new Book("search", query, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
                clickListener.onCoverClick(book, null, null);
                return true;
            }

            private void showMatches(String query, boolean store) {
                if (books == null) return;

                // The _ID values are indices into books, but bindView ignores them and follows
                // cursor position.
                MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, ""});
                ArrayList<Book> matches = new ArrayList<Book>();
                for (int i=0; i<books.size();i++) {
                    if (books.get(i).getTitle().toLowerCase().contains(query.toLowerCase()) ||
                            books.get(i).getAuthor().toLowerCase().contains(query.toLowerCase())) {
                        cursor.addRow(new Object[] {i, ""});
                        matches.add(books.get(i));
                    }
                }

                // Extra row that opens a store search for the query
                if (store) {
                    // Appended last in both cursor and list so they stay aligned; the query goes
                    // in the third constructor argument, which bindView reads back through
                    // getAuthor.
                    cursor.addRow(new Object[] {matches.size(), ""});
                    matches.add(new Book("TAG_STORESEARCH", "Search Store...", query, "", "", "", "", "", "", "", "", "", "", "", null, null, null));
                }

                suggestionsAdapter.updateSuggestions(cursor, matches);
            }
        });
    }

    /**
     * Variant for picking books to add: it skips books already in selectedBooks and never adds a
     * store row. Threshold 0 lets the dropdown open with no typed text, and the list is filled
     * once at setup.
     */
    public static void setupAddSearch(final Context context, final SearchView searchView, final ArrayList<Book> books, final ArrayList<Book> selectedBooks, final ItemClickListener clickListener) {
        if (searchView == null) return;
        searchView.setQueryHint(context.getString(StringIds.common_addsearch_hint));
        AutoCompleteTextView txtSearch = ((AutoCompleteTextView)searchView.findViewById(IdResources.search_src_text));
        txtSearch.setThreshold(0);

        final SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter(context, searchView, LayoutIds.search_item, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, clickListener);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                // Only the first match in list order is reported; with no match the listener is
                // not called, though the search view still collapses.
                for (int i=0; i<books.size(); i++) {
                    Book book = books.get(i);
                    if (book.getTitle().toLowerCase().contains(query.toLowerCase()) ||
                            book.getAuthor().toLowerCase().contains(query.toLowerCase())) {
                        clickListener.onCoverClick(book, null, null);
                        break;
                    }
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterSuggestions(books, selectedBooks, suggestionsAdapter, query);
                return true;
            }
        });

        // An empty query matches every book, since contains("") is always true, so all unselected
        // books are offered at first.
        filterSuggestions(books, selectedBooks, suggestionsAdapter, "");

        // Leaves the search view unfocused with the soft keyboard hidden after setup.
        searchView.clearFocus();
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Synchronized on the class, so calls from any adapter's listener run one at a time. Exclusion
     * uses selectedBooks.contains, which compares with Book.equals.
     */
    private static synchronized void filterSuggestions(ArrayList<Book> books, ArrayList<Book> selectedBooks, SearchSuggestionsAdapter suggestionsAdapter, String query) {
        if (books == null) return;
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, ""});
        ArrayList<Book> matches = new ArrayList<Book>();
        for (int i=0; i<books.size();i++) {
            Book book = books.get(i);
            if ((book.getTitle().toLowerCase().contains(query.toLowerCase()) || book.getAuthor().toLowerCase().contains(query.toLowerCase())) && !selectedBooks.contains(book)) {
                cursor.addRow(new Object[] {i, ""});
                matches.add(books.get(i));
            }
        }

        suggestionsAdapter.updateSuggestions(cursor, matches);
    }

    /**
     * The list is stored before the cursor swap so any bind after the swap reads the list matching
     * the new cursor; changeCursor also closes the previous cursor. Failures are printed and
     * swallowed.
     */
    public void updateSuggestions(Cursor cursor, ArrayList<Book> suggestions) {
        try {
            this.suggestions = suggestions;
            super.changeCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Before the first update there is no list, so rows are left unbound.
        if (suggestions == null) return;
        try {
            final Book book = suggestions.get(cursor.getPosition());

            View itemRoot = view.findViewById(IdResources.search_item_layout_root);
            TextView titleView = (TextView)view.findViewById(IdResources.search_item_textView_title);
            TextView authorView = (TextView)view.findViewById(IdResources.search_item_textView_author);
            CoverImageView coverView = (CoverImageView)view.findViewById(IdResources.search_item_imageView_cover);

            // The store row hides author and cover and drops the title padding; its click starts a
            // store search using the query kept in the author slot.
            if (book.getBookId().equalsIgnoreCase("TAG_STORESEARCH")) {
                authorView.setVisibility(View.GONE);
                coverView.setVisibility(View.GONE);
                titleView.setPadding(0, 0, 0, 0);
                titleView.setText(book.getTitle());

                itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Book searchBook = new Book("search", book.getAuthor(), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
                        clickListener.onCoverClick(searchBook, null, null);
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    }
                });

                // Returns early so the generic click listener below does not replace the store
                // handler.
                return;
            } else {
                // Visibility and padding are restored because this row view may last have shown
                // the store row.
                authorView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.VISIBLE);
                titleView.setPadding(0, (int)context.getResources().getDimension(DimenRes.common_search_padding), 0, 0);
                titleView.setText(book.getTitle());
                authorView.setText(book.getAuthor());

                // Passes no cover text view, so the loader gets null for it.
                coverView.loadCover(book, null, CoverImageView.TYPE_STILL_1);
            }

            itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onCoverClick(book, null, null);
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
