/*
 * Builds the booklist home screen: the shared toolbar with search and a beacon entry, a grid of
 * recent books and, when resources allow, horizontal recommended and editors' picks rows that open
 * store pages. onViewCreated runs the setup steps in a fixed order, toolbar first because search
 * lives in its menu. Recent books reload on each resume, on download broadcasts and when the
 * action handler reports changes. The receiver and the activity callback are installed in onResume
 * and removed in onPause. Search is rebuilt whenever the activity's book list finishes loading.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.AppStyles;
import com.bramelia.android.BaseApplication;
import com.bramelia.android.BoolIds;
import com.bramelia.android.DimenRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.booklist.Activties.BeaconActivity;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.adapter.BookListAdapter;
import com.bramelia.android.booklist.adapter.BookRecentAdapter;
import com.bramelia.android.booklist.adapter.SearchSuggestionsAdapter;
import com.bramelia.android.booklist.catalog.BookActionHandler;
import com.bramelia.android.booklist.catalog.BookListController;
import com.bramelia.android.booklist.catalog.EditorsController;
import com.bramelia.android.booklist.catalog.RecommendedController;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.util.AppUtils;
import com.bramelia.android.util.PreferenceUtils;
import com.bramelia.android.util.TooltipHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;

public class BooklistHomeFragment extends Fragment {
	/**
	 * Cast from getActivity in onCreateView; every setup step reads the account, the book list and
	 * the navigation methods through it.
	 */
	private BooklistActivity activity;
	private Toolbar toolbar;
	private RecyclerView recentRecyclerView;

	/**
	 * Opens books, shows their options and supplies the recent list; its change listener calls
	 * refreshRecent.
	 */
	private BookActionHandler actionHandler;
	/**
	 * Installed as the activity's callback only between onResume and onPause. When the
	 * activity's book list loads, search is rebuilt so suggestions use the new list.
	 */
	private BookListController.BookListCallback downloadListener = new BookListController.BookListCallback() {
		@Override
		public void onLoadStarted() {}
		@Override
		public void onLoadFailed(String error) {}
		@Override
		public void onBooksLoaded(ArrayList<Book> books) {
			setupSearch();
		}
		@Override
		public void onSynopsisReceived() {}
	};
	/**
	 * Registered in onResume for the book download service action, so each such broadcast reloads
	 * the recent grid while the fragment is resumed.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshRecent();
		}
	};

	/**
	 * Runs from onViewCreated and again from downloadListener, building suggestions from the
	 * activity's current books each time. It reads the home menu's search item, so setupToolbar
	 * must run first.
	 */
	private void setupSearch(){
		MenuItem interactiveSearchItem = toolbar.getMenu().findItem(IdResources.booklist_home_menu_search);
		SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(interactiveSearchItem);
		SearchSuggestionsAdapter.setupSearch(getActivity(), mSearchView, activity.books, new BookListAdapter.ItemClickListener() {
			// Tapping a suggestion row does nothing; only the cover callback acts.
			@Override public void onItemClick(Book book, View view, RecyclerView.Adapter holder) {}
			@Override public void onCoverClick(Book book, ImageView image, RecyclerView.Adapter holder) {
				// A suggestion with id "search" stands for a store search of the typed title, and
				// it is ignored when allowStore is false. actionHandler can be null because
				// setupSearch first runs before setupRecent creates it.
				if(book.getBookId().equalsIgnoreCase("search")){
					if(!getResources().getBoolean(BoolIds.allowStore))
						return;
					activity.searchStore(book.getTitle());
				} else if (actionHandler != null) actionHandler.openBook(book, image);
			}
		});
	}

	private void setupToolbar(){
		// Lowercased so that the switch below matches whatever case the resource uses.
		String application = getResources().getString(StringIds.app_name).toLowerCase();
		toolbar = getActivity().findViewById(IdResources.toolbar);
		// The toolbar belongs to the activity and may still carry another screen's menu items, so
		// they are cleared before the home menu is inflated.
		if(toolbar.getMenu() != null) toolbar.getMenu().clear();
		toolbar.setTitle(getString(StringIds.booklist_drawer_home));
		toolbar.inflateMenu(MenuIds.booklist_home_menu);

		// Only the one listed app name hides the beacon item; every other name keeps it visible.
		switch (application) {
			case "kpm":
				toolbar.getMenu().findItem(IdResources.booklist_home_menu_beacon).setVisible(false);
				break;
		}

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d("BooklistFragmentHome", "onNavigationItemSelected: " + getResources().getString(StringIds.app_name));
				if (item.getItemId() == IdResources.booklist_home_menu_beacon) {
					// Devices without Bluetooth LE see an alert whose OK button only dismisses it,
					// and the beacon screen does not open.
					if(!BeaconService.hasBluetoothLe(getActivity())){
						new MaterialAlertDialogBuilder(getActivity(), AppStyles.AlertDialogCustoms)
								.setTitle(getString(StringIds.common_sorry))
								.setMessage(getString(StringIds.common_notsupported))
								.setPositiveButton(getString(StringIds.common_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								})
								.show();
						return true;
					}
					Intent intent = new Intent(getActivity(), BeaconActivity.class);
					// The account goes to BeaconActivity as JSON built by Gson under this extra
					// key, so the receiver must read that same key.
					intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", new Gson().toJson(activity.account));
					startActivity(intent);
				}
				// Every item counts as handled, including items other than the beacon one.
				return true;
			}
		});
		activity.configureToolbar(toolbar);
	}

	private void showRecentGuide(){
		// The flag is stored per username, defaults to true and is set to false before the tooltip
		// shows, so each account sees the guide once.
		if(PreferenceUtils.getBooleanDefaultTrue(activity, "BOOKLIST_TAG_GUIDE_HOME", activity.account.username)){
			PreferenceUtils.putBoolean(activity, false, "BOOKLIST_TAG_GUIDE_HOME", activity.account.username);
			TooltipHelper.showTooltip(activity, toolbar, getString(StringIds.booklist_home_recent_guide_title), getString(StringIds.booklist_home_recent_guide_msg));
		}
	}

	private void refreshRecent(){
		// Needs actionHandler and recentRecyclerView from setupRecent. An empty list shows the
		// emptyRecent placeholder instead.
		ArrayList<Book> books = actionHandler.getRecentBooks();
		((BookRecentAdapter) recentRecyclerView.getAdapter()).setBooks(books);

		View emptyRecent = getView().findViewById(IdResources.booklist_home_fragment_layout_emptyRecent);
		emptyRecent.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
		recentRecyclerView.requestLayout();
	}

	/**
	 * The store button opens the store. The section layout is made visible only from
	 * onBooksLoaded, so the row appears once books arrive.
	 */
	private void setupRecommended(){
		((Button) getView().findViewById(IdResources.booklist_home_fragment_button_recommended))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.openStore();
					}
				});

		final RecyclerView recyclerView = getView().findViewById(IdResources.booklist_home_fragment_recyclerView_recommended);
		// With nested scrolling off, drags on this row are not passed on to a scrolling parent.
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager lm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
		lm.setAutoMeasureEnabled(true);
		recyclerView.setLayoutManager(lm);
		final BookListAdapter.ItemClickListener clickListener = new BookListAdapter.ItemClickListener() {
			@Override public void onItemClick(Book book, View view, RecyclerView.Adapter holder){}
			// A cover opens the book's store page by its id.
			@Override public void onCoverClick(Book book, ImageView image, RecyclerView.Adapter holder) {
				activity.openStoreBook(book.getBookId());
			}
		};
		BookListController.BookListCallback downloadCallback = new BookListController.BookListCallback() {
			@Override
			public void onLoadStarted() {}
			@Override
			public void onLoadFailed(String error) {
				System.out.println("I am on Fail");
			}
			@Override
			public void onBooksLoaded(ArrayList<Book> books) {
				// The load can finish after the view is gone, in which case nothing happens;
				// otherwise each call builds a fresh adapter over the books it receives.
				if(getView() == null) return;
				getView().findViewById(IdResources.booklist_home_fragment_layout_recommended).setVisibility(View.VISIBLE);
				BookListAdapter bookListAdapter = new BookListAdapter(recyclerView, books, activity.account, clickListener, true, true);
				recyclerView.setAdapter(bookListAdapter);
			}
			@Override
			public void onSynopsisReceived() { }
		};
		// Loads the cached list if one exists, then starts the synopsis task; results come back
		// through downloadCallback.
		BookListController controller = new RecommendedController(activity, activity.account, downloadCallback);
		controller.loadCachedIfExists();
		controller.startSynopsisTask();
	}

	/**
	 * Follows the same steps as setupRecommended, using EditorsController and the editors' section
	 * views.
	 */
	private void setupEditors(){
		((Button) getView().findViewById(IdResources.booklist_home_fragment_button_editors))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.openStore();
					}
				});

		final RecyclerView recyclerView = getView().findViewById(IdResources.booklist_home_fragment_recyclerView_editors);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager lm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
		lm.setAutoMeasureEnabled(true);
		recyclerView.setLayoutManager(lm);
		final BookListAdapter.ItemClickListener clickListener = new BookListAdapter.ItemClickListener() {
			@Override public void onItemClick(Book book, View view, RecyclerView.Adapter holder){}
			@Override public void onCoverClick(Book book, ImageView image, RecyclerView.Adapter holder) {
				activity.openStoreBook(book.getBookId());
			}
		};
		BookListController.BookListCallback downloadCallback = new BookListController.BookListCallback() {
			@Override
			public void onLoadStarted() {}
			@Override
			public void onLoadFailed(String error) {}
			@Override
			public void onBooksLoaded(ArrayList<Book> books) {
				if(getView() == null) return;
				getView().findViewById(IdResources.booklist_home_fragment_layout_editors).setVisibility(View.VISIBLE);
				BookListAdapter bookListAdapter = new BookListAdapter(recyclerView, books, activity.account, clickListener, true, true);
				recyclerView.setAdapter(bookListAdapter);
			}
			@Override
			public void onSynopsisReceived() { }
		};
		BookListController controller = new EditorsController(activity, activity.account, downloadCallback);
		controller.loadCachedIfExists();
		controller.startSynopsisTask();
	}

	/**
	 * Both the section button and the empty placeholder open the library. The grid starts with an
	 * empty adapter, and refreshRecent, called from onResume, fills it.
	 */
	private void setupRecent(){
		((Button) getView().findViewById(IdResources.booklist_home_fragment_button_recent))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.showMyLibrary();
					}
				});
		getView().findViewById(IdResources.booklist_home_fragment_layout_emptyRecent)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.showMyLibrary();
					}
				});
		recentRecyclerView = getView().findViewById(IdResources.booklist_home_fragment_recyvlerView_recent);
		recentRecyclerView.setNestedScrollingEnabled(false);
		recentRecyclerView.setHasFixedSize(true);
		recentRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Uses three columns only when the screen is wider than three cell widths. For example,
		// with a 110-pixel cell, a 360-pixel screen (330 < 360) gets 3 columns and a 320-pixel
		// screen gets 2.
		boolean threeCellsFit = AppUtils.getScreenWidth(activity) > getResources().getDimension(DimenRes.booklist_recent_cell_width) * 3;
		RecyclerView.LayoutManager lm = new GridLayoutManager(activity, threeCellsFit ? 3 : 2);
		lm.setAutoMeasureEnabled(true);
		recentRecyclerView.setLayoutManager(lm);
		BookActionHandler.BookActionListener actionListener = new BookActionHandler.BookActionListener() {
			@Override
			public void onBooksChanged() {
				refreshRecent();
			}
		};
		// From here on actionHandler is set, so search cover taps can open books too.
		actionHandler = new BookActionHandler(activity, activity.account, actionListener);
		BookListAdapter.ItemClickListener clickListener = new BookListAdapter.ItemClickListener() {
			@Override
			public void onItemClick(Book book, View view, RecyclerView.Adapter holder) {
				// Tapping an item shows the handler's options for it, while tapping its cover
				// opens the book.
				actionHandler.showOptions(view, book, false);
			}
			@Override
			public void onCoverClick(Book book, ImageView image, RecyclerView.Adapter holder) {
				actionHandler.openBook(book, image);
			}
		};
		BookRecentAdapter bookRecentAdapter = new BookRecentAdapter(recentRecyclerView, new ArrayList<Book>(), activity.account, clickListener);
		recentRecyclerView.setAdapter(bookRecentAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored before onViewCreated runs, because every setup method reads it.
		activity = (BooklistActivity) getActivity();
		return inflater.inflate(LayoutIds.booklist_home_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupSearch reads the toolbar menu, so setupToolbar comes first, and the recent grid
		// must exist before onResume calls refreshRecent.
		setupToolbar();
		setupSearch();
		setupRecent();

		// The store rows load only when the build is not white label and bestseller and
		// recommended loading is enabled.
		if(!getResources().getBoolean(BoolIds.isWhiteLabel) && getResources().getBoolean(BoolIds.loadBestsellerAndRecommended)){
			setupRecommended();
			setupEditors();
		}
		// Runs last because the tooltip anchors on the toolbar configured above.
		showRecentGuide();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes what onResume set up, so broadcasts and book-list results stop reaching this
		// fragment while it is paused.
		activity.unregisterReceiver(downloadReceiver);
		activity.callback = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads recent books first, since they may have changed while the fragment was not
		// resumed.
		refreshRecent();
		activity.registerReceiver(downloadReceiver, new IntentFilter("com.bramelia.android.Book_Download_Service"));
		// The activity calls this when its book list loads; see downloadListener.
		activity.callback = downloadListener;
		// Sends a Home screen view with the account's username and the app name as custom
		// dimensions.
		Tracker t = ((BaseApplication) activity.getApplication()).getTracker();
		t.setScreenName("Home");
		t.send(new HitBuilders.ScreenViewBuilder()
				.setCustomDimension(1, activity.account.username)
				.setCustomDimension(2, null)
				.setCustomDimension(3, getString(StringIds.app_name))
				.build());
	}
}
