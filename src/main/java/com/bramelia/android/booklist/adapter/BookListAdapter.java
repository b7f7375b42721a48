/*
 * Drives a drag-sortable RecyclerView of books, binding title, author, cover and download status
 * into each row and routing taps to an ItemClickListener. When a SelectionListener is set, a long
 * press starts a drag. Dropping without moving anything opens a contextual action mode for
 * multi-selection, while a drop after a move reports the new order. Selection lives in a
 * position-keyed SparseBooleanArray that is rebuilt when the action mode starts and cleared when
 * it ends. A recentlyUpdated flag, raised on bulk refreshes and cleared by a delayed Handler task
 * one second later, chooses the cover load type in bindCover.
 */
package com.bramelia.android.booklist.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.DrawableRes;
import com.bramelia.android.IdResources;
import com.bramelia.android.LayoutIds;
import com.bramelia.android.MenuIds;
import com.bramelia.android.StringIds;
import com.bramelia.android.account.Account;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.booklist.model.Book;
import com.bramelia.android.common.Views.CoverImageView;
import com.bramelia.android.dragsort.DragSortAdapter;

import java.util.ArrayList;

/**
 * Extends DragSortAdapter, which supplies getDraggedItemId, the drag lifecycle calls canMoveItem
 * and onDrop, and the DragViewHolder base used by ItemViewHolder.
 */
public class BookListAdapter extends DragSortAdapter<BookListAdapter.ItemViewHolder> {
    protected Context context;
    private SelectionListener actionListener;
    protected ItemClickListener clickListener;

    public interface ItemClickListener {
        void onItemClick(Book book, View view, RecyclerView.Adapter adapter);
        void onCoverClick(Book book, ImageView image, RecyclerView.Adapter adapter);
    }

    protected ArrayList<Book> books;

    /**
     * Set by any move attempt during a drag and read in onDrop to tell a reorder from a plain long
     * press; reset after every drop.
     */
    private boolean reordered;
    /**
     * Position saved on long press and consumed by onCreateActionMode as the first selected row;
     * -1 when no press is pending.
     */
    private int longPressedPosition = -1;
    private boolean hasActionListener;
    /**
     * True for about one second after setBooksAnimated or refreshItems; bindCover reads it to pick
     * TYPE_STILL_2 over TYPE_STILL_3.
     */
    boolean recentlyUpdated;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the adapter.
     */
    private Handler handler = new Handler();
    private Runnable resetUpdateFlag = new Runnable() {
        @Override
        public void run() {
            recentlyUpdated = false;
        }
    };

    private boolean selectMode;
    /**
     * Keys are adapter positions, not book ids, so a selection means whichever book sits at that
     * position when getSelectedBooks runs.
     */
    private SparseBooleanArray selectedItems;
    protected Account account;
    /**
     * When true, every bound row hides its options layout.
     */
    protected boolean hideOptions;
    /**
     * When true, bindCover rewrites each book's cover value into a full remote image URL before
     * loading.
     */
    protected boolean remoteCovers;

    /**
     * Leaves hideOptions and remoteCovers false.
     */
    public BookListAdapter(RecyclerView recyclerView, ArrayList<Book> books, Account account, ItemClickListener clickListener) {
        super(recyclerView);
        this.context = recyclerView.getContext();
        this.selectedItems = new SparseBooleanArray();
        this.account = account;
        this.books = books;
        this.clickListener = clickListener;
    }

    /**
     * Leaves remoteCovers false.
     */
    public BookListAdapter(RecyclerView recyclerView, ArrayList<Book> books, Account account, ItemClickListener clickListener, boolean hideOptions) {
        super(recyclerView);
        this.context = recyclerView.getContext();
        this.selectedItems = new SparseBooleanArray();
        this.account = account;
        this.books = books;
        this.clickListener = clickListener;
        this.hideOptions = hideOptions;
    }

    public BookListAdapter(RecyclerView recyclerView, ArrayList<Book> books, Account account, ItemClickListener clickListener, boolean remoteCovers, boolean hideOptions) {
        super(recyclerView);
        this.context = recyclerView.getContext();
        this.selectedItems = new SparseBooleanArray();
        this.account = account;
        this.books = books;
        this.clickListener = clickListener;
        this.remoteCovers = remoteCovers;
        this.hideOptions = hideOptions;
    }

    @Override
    public int getItemCount() {
        return (books == null) ? 0 : books.size();
    }

    /**
     * Linear search comparing each position's derived id; an id of 0 or no match gives position 0,
     * so a miss is indistinguishable from the first row.
     */
    @Override
    public int getPositionForId(long itemId) {
        if (books == null || itemId == 0) return 0;
        for (int i = 0; i < books.size(); i++) {
            if (itemId == getItemId(i)) return i;
        }
        return 0;
    }

    /**
     * Item ids are the hashCode of the book id string, so distinct book ids with equal hash codes
     * share an item id; the position equal to the list size maps to 0 while a SelectionListener is
     * set.
     */
    @Override
    public long getItemId(int position) {
        if (hasActionListener && position == books.size()) return 0;
        return (books != null) ? books.get(position).getBookId().hashCode() : 0;
    }

    /**
     * Flips the flag by deleting or inserting the key, so unselected positions are absent rather
     * than stored as false and size() equals the selected count that getSelectedBooks walks.
     * Passing notifyItem false lets a caller refresh all rows afterwards instead, as
     * onCreateActionMode does.
     */
    public void toggleSelection(int pos, boolean notifyItem) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }

        if (notifyItem) notifyItemChanged(pos);
    }

    /**
     * Title, author and book layout are null-checked so layouts lacking them can share this
     * binding, but the status, progress, container and options views are used directly, so any
     * layout bound here needs them.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        if (books == null) {
            return;
        }

        final Book book = books.get(position);
        if (holder.bookLayout != null) holder.bookLayout.setVisibility(View.VISIBLE);
        if (holder.titleView != null) holder.titleView.setText(book.getTitle());
        if (holder.authorView != null) holder.authorView.setText(book.getAuthor());
        bindCover(holder.coverView, book, holder.coverTextView);

        // 1 = downloading, 2 = downloaded, 0 = not downloaded
        int status = BookDownloadService.getBookStatus(context, account.username, book.getBookId());
        // A status other than 0, 1 or 2 leaves both views as the recycled holder last had them.
        if (status == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(DrawableRes.ic_downloading);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else if (status == 2) {
            holder.statusIcon.setImageResource(DrawableRes.ic_download_done);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        } else if (status == 0) {
            holder.progressBar.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.GONE);
        }

        // The row being dragged is hidden so only its drag shadow shows; comparing ids rather than
        // positions keeps this right while canMoveItem shifts items.
        holder.itemContainer.setVisibility((getDraggedItemId() == getItemId(position)) ? View.INVISIBLE : View.VISIBLE);
        holder.itemContainer.postInvalidate();

        // Set on every bind because holders are recycled and would otherwise keep another row's
        // selected look.
        holder.itemContainer.setActivated(selectedItems.get(position, false));

        // Listeners created here capture the bind-time position and book, which is why
        // refreshItems rebinds every row when select mode toggles.
        if (selectMode) {
            holder.itemContainer.setOnLongClickListener(null);
            holder.optionsButton.setOnClickListener(null);
            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSelection(position, true);
                }
            });
        } else {
            // A tap on the row reports onCoverClick with the cover view, while the options button
            // below reports onItemClick.
            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onCoverClick(book, holder.coverView, BookListAdapter.this);
                }
            });

            // Long-press dragging is wired only while a SelectionListener is set.
            if (hasActionListener) {
                holder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                   public boolean onLongClick(View v) {
                       longPressedPosition = position;
                       holder.beginDrag();
                       return true;
                   }
                });
            }

            if (hideOptions) holder.optionsLayout.setVisibility(View.GONE);
            holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onItemClick(book, v, BookListAdapter.this);
                }
            });
        }
    }

    /**
     * hasActionListener mirrors non-null so getItemId and canMoveItem treat position == size
     * specially and the next bind enables long-press drag.
     */
    public void setActionListener(SelectionListener actionListener) {
        this.actionListener = actionListener;
        hasActionListener = (actionListener != null);
    }

    protected void bindCover(CoverImageView coverView, Book book, TextView coverTextView) {
        // The prefix is added once, so a rebind does not wrap the URL again.
        if (remoteCovers && !book.getCoverUrl().startsWith("https://covers.example/")) {
            // Mutates the shared Book in place: a cover value X becomes the host prefix plus
            // images/X-medium.jpg, and the startsWith check stops a second rewrite on later binds.
            book.setCoverUrl("https://covers.example/images/" + book.getCoverUrl() + "-medium.jpg");
        }

        // Rows refreshed in bulk load covers with TYPE_STILL_2, otherwise with TYPE_STILL_3.
        coverView.loadCover(book, coverTextView, (recentlyUpdated) ?  CoverImageView.TYPE_STILL_2 : CoverImageView.TYPE_STILL_3);
    }

    /**
     * Keeps the caller's list reference without copying; drags later reorder that same list.
     */
    public void setBooks(ArrayList<Book> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.booklist_item, parent, false);
        return new ItemViewHolder(this, itemView);
    }

    /**
     * Removing the pending reset before reposting means rapid calls keep the flag true until one
     * second after the last one.
     */
    public void setBooksAnimated(ArrayList<Book> books) {
        recentlyUpdated = true;
        this.books = books;
        notifyDataSetChanged();
        handler.removeCallbacks(resetUpdateFlag);
        handler.postDelayed(resetUpdateFlag, 1000);
    }

    /**
     * Remove-then-insert gives the expected shift in both directions: moving 1 to 3 in [A,B,C,D]
     * removes B, leaving [A,C,D], then inserts it at 3 for [A,C,D,B]. reordered is set even when
     * the move is refused.
     */
    @Override
    public boolean canMoveItem(int oldPosition, int newPosition) {
        reordered = true;
        if (hasActionListener && (newPosition == books.size() || oldPosition == books.size())) return false;

        books.add(newPosition, books.remove(oldPosition));
        return true;
    }

    /**
     * A drop with no move attempt is treated as a long press and opens select mode; after a move
     * the listener gets the live, already reordered list.
     */
    @Override
    public void onDrop() {
        if (!reordered) {
            startActionMode();
        } else {
            actionListener.onOrderChanged(books);
        }

        reordered = false;
    }

    /**
     * Needs the RecyclerView's context to be an AppCompatActivity; otherwise the cast throws, the
     * exception is printed and select mode does not start.
     */
    private void startActionMode() {
        try {
            ((androidx.appcompat.app.AppCompatActivity)context).startSupportActionMode(new ActionModeCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
        }

        /**
         * Begins a fresh selection holding only the long-pressed row, then rebinds all rows so
         * their taps switch to toggling selection.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(context.getString(StringIds.booklist_mylibrary_selectmode_title));
            selectMode = true;
            selectedItems = new SparseBooleanArray();

            toggleSelection(longPressedPosition, false);
            longPressedPosition = -1;
            refreshItems();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int i = item.getItemId();
            // Only the delete item is acted on; every item click is still reported as handled.
            if (i == IdResources.booklist_mylibrary_selectmode_menu_delete) {
                actionListener.onDeleteSelected(mode, books, getSelectedBooks());
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuIds.booklist_mylibrary_selectmode_menu, menu);
            return true;
        }
    }

    /**
     * Runs from onDestroyActionMode, so however the action mode closes, rows are redrawn with
     * their normal listeners and no selection.
     */
    public void clearSelection() {
        selectMode = false;
        selectedItems.clear();
        refreshItems();
    }

    /**
     * SparseBooleanArray keeps keys ascending, so books come out in position order, read from the
     * current list.
     */
    public ArrayList<Book> getSelectedBooks() {
        ArrayList<Book> selectedBooks = new ArrayList<Book>();
        for (int i=0; i<selectedItems.size(); i++) {
            selectedBooks.add(books.get(selectedItems.keyAt(i)));
        }

        return selectedBooks;
    }

    /**
     * Same delayed reset as setBooksAnimated, but without replacing the list.
     */
    public void refreshItems() {
        recentlyUpdated = true;
        notifyDataSetChanged();
        handler.removeCallbacks(resetUpdateFlag);
        handler.postDelayed(resetUpdateFlag, 1000);
    }

    public interface SelectionListener {
        void onOrderChanged(ArrayList<Book> books);
        void onDeleteSelected(ActionMode mode, ArrayList<Book> books, ArrayList<Book> selectedBooks);
    }

    /**
     * Looks up all row views once per holder; ids missing from the inflated layout leave the field
     * null.
     */
    public class ItemViewHolder extends DragViewHolder {
        public View itemContainer;
        public View bookLayout;
        public CoverImageView coverView;
        public TextView coverTextView;
        public TextView titleView;
        public TextView authorView;
        public View optionsLayout;
        public ImageView optionsButton;
        public ImageView statusIcon;
        public View progressBar;

        public ItemViewHolder(DragSortAdapter adapter, View itemView) {
            super(adapter, itemView);

            itemContainer = itemView.findViewById(IdResources.booklist_item_container);
            bookLayout = itemView.findViewById(IdResources.booklist_item_layout_book);
            coverView = (CoverImageView) itemView.findViewById(IdResources.booklist_item_imageview_cover);
            coverTextView = (TextView) itemView.findViewById(IdResources.booklist_item_textView_cover);
            titleView = (TextView) itemView.findViewById(IdResources.booklist_item_textView_title);
            authorView = (TextView) itemView.findViewById(IdResources.booklist_item_textView_author);
            optionsLayout = itemView.findViewById(IdResources.booklist_item_layout_options);
            optionsButton = (ImageView) itemView.findViewById(IdResources.booklist_item_imageView_options);
            statusIcon = (ImageView) itemView.findViewById(IdResources.booklist_item_imageView_status);
            progressBar = itemView.findViewById(IdResources.booklist_item_progressBar_status);
        }

        /**
         * Drag shadows use ViewDragShadow, anchored at the touch point of the long press.
         */
        @Override
        public View.DragShadowBuilder createShadowBuilder(View itemView, Point touchPoint) {
            return new ViewDragShadow(itemView, touchPoint);
        }
    }
}
