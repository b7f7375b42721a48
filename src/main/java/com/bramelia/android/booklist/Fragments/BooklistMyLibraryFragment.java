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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class BooklistMyLibraryFragment extends Fragment {
    private BooklistActivity activity;
    private BookListAdapter adapter;
    private int filterType;
    private int sortOrder;
    private int sortType;
    private ArrayList<Book> items;
    private GridLayoutManager layoutManager;

    public static BooklistMyLibraryFragment newInstance(int sort, int sortOrder, int filterType) {
        BooklistMyLibraryFragment f =new BooklistMyLibraryFragment();
        Bundle args =new Bundle();
        args.putInt("FRAGMENT_TAG_NUMBER", sort);
        args.putInt("BOOKLIST_TAG_SORT", sortOrder);
        args.putInt("BOOKLIST_TAG_FILTER", filterType);
        f.m(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.booklist_mylibrary_viewpager_fragment, container, false);
    }

    private void addItem(final Book item) {
        if (items == null) return;
        if (items.contains(item)) return;
        items.add(item);
        MyLibraryFragment.saveTabBooks(activity, items, sortType);
        updateItems(items);
    }

    private void showAddDialog(View v) {
        CustomListDialogFragment dialog =CustomListDialogFragment.newInstance(v, items, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book book, View view, RecyclerView.g_2 holder) {
            }

            @Override
            public void onCoverClick(Book book, ImageView imageView, RecyclerView.g_2 holder) {
                addItem(book);
            }
        });
        dialog.a(activity.q(), "");
    }

    private void updateSpanCount() {
        if (layoutManager == null) return;
        layoutManager.l((int) Math.max(1f, AppUtils.getScreenWidth(activity) / D().getDimension(DimenRes.booklist_mylibrary_cell_width)));
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAdapter();
        }
    };

    private void setupRecyclerView() {
        BookActionHandler.BookActionListener listener =new BookActionHandler.BookActionListener() {
            @Override
            public void onBooksChanged() {
                updateItems(MyLibraryFragment.getFilteredBooks(activity, sortType));
            }
        };

        final BookActionHandler actionHandler =new BookActionHandler(activity, activity.user, listener);

        BookListAdapter.ItemClickListener onItemClickListener =new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book book, View view, RecyclerView.g_2 holder) {
                actionHandler.handleItemClick(view, book);
            }

            @Override
            public void onCoverClick(Book book, ImageView imageView, RecyclerView.g_2 holder) {
                actionHandler.handleCoverClick(book, imageView);
            }
        };
        items = MyLibraryFragment.getFilteredBooks(activity, sortType);

        if (filterType == 1 && items != null) {
            items = BookListController.filterCategorized(activity, items, activity.user);
        } else if (filterType != 0 && items != null) {
            items = BookListController.filterByCategory(items, new String[]{filterType + ""});
        }

        if (sortOrder != 1 && items != null) {
            items =BookListController.sortBy(items, sortOrder);
        }

        layoutManager =new GridLayoutManager(i(), 1);
        layoutManager.a(true);

        RecyclerView recyclerView = M().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        updateSpanCount();

        adapter =new BookListAdapter(recyclerView, items, activity.user, onItemClickListener);
        final FloatingActionButton fab = M().findViewById(IdResources.booklist_mylibrary_viewpager_fragment_fab);
        // Editing is only offered on tabs after the default ones, unfiltered and in default order
        if (sortType >= MyLibraryFragment.Tab.getDefaultTabs(activity).size() && filterType == 0 && sortOrder == 1) {

            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDialog(v);
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.t() {
                @Override
                public void a(RecyclerView recyclerView, int dx, int dy) {
                    boolean isVisible = fab.isShown();
                    if (dy > 0) {
                        if (isVisible) fab.b();
                    } else {
                        if (!isVisible) fab.e();
                    }
                }
            });

            adapter.setActionListener(new BookListAdapter.SelectionListener() {
                @Override
                public void onDeleteSelected(final d.a.o.b mode, final ArrayList<Book> selectedItems, final ArrayList<Book> itemsToBeRemoved) {
                    e.d.a.f.s.b dialog =DialogUtils
                            .createDialogBuilder(activity, activity.getString(StringIds.booklist_mylibrary_custom_remove_title), activity.getString(StringIds.booklist_mylibrary_custom_remove_msg1) + " " + itemsToBeRemoved.size() + " " + activity.getString(StringIds.booklist_mylibrary_custom_remove_msg2));
                    dialog.c(a(StringIds.common_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedItems.removeAll(itemsToBeRemoved);
                            MyLibraryFragment.saveTabBooks(activity, selectedItems, sortType);
                            mode.a();
                            reloadAdapter();
                        }
                    });
                    dialog.a(a(StringIds.common_cancel), null);
                    dialog.c();
                }

                @Override
                public void onOrderChanged(ArrayList<Book> items) {
                    MyLibraryFragment.saveTabBooks(activity, items, sortType);
                    BookListController.saveSort(activity, activity.user.userId, 1);
                }
            });

        } else {
            fab.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(true);

    }
    public void updateItems(ArrayList<Book> newItems) {
        adapter.setBooksAnimated(newItems);
    }
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        activity = (BooklistActivity) i();
        try {
            sortType = o().getInt("FRAGMENT_TAG_NUMBER");
            sortOrder = o().getInt("BOOKLIST_TAG_SORT");
            filterType = o().getInt("BOOKLIST_TAG_FILTER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void e0() {
        super.e0();
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void f0() {
        super.f0();
        activity.registerReceiver(downloadReceiver, new IntentFilter("com.bramelia.android.Book_Download_Service"));
        reloadAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSpanCount();
    }

    public void reloadAdapter() {
        adapter.refreshItems();
    }
}
