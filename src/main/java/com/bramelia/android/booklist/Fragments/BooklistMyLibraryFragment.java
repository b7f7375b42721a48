/*
 * Shows one tab of the user's library as a grid of books and, on tabs the user made, lets them
 * add, remove and reorder books. newInstance packs the tab index, sort order and filter into
 * arguments, and onCreate reads them back. onViewCreated then builds the list from
 * MyLibraryFragment's saved tab books, filters and sorts it, and hands it to a BookListAdapter.
 * Every change is written back through MyLibraryFragment.saveTabBooks before the grid is redrawn.
 * A broadcast receiver refreshes the adapter on download events; it is registered in onResume and
 * removed in onPause, so the two must stay paired.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.DimenRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.adapter.BookListAdapter;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.DialogUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class BooklistMyLibraryFragment extends Fragment {
    /**
     * Host activity, set in onCreate; it supplies the account, the book catalogue and the fragment
     * manager used by the dialogs.
     */
    private BooklistActivity activity;
    private BookListAdapter adapter;
    /**
     * 0 means no filter, 1 keeps only available books, and any other value is used as a category
     * id.
     */
    private int filterType;
    /**
     * 1 keeps the stored order; any other value is passed to BookListController.sortBy.
     */
    private int sortOrder;
    private int tabPosition;
    /**
     * The list currently shown; it is null when the tab has no stored books, and then filtering,
     * sorting and adding are skipped.
     */
    private ArrayList<Book> items;
    private GridLayoutManager layoutManager;

    /**
     * Arguments survive recreation by the system, unlike plain fields, which is why the three
     * values travel in the Bundle.
     */
    public static BooklistMyLibraryFragment newInstance(int tabPosition, int sortOrder, int filterType) {
        BooklistMyLibraryFragment f =new BooklistMyLibraryFragment();
        Bundle args =new Bundle();
        args.putInt("FRAGMENT_TAG_NUMBER", tabPosition);
        args.putInt("BOOKLIST_TAG_SORT", sortOrder);
        args.putInt("BOOKLIST_TAG_FILTER", filterType);
        f.setArguments(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.booklist_mylibrary_viewpager_fragment, container, false);
    }

    /**
     * Adds a picked book to the end of this tab, saves the whole list for the tab and animates the
     * grid to it. A book already in the list, as judged by contains, is ignored, so picking it
     * twice changes nothing.
     */
    private void addItem(final Book item) {
        if (items == null) return;
        if (items.contains(item)) return;
        items.add(item);
        MyLibraryFragment.saveTabBooks(activity, items, tabPosition);
        updateItems(items);
    }

    private void showAddDialog(View v) {
        // The dialog searches the catalogue; only a cover tap counts as a choice and adds the book
        // here, while a row tap does nothing.
        CustomListDialogFragment dialog =CustomListDialogFragment.newInstance(v, items, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book book, View view, RecyclerView.Adapter holder) {
            }

            @Override
            public void onCoverClick(Book book, ImageView imageView, RecyclerView.Adapter holder) {
                addItem(book);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
    }

    private void updateSpanCount() {
        if (layoutManager == null) return;
        // Columns are the screen width divided by the cell width dimension, truncated and never
        // below 1. Example: 1080 px wide with 300 px cells gives 3.6, so 3 columns; a screen
        // narrower than one cell still gets 1.
        layoutManager.setSpanCount((int) Math.max(1f, AppUtils.getScreenWidth(activity) / getResources().getDimension(DimenRes.booklist_mylibrary_cell_width)));
    }

    /**
     * Any broadcast for the download action redraws the adapter, so the download state shown on
     * the books stays current.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAdapter();
        }
    };

    private void setupRecyclerView() {
        // Rebuilds the list after BookActionHandler changes a book, using the same filter and sort
        // steps as the setup below, so the two blocks must be changed together.
        BookActionHandler.BookActionListener listener =new BookActionHandler.BookActionListener() {
            @Override
            public void onBooksChanged() {
                // The tab's own filter and sort, as when the page was made
                items = MyLibraryFragment.getFilteredBooks(activity, tabPosition);
                if (filterType == 1 && items != null) {
                    items = BookListController.filterAvailable(activity, items, activity.account);
                } else if (filterType != 0 && items != null) {
                    items = BookListController.filterByCategory(items, new String[]{filterType + ""});
                }
                if (sortOrder != 1 && items != null) {
                    items = BookListController.sortBy(items, sortOrder);
                }
                updateItems(items);
            }
        };

        final BookActionHandler actionHandler =new BookActionHandler(activity, activity.account, listener);

        BookListAdapter.ItemClickListener onItemClickListener =new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book book, View view, RecyclerView.Adapter holder) {
                // A row tap opens the action menu for the book; a cover tap opens the book itself.
                actionHandler.showOptions(view, book, false);
            }

            @Override
            public void onCoverClick(Book book, ImageView imageView, RecyclerView.Adapter holder) {
                actionHandler.openBook(book, imageView);
            }
        };
        // Starts from the tab's saved books, then narrows and sorts them. Example: filterType 5
        // filters by category "5", and sortOrder 1 leaves the saved order alone.
        items = MyLibraryFragment.getFilteredBooks(activity, tabPosition);

        if (filterType == 1 && items != null) {
            items = BookListController.filterAvailable(activity, items, activity.account);
        } else if (filterType != 0 && items != null) {
            items = BookListController.filterByCategory(items, new String[]{filterType + ""});
        }

        if (sortOrder != 1 && items != null) {
            items =BookListController.sortBy(items, sortOrder);
        }

        // Starts with one column; updateSpanCount sets the real count just after.
        layoutManager =new GridLayoutManager(getActivity(), 1);
        layoutManager.setAutoMeasureEnabled(true);

        RecyclerView recyclerView = getView().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        updateSpanCount();

        adapter =new BookListAdapter(recyclerView, items, activity.account, onItemClickListener);
        final FloatingActionButton fab = getView().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_fab);
        // Editing is only offered on tabs after the default ones, unfiltered and in default order
        if (tabPosition >= MyLibraryFragment.Tab.getDefaultTabs(activity).size() && filterType == 0 && sortOrder == 1) {

            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDialog(v);
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Scrolling down (dy > 0) hides the add button so it doesn't cover books;
                    // scrolling up, or a zero delta, brings it back.
                    boolean isVisible = fab.isShown();
                    if (dy > 0) {
                        if (isVisible) fab.hide();
                    } else {
                        if (!isVisible) fab.show();
                    }
                }
            });

            adapter.setActionListener(new BookListAdapter.SelectionListener() {
                @Override
                public void onDeleteSelected(final ActionMode mode, final ArrayList<Book> selectedItems, final ArrayList<Book> itemsToBeRemoved) {
                    // Asks for confirmation and shows how many books will go; on cancel nothing is
                    // removed.
                    MaterialAlertDialogBuilder dialog =DialogUtils
                            .createDialogBuilder(activity, activity.getString(StringIds.booklist_mylibrary_custom_remove_title), activity.getString(StringIds.booklist_mylibrary_custom_remove_msg1) + " " + itemsToBeRemoved.size() + " " + activity.getString(StringIds.booklist_mylibrary_custom_remove_msg2));
                    dialog.setPositiveButton(getString(StringIds.common_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the chosen books from the list the adapter passes in, stores
                            // what remains as this tab's books, closes selection mode, then
                            // reloads the grid.
                            selectedItems.removeAll(itemsToBeRemoved);
                            MyLibraryFragment.saveTabBooks(activity, selectedItems, tabPosition);
                            mode.finish();
                            reloadAdapter();
                        }
                    });
                    dialog.setNegativeButton(getString(StringIds.common_cancel), null);
                    dialog.show();
                }

                @Override
                public void onOrderChanged(ArrayList<Book> items) {
                    MyLibraryFragment.saveTabBooks(activity, items, tabPosition);
                    BookListController.saveSort(activity, activity.account.username, 1);
                }
            });

        } else {
            fab.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(true);

    }
    /**
     * Requires setupRecyclerView to have run, since the adapter is created there.
     */
    public void updateItems(ArrayList<Book> newItems) {
        adapter.setBooksAnimated(newItems);
    }
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must exist before the list is built, because setupRecyclerView looks up the
        // grid and the button through getView().
        setupRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BooklistActivity) getActivity();
        // If the arguments are missing, the fields keep 0, meaning no filter and a sort value of
        // 0.
        try {
            tabPosition = getArguments().getInt("FRAGMENT_TAG_NUMBER");
            sortOrder = getArguments().getInt("BOOKLIST_TAG_SORT");
            filterType = getArguments().getInt("BOOKLIST_TAG_FILTER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onViewCreated, so the adapter exists when it is refreshed here; the
        // refresh picks up downloads that finished while paused.
        activity.registerReceiver(downloadReceiver, new IntentFilter("com.bramelia.android.Book_Download_Service"));
        reloadAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new screen width.
        updateSpanCount();
    }

    public void reloadAdapter() {
        adapter.refreshItems();
    }
}
