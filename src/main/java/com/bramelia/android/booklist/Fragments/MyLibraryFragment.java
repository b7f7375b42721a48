/*
 * Shows the signed-in user's library as swipeable tabs, one child page per tab, and stores the tab
 * list and each user tab's books in per-user preferences. The tab list is the saved list under
 * "BOOKLIST_TAG_TABS" or, if none is saved, the default tabs. Default tabs always take the first
 * positions and cannot be removed; user-created tabs follow them. Each user tab's books are stored
 * under that tag plus the tab title. onResume installs loadListener as the activity's load
 * callback and onPause clears it, so load results only reach this fragment's views while it is
 * resumed.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.AppStyles;
import com.bramelia.android.BaseApplication;
import com.bramelia.android.BoolIds;
import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.CustomViewPager;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.adapter.BookListAdapter;
import com.bramelia.android.booklist.adapter.SearchSuggestionsAdapter;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookImporter;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.DialogUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

/**
 * My Library fragment that shows the books in the user's My Library in tabs.
 */
public class MyLibraryFragment extends Fragment {

    /**
     * Assigned in onCreateView and read everywhere else for the account, loaded books, controller
     * and callback slot.
     */
    private BooklistActivity booklistActivity;
    private CustomViewPager tabPager;
    private TabPagerAdapter tabAdapter;
    /**
     * Visible while books are loading or a refresh is running; loadListener uses its visibility to
     * tell whether a load is awaited.
     */
    private ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Cached at the end of setupToolbar. It is null before then, so the page listener skips it.
     */
    private MenuItem removeTabItem;

    /**
     * Installed in onResume and removed in onPause, so none of these callbacks runs while the
     * fragment is paused.
     */
    private BookListController.BookListCallback loadListener = new BookListController.BookListCallback() {
        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadFailed(String errMessage) {
            // The toast only appears while the bar is showing, meaning the initial load or a user
            // refresh is pending. A failure when the bar is already hidden only updates
            // visibility.
            if (progressBar.getVisibility() == View.VISIBLE) {
                Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
            // With a message and no books, the bar is hidden and the pager stays invisible. If
            // books from an earlier load exist, the pager stays visible.
            updateVisibility(errMessage);
        }

        @Override
        public void onBooksLoaded(ArrayList<Book> books) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            // Recreates every page through notifyDataSetChanged so the pages read the new book
            // list. It also retints the filter icon.
            refreshFilterIcon();
            // Rebuilds the suggestions because setupSearch passes the activity's current book list
            // at the time of the call.
            setupSearch();
        }

        @Override
        public void onSynopsisReceived() {

        }
    };

    /**
     * Class denotes a tab label on the view pager.
     */
    public static class Tab {
        /**
         * The id is not stored. Only the title is kept, and the title both identifies a tab and
         * forms the key for its stored books.
         */
        public Tab(int id, String title) {
            this.title = title;
        }

        public String title;

        /**
         * Returns 2 or 3 tabs: purchased when the flag is on, then borrowed, then the import tab.
         * That count is the boundary between built-in tabs and user tabs. For example, with
         * purchased enabled, positions 0–2 are fixed and position 3 is the first user tab.
         */
        public static ArrayList<Tab> getDefaultTabs(Context context) {
            ArrayList<Tab> tabs = new ArrayList<>();

            if (context.getResources().getBoolean(BoolIds.enable_purchased_tap)){
                tabs.add(new Tab(0, context.getResources().getString(StringIds.booklist_tab_purchased)));
            }
            tabs.add(new Tab(1, context.getResources().getString(StringIds.booklist_tab_borrowed)));
            tabs.add(BookImporter.getImportTab(context));
            return tabs;
        }
    }

    /**
     * Clears any existing menu before inflating, so entering the fragment again does not stack
     * duplicate items.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) getActivity().findViewById(IdResources.toolbar);

        if (toolbar.getMenu() != null)
            toolbar.getMenu().clear();

        // Lowercased because the switch below compares case-sensitively, while the title check
        // uses equalsIgnoreCase.
        String appName = getResources().getString(StringIds.app_name).toLowerCase();
        if (getResources().getString(StringIds.app_name).equalsIgnoreCase("Northwind Library App")) {
            toolbar.setTitle("My Books");
        } else
            toolbar.setTitle(getString(StringIds.booklist_drawer_mylibrary));

        toolbar.inflateMenu(MenuIds.booklist_mylibrary_menu);

        // For this app the beacon, add-tab and filter items are hidden.
        switch (appName) {
            // This is the only case. Any other app name keeps all menu items visible.
            case "contoso":


                Menu menu = toolbar.getMenu();
                MenuItem beaconMenu = menu.findItem(IdResources.booklist_mylibrary_menu_beacon);
                MenuItem filterMenu = menu.findItem(IdResources.common_menu_filter);
                MenuItem tabMenu = menu.findItem(IdResources.booklist_mylibrary_menu_addtab);

                beaconMenu.setVisible(false);
                tabMenu.setVisible(false);
                filterMenu.setVisible(false);
                break;
        }

        // The controller builds the item listener around the callbacks below. A sort choice
        // retints the filter icon and rebuilds the pages so they pick up the new sort.
        toolbar.setOnMenuItemClickListener(
                BookListController.createMenuListener(booklistActivity, booklistActivity.account.username,
                        toolbar, new BookListController.MenuItemListener() {
                            @Override
                            public boolean onSortItemClick(MenuItem item) {
                                refreshFilterIcon();
                                return true;
                            }

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                // On a user tab, meaning a position at or past the default tab
                                // count, the "recent" sort entry and the "all" filter entry are
                                // retitled with the custom label. For example, with 3 default
                                // tabs, position 3 gets the custom titles and position 1 keeps the
                                // normal ones.
                                if (id == IdResources.common_menu_filter) {
                                    toolbar.getMenu().findItem(IdResources.common_sort_menu_sortby_recent).
                                            setTitle((tabPager.getCurrentItem() >= Tab.getDefaultTabs(booklistActivity).size()) ?
                                                    getString(com.bramelia.android.StringIds.common_custom) :
                                                    getString(StringIds.booklist_home_recent_title));
                                    toolbar.getMenu().findItem(IdResources.common_sort_menu_filterby_all).
                                            setTitle((tabPager.getCurrentItem() >= Tab.getDefaultTabs(booklistActivity).size()) ?
                                                    getString(com.bramelia.android.StringIds.common_custom) :
                                                    getString(StringIds.common_filterby_all));

                                } else if (id == IdResources.booklist_mylibrary_menu_refresh) {
                                    // The bar is shown before refreshing so that the load
                                    // callbacks, which act only while the bar is visible, will
                                    // hide it and report failures.
                                    progressBar.setVisibility(View.VISIBLE);
                                    booklistActivity.controller.refresh();
                                } else if (id == IdResources.booklist_mylibrary_menu_addtab) {
                                    showAddTabDialog();
                                } else if (id == IdResources.booklist_mylibrary_menu_removetab) {
                                    // Returns without a dialog when the current tab is a default
                                    // one.
                                    confirmRemoveTab(tabPager.getCurrentItem());
                                } else if (id == IdResources.booklist_mylibrary_menu_beacon) {
                                    // Devices without Bluetooth LE get an informational dialog and
                                    // the beacon screen is not opened.
                                    if (!BeaconService.hasBluetoothLe(getActivity())) {
                                        new MaterialAlertDialogBuilder(getActivity(), AppStyles.AlertDialogCustoms).setTitle(getActivity().getString(StringIds.common_sorry)).setMessage(getActivity().getString(StringIds.common_notsupported)).setPositiveButton(getActivity().getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                                .show();
                                        return true;
                                    }

                                    Intent intent = new Intent(getActivity(), BeaconActivity.class);
                                    // The account is serialized to JSON with Gson. The receiving
                                    // activity must read the extra under this exact key string.
                                    intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", new com.google.gson.Gson().toJson(booklistActivity.account));
                                    startActivity(intent);
                                }
                                return true;
                            }
                        }));

        booklistActivity.configureToolbar(toolbar);

        // Looked up after inflateMenu; a lookup before the clear and inflate would return an item
        // from the discarded menu.
        removeTabItem = toolbar.getMenu().findItem(IdResources.booklist_mylibrary_menu_removetab);
    }

    private void setupViewPager() {
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        tabAdapter = new TabPagerAdapter(getChildFragmentManager());
        tabPager = (CustomViewPager) getView().findViewById(IdResources.booklist_mylibrary_fragment_viewpager);
        tabPager.setAdapter(tabAdapter);

        TabLayout tabLayout = (TabLayout) getView().findViewById(IdResources.tabs);
        tabLayout.setupWithViewPager(tabPager);

        progressBar = (ProgressBar) getView().findViewById(IdResources.booklist_mylibrary_fragment_progressbar);

        // Sets the initial state from whether the activity already holds books.
        updateVisibility(null);

        String appName = getResources().getString(StringIds.app_name);
        // For these app names, the pager is fixed on position 1, swiping is disabled and the tab
        // strip is hidden, so only that page can be reached.
        if (appName.equalsIgnoreCase("CONTOSO") || appName.equalsIgnoreCase("Fabrikam Viewer")) {
            tabPager.setCurrentItem(1);
            tabPager.setPagingEnabled(false);
            tabLayout.setVisibility(View.GONE);
        }

        tabPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
            }

            @Override
            public void onPageSelected(int position) {

                // The remove item is shown only on user tabs. It stays hidden on positions below
                // the default tab count.
                updateRemoveItem(position);

                booklistActivity.onTabChanged();
            }

            private void updateRemoveItem(int position) {
                if (removeTabItem == null)
                    return;

                removeTabItem.setVisible(position >= Tab.getDefaultTabs(booklistActivity).size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Reads the per-user saved list. When nothing is saved, the defaults are rebuilt on each call
     * and are not written back until saveTabs runs.
     */
    public static ArrayList<Tab> getTabs(BooklistActivity activity) {
        ArrayList<Tab> list = PreferenceUtils.getObjectList(activity,
                new TypeToken<ArrayList<Tab>>() {
                }, "BOOKLIST_TAG_TABS", activity.account.username);

        if (list != null)
            return list;

        return Tab.getDefaultTabs(activity);
    }

    public static void clearTabBooks(BooklistActivity activity, int position) {
        // The key is the tag plus the title, so a tab titled "Sci" uses "BOOKLIST_TAG_TABSSci".
        // The title at the position is resolved before anything is removed.
        String TABS_TAG = "BOOKLIST_TAG_TABS" + getTabs(activity).get(position).title;
        PreferenceUtils.removePreference(activity, TABS_TAG, activity.account.username);
    }

    public static void saveTabs(BooklistActivity activity, ArrayList<Tab> list) {
        // Overwrites the whole saved list for the user.
        PreferenceUtils.putObjectList(activity, list, "BOOKLIST_TAG_TABS", activity.account.username);
    }

    /**
     * Saves the given list of books in the local storage with the given tab name.
     * @param activity Used to get access to local storage
     * @param tabBooks The list of books to store into storage
     * @param tabPosition The tab in which the books should be associated with
     */
    public static void saveTabBooks(BooklistActivity activity, ArrayList<Book> tabBooks, int tabPosition) {
        // The stored list is keyed by the generic tag plus the tab title.
        final String TABS_TAG = "BOOKLIST_TAG_TABS" + getTabs(activity).get(tabPosition).title;

        // Replaces any list previously stored under this tab's key for the user.
        PreferenceUtils.putObjectList(activity, tabBooks, TABS_TAG, activity.account.username);
    }

    /**
     * Retrieves the list of books that applies to the given tab position:
     * Recent tab - the list of books as it is.
     * Purchased and Borrowed tabs - the list of books filtered for that tab.
     * Others - the books stored for that tab (tabs that the user creates themselves).
     * @param activity The book list activity to retrieve book tabs from local storage.
     * @param pos The position of the tab whose books must be returned.
     * @return The books for the given tab position, or null if no books are loaded.
     */
    public static ArrayList<Book> getFilteredBooks(BooklistActivity activity, int pos) {
        ArrayList<Book> books;

        // Sanity check
        if (activity.books == null) {
            // Null means nothing is loaded yet, which is different from a tab that has no books.
            return null;
        }

        // Built-in tabs are recognized by comparing titles case-insensitively against the resource
        // strings. Any title that matches none of them is treated as a user tab.
        String title = getTabs(activity).get(pos).title;

        if (title.equalsIgnoreCase(activity.getResources().getString(StringIds.booklist_home_recent_button_text))) {
            // Returns the activity's own list, not a filtered copy.
            books = activity.books;
        } else if (title.equalsIgnoreCase(activity.getResources().getString(StringIds.booklist_tab_purchased))) {
            // Owned books have no loan end ("borrowed_to" is "null"); borrowed ones carry it.
            books = BookListController.filterPurchased(activity.books);
        } else if (title.equalsIgnoreCase(activity.getResources().getString(StringIds.booklist_tab_borrowed))) {
            // The controller filters the loaded books down to the borrowed ones.
            books = BookListController.filterBorrowed(activity.books);
        } else {
            // Get list of books that was saved previously (if any)
            books = getTabBooks(activity, pos);
        }

        // For a user tab this is never null, because getTabBooks falls back to an empty list.
        return books;
    }

    /**
     * Handles three cases. An error with no books hides the bar and leaves the pager invisible.
     * Loaded books hide the bar and show the pager. Otherwise loading is still in progress, so the
     * bar shows and the pager stays invisible. INVISIBLE keeps the pager's layout space.
     */
    private void updateVisibility(String errMessage) {
        if (errMessage != null
                && booklistActivity.books == null) {
            progressBar.setVisibility(View.GONE);
        } else if (booklistActivity.books != null) {
            progressBar.setVisibility(View.GONE);
            tabPager.setVisibility(View.VISIBLE);
            return;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        tabPager.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the books that were stored for the given tab position
     * @param activity Application activity context to fetch local persisted books from
     * @param tabPosition The position of the tab
     * @return Returns the books that were stored for the given tab position
     */
    public static ArrayList<Book> getTabBooks(BooklistActivity activity, int tabPosition) {
        // The stored list is keyed by the generic tag plus the tab title.
        final String TABS_TAG = "BOOKLIST_TAG_TABS" + getTabs(activity).get(tabPosition).title;

        // Read from per-user preferences under the tab's title key.
        ArrayList<Book> tabBooks = PreferenceUtils.getObjectList(activity,
                new TypeToken<ArrayList<Book>>() {
                }, TABS_TAG, activity.account.username);

        if (tabBooks != null)
            return tabBooks;

        // A missing entry yields an empty list, so a new user tab shows no books instead of null.
        return new ArrayList<>();
    }

    private void confirmRemoveTab(final int position) {
        // Default positions are silently refused, which matches the remove item being hidden
        // there.
        if (position < Tab.getDefaultTabs(booklistActivity).size())
            return;

        MaterialAlertDialogBuilder dialog = DialogUtils.createDialogBuilder(booklistActivity,
                getString(StringIds.booklist_tab_remove),
                getString(StringIds.booklist_tab_remove_msg) + " " +
                        getTabs(booklistActivity).get(position).title + " " +
                getString(StringIds.booklist_tab_remove_msg2));

        dialog.setPositiveButton(getString(StringIds.common_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A fresh copy of the tabs is loaded when the user confirms.
                ArrayList<Tab> list = getTabs(booklistActivity);
                // This must run before list.remove, because clearTabBooks finds the title by
                // position in the saved list. After removal and saving, the same position would
                // name the next tab and delete its books.
                clearTabBooks(booklistActivity, position);
                list.remove(position);
                saveTabs(booklistActivity, list);
                // Calls notifyDataSetChanged, which makes the pager drop the removed page and
                // update the count.
                refreshFilterIcon();
            }
        });

        dialog.setNegativeButton(getString(StringIds.common_cancel), null);
        dialog.show();
    }

    private void showAddTabDialog() {
        MaterialAlertDialogBuilder dialog = DialogUtils.createDialogBuilder(booklistActivity, null, null);
        dialog.setTitle(booklistActivity.getString(StringIds.booklist_mylibrary_addtab_title));
        dialog.setCancelable(true);

        LinearLayout linear = new LinearLayout(booklistActivity);
        linear.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        param.setMargins(40, 20, 20, 10);

        final EditText editText = new EditText(new androidx.appcompat.view.ContextThemeWrapper(booklistActivity,
                AppStyles.AlertDialogCustom));
        editText.setHint(StringIds.booklist_mylibrary_addtab_hint);
        editText.setBackgroundResource(DrawableRes.empty);
        editText.setSingleLine();
        // Tab titles are capped at 10 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        TextInputLayout textInput = new TextInputLayout(booklistActivity);
        textInput.addView(editText);
        linear.addView(textInput, param);

        dialog.setView(linear);

        // An HTML font tag colors the button labels.
        dialog.setNegativeButton(Html.fromHtml("<font color='#FF5252'>Cancel"), null);
        dialog.setPositiveButton(Html.fromHtml("<font color='#FF5252'>New Collection"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty title shows a snackbar and adds nothing. The dialog still
                        // closes.
                        if (editText.getText().toString().length() < 1) {
                            Snackbar.make(getView(), StringIds.booklist_mylibrary_addtab_failed_empty, Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        ArrayList<Tab> tabs = MyLibraryFragment.getTabs(booklistActivity);
                        boolean exist = false;
                        // The duplicate check ignores case, so "Sci" is rejected when "sci"
                        // exists. Duplicates would share one storage key.
                        for (Tab tab : tabs) {
                            if (tab.title.equalsIgnoreCase(editText.getText().toString()))
                                exist = true;
                        }

                        if (exist) {
                            Snackbar.make(getView(), StringIds.booklist_mylibrary_addtab_failed_exist, Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        // The new tab is appended last and saved before notifying. For example,
                        // with 3 tabs the new one lands at index 3, getCount becomes 4, and
                        // setCurrentItem(3) scrolls to it.
                        tabs.add(new Tab(tabs.size(), editText.getText().toString()));
                        MyLibraryFragment.saveTabs(booklistActivity, tabs);
                        tabAdapter.notifyDataSetChanged();
                        tabPager.setCurrentItem(tabAdapter.getCount() - 1, true);
                    }
                });

        dialog.show();
    }

    /**
     * Refreshes visibility and rebuilds every page, then tints the filter icon to show whether a
     * non-default sort or filter is active.
     */
    private void refreshFilterIcon() {
        updateVisibility(null);
        tabAdapter.notifyDataSetChanged();
        Drawable drawable = toolbar.getMenu().findItem(IdResources.common_menu_filter).getIcon();
        // mutate() gives this icon its own drawable state, so the color filter does not spread to
        // other users of the same drawable resource.
        drawable.mutate();
        // The icon is left untinted only for sort 1 with filter 0. Any other combination tints it
        // red.
        if (BookListController.getSort(booklistActivity, booklistActivity.account.username) == 1 &&
                BookListController.getFilter(booklistActivity, booklistActivity.account.username) == 0) {
            drawable.clearColorFilter();
        } else {
            drawable.setColorFilter(getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Called at view creation and again after each load, so the suggestions search whatever book
     * list the activity holds at that moment.
     */
    private void setupSearch() {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().
                findItem(IdResources.booklist_mylibrary_menu_search));

        // A single handler is created per setupSearch call and reused for every cover click.
        final BookActionHandler actionHandler = new BookActionHandler(booklistActivity, booklistActivity.account, null);

        SearchSuggestionsAdapter.setupSearch(getActivity(), searchView, booklistActivity.books, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Book item, View view, RecyclerView.Adapter vh) {

            }

            @Override
            public void onCoverClick(Book item, ImageView imageView, RecyclerView.Adapter vh) {
                // A suggestion with id "search" stands for searching the store with its title.
                // When allowStore is false, the click does nothing.
                if (item.getBookId().equalsIgnoreCase("search")) {
                    if (!getResources().getBoolean(BoolIds.allowStore)) {
                        return;
                    }
                    booklistActivity.searchStore(item.getTitle());
                    return;
                }

                // Any other suggestion opens the book, passing its cover view.
                actionHandler.openBook(item, imageView);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Set only here; every other method reads the activity through this field.
        booklistActivity = (BooklistActivity) getActivity();

        return inflater.inflate(LayoutIds.booklist_mylibrary_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // On first launch, the splash is shown and the activity is told its tabs are not
        // initialized yet.
        if (booklistActivity.isFirstLaunch()) {
            booklistActivity.showSplash();
            booklistActivity.setTabsInitialized(false);
        }

        // setupViewPager runs first, so tabPager and progressBar exist before the toolbar handlers
        // use them. setupSearch runs last because it needs the menu that setupToolbar inflates.
        setupViewPager();
        setupToolbar();
        setupSearch();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the callback stops loads that finish while paused from touching this
        // fragment's views.
        booklistActivity.callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        booklistActivity.callback = loadListener;

        // Catches up with books that arrived while the callback was detached.
        updateVisibility(null);

        // Sends a screen-view hit carrying the username and the app name as custom dimensions.
        com.google.android.gms.analytics.Tracker tracker = ((BaseApplication) booklistActivity.getApplication()).getTracker();
        tracker.setScreenName("My Library");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().setCustomDimension(1, booklistActivity.account.username)
                .setCustomDimension(2, null)
                .setCustomDimension(3, getString(StringIds.app_name)).build());
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its position plus the sort and filter read at creation time. A
            // sort or filter change therefore reaches a page only when the page is recreated.
            return BooklistMyLibraryFragment.newInstance(position,
                    BookListController.getSort(booklistActivity, booklistActivity.account.username),
                    BookListController.getFilter(booklistActivity, booklistActivity.account.username));
        }

        @Override
        public int getCount() {
            // Reads the saved tabs on every call, so adding or removing a tab followed by
            // notifyDataSetChanged changes the page count.
            return getTabs(booklistActivity).size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE, so every page is rebuilt after notifyDataSetChanged().
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the same list that getCount uses, so positions match.
            return getTabs(booklistActivity).get(position).title;
        }
    }
}
