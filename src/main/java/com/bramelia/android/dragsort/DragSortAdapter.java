/*
 * Adds drag-to-reorder to a RecyclerView adapter using the platform drag-and-drop framework. The
 * constructor registers a touch listener that records the last touch point, a scroll listener, and
 * a DragListener on the recycler. A DragViewHolder starts a drag and passes a DragState as the
 * drag's local state. On each location event, DragListener updates that state, asks the subclass
 * through getPositionForId and canMoveItem whether to move the item, and posts notifyItemMoved
 * once item animations finish. autoScroll nudges the list while the shadow crosses an edge.
 */
package com.bramelia.android.dragsort;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * VH must be a DragViewHolder so every holder can start a drag using this adapter's recorded touch
 * point.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.DragViewHolder> extends RecyclerView.Adapter<VH> {

    // ------------------------------------------------------------ Constants

    private static final int SCROLL_STEP_DPI = 2;

    // ------------------------------------------------------------ Instance Variables

    private final DragListener dragListener;
    /**
     * Pixels moved per autoScroll call; with a display density of 3.0 the step is (int)(3.0 * 2) =
     * 6.
     */
    private final int scrollStep;
    /**
     * Last touch seen by the intercept listener, in recycler coordinates; getTouchPoint copies it
     * when a drag begins.
     */
    private final PointF touchPoint = new PointF();
    /**
     * Mirrors the recycler's scroll state so scrollForDrag can skip nudging while a fling or touch
     * scroll is in progress.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    // ------------------------------------------------------------ Constructors

    public DragSortAdapter(RecyclerView recycler) {
        // Drags track items by stable id, and findViewHolderForItemId only finds holders when the
        // adapter reports stable ids.
        setHasStableIds(true);

        scrollStep = (int)
          (Resources.getSystem().getDisplayMetrics().density * SCROLL_STEP_DPI);

        dragListener = new DragListener(recycler, this);
        // The listener is attached to this recycler and ignores drag events delivered for any
        // other view.
        recycler.setOnDragListener(dragListener);

        // remember the last touch point; it becomes the touch offset
        // of the drag shadow when a drag starts
        recycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Sees every touch before the children do; returning false leaves the events to
                // normal handling, so clicks and scrolling are unaffected.
                touchPoint.set(e.getX(), e.getY());
                return false;
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull final RecyclerView rv, int newState) {
                scrollState = newState;
                // When scrolling settles to idle, try another nudge so auto-scroll resumes while
                // the drag is still held at an edge.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollForDrag(rv);
                }
            }

            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
                // Each scrollBy from autoScroll triggers onScrolled, and this posted check runs
                // the next step. A drag held at an edge therefore keeps scrolling one step at a
                // time until it leaves the edge or the list can go no further.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollForDrag(recyclerView);
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------ Scroll Handling

    private void scrollForDrag(RecyclerView recycler) {
        if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // dragState is null outside a drag, which stops the scroll chain.
        DragState drag = dragListener.getDragState();
        if (drag != null) {
            autoScroll(recycler, drag);
        }
    }

    /**
     * Moves the list one scrollStep toward the edge the drag has crossed. Horizontal scrolling is
     * checked first, then vertical. Example: in a vertical list 1000 tall, with a shadow 200 tall
     * and a touch offset of 50, isPastBottom holds once y > 1000 - 150 = 850, so the list scrolls
     * down by scrollStep.
     */
    void autoScroll(RecyclerView recycler, DragState drag) {
        RecyclerView.LayoutManager lm = recycler.getLayoutManager();

        if (lm.canScrollHorizontally()) {
            // scroll left or right if we are off screen
            if (recycler.canScrollHorizontally(-1) && drag.isPastLeft()) {
                recycler.scrollBy(-scrollStep, 0);
            } else if (recycler.canScrollHorizontally(1) &&
              drag.isPastRight(recycler.getWidth())) {
                recycler.scrollBy(scrollStep, 0);
            } else {
                return;
            }
        } else if (lm.canScrollVertically()) {
            if (recycler.canScrollVertically(-1) && drag.isPastTop()) {
                recycler.scrollBy(0, -scrollStep);
            } else if (recycler.canScrollVertically(1) &&
              drag.isPastBottom(recycler.getHeight())) {
                recycler.scrollBy(0, scrollStep);
            } else {
                return;
            }
        } else {
            return;
        }

        // After a scroll the stored move point refers to other content, so it is reset. Any
        // pending move callback then returns without moving, and the next location event records a
        // fresh point.
        dragListener.clearLastPosition();
    }

    // ------------------------------------------------------------ Abstract

    public abstract int getPositionForId(long id);

    /**
     * Returning true posts notifyItemMoved(frompos, topos). The listener changes no data itself,
     * so any reordering of the backing items belongs to the subclass.
     */
    public abstract boolean canMoveItem(int frompos, int topos);

    /**
     * Called on ACTION_DROP over the recycler, after any moves made during the drag.
     */
    public abstract void onDrop();

    // ------------------------------------------------------------ Getters

    public long getDraggedItemId() {
        // Returns -1 when no drag is in progress. The item is rebound at drag start and end, so
        // binding code sees this value change.
        return dragListener.getDraggedItemId();
    }

    public PointF getTouchPoint() {
        // Returns a copy, so callers can't change the shared touch point; DragState keeps its copy
        // as its live position.
        return new PointF(touchPoint.x, touchPoint.y);
    }

    // ------------------------------------------------------------ Drag Listener

    private static class DragListener implements View.OnDragListener {

        /**
         * Weak, so the listener doesn't keep the recycler alive; the referent is also compared
         * with each event's target.
         */
        private final WeakReference<RecyclerView> recyclerRef;
        private final DragSortAdapter<?> adapter;
        /**
         * Set on each location event and cleared at drag end; scrollForDrag reads it to continue
         * auto-scrolling.
         */
        private DragState dragState;
        private long draggedItemId = -1L;
        /**
         * Point of the latest move candidate. The MIN_VALUE pair marks that no move is pending; a
         * scheduled animation callback reads this field when it runs.
         */
        private final PointF lastPosition = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);

        public DragListener(RecyclerView recycler, DragSortAdapter<?> adapter) {
            this.recyclerRef = new WeakReference<>(recycler);
            this.adapter = adapter;
        }

        void clearLastPosition() {
            lastPosition.set(Float.MIN_VALUE, Float.MIN_VALUE);
        }

        long getDraggedItemId() {
            return draggedItemId;
        }

        DragState getDragState() {
            return dragState;
        }

        @Override
        public boolean onDrag(View target, DragEvent event) {

            // Only events for this recycler whose local state came from startDragWith are handled;
            // for the others this listener returns false.
            if (target != recyclerRef.get()) {
                return false;
            }
            if (!(event.getLocalState() instanceof DragState)) {
                return false;
            }

            final RecyclerView recycler = (RecyclerView) target;
            DragState state = (DragState) event.getLocalState();
            final long itemId = state.getItemId();

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED: {

                    // Marks the item as dragged and rebinds it; the holder is null when the item
                    // is not currently laid out.
                    draggedItemId = itemId;
                    RecyclerView.ViewHolder holder = recycler.findViewHolderForItemId(itemId);
                    if (holder != null) {
                        adapter.notifyItemChanged(holder.getAdapterPosition());
                    }

                    break;
                }

                case DragEvent.ACTION_DRAG_LOCATION: {
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // Updates the shared DragState position, which the edge checks in autoScroll
                    // read.
                    state.setPosition(touchX, touchY);

                    final int fromPosition = adapter.getPositionForId(state.getItemId());
                    int toPosition = -1;
                    // The child under the finger gives the target position; it stays -1 over empty
                    // space.
                    View newTarget = recycler.findChildViewUnder(event.getX(), event.getY());
                    if (newTarget != null) {
                        RecyclerView.ViewHolder holder = recycler.getChildViewHolder(newTarget);
                        toPosition = holder.getAdapterPosition();
                    }

                    // Only one move is scheduled at a time. The first qualifying event records its
                    // point and registers a callback, and later events only overwrite
                    // lastPosition, so the callback uses the newest point. Example: events at
                    // y=300 and then y=320 before animations end produce one move, toward the
                    // child under y=320.
                    if (toPosition >= 0 && fromPosition != toPosition) {
                        final RecyclerView.ItemAnimator itemAnimator = recycler.getItemAnimator();
                        final boolean wasEmpty = lastPosition.equals(Float.MIN_VALUE, Float.MIN_VALUE);
                        lastPosition.set(touchX, touchY);
                        if (wasEmpty) {
                            // isRunning with a listener calls it once the current item animations
                            // end, or at once if none are running, so a new move never starts
                            // mid-animation.
                            itemAnimator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                                @Override
                                public void onAnimationsFinished() {
                                    // A scroll may have cleared the point meanwhile; then no move
                                    // happens.
                                    if (lastPosition.equals(Float.MIN_VALUE, Float.MIN_VALUE)) {
                                        return;
                                    }

                                    // Positions are looked up again because earlier moves or
                                    // scrolling may have changed them since the event.
                                    final int fromPos = adapter.getPositionForId(itemId);
                                    int toPos = -1;
                                    View child = recycler.findChildViewUnder(lastPosition.x, lastPosition.y);
                                    if (child != null) {
                                        RecyclerView.ViewHolder holder = recycler.getChildViewHolder(child);
                                        toPos = holder.getAdapterPosition();
                                        if (adapter.canMoveItem(fromPos, toPos)) {
                                            final int tp = toPos;
                                            // The move notification is posted to the main thread's
                                            // queue rather than sent inside the animator's
                                            // callback.
                                            recycler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyItemMoved(fromPos, tp);
                                                }
                                            });

                                            // scroll back to the top when the first position is involved
                                            if (fromPos == 0 || toPos == 0) {
                                                recycler.scrollToPosition(0);
                                            }
                                        }
                                    }

                                    // Clears the marker so the next qualifying location event
                                    // schedules a new move.
                                    clearLastPosition();
                                }
                            });
                        }
                    }

                    dragState = state;
                    // Stores the state for scrollForDrag and nudges the list at once if the finger
                    // is past an edge.
                    adapter.autoScroll(recycler, state);
                    break;
                }

                case DragEvent.ACTION_DROP: {
                    // Delivered only when the drag is released over the recycler; a release
                    // elsewhere skips onDrop but still reaches ACTION_DRAG_ENDED.
                    adapter.onDrop();
                    break;
                }

                case DragEvent.ACTION_DRAG_ENDED: {
                    // Clearing these ends auto-scroll, and getDraggedItemId reports -1 before the
                    // item is rebound.
                    draggedItemId = -1L;
                    dragState = null;
                    // Waits for running move animations, then rebinds the dragged item with
                    // draggedItemId already reset.
                    recycler.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                        @Override
                        public void onAnimationsFinished() {
                            // is the item at its final position yet?
                            // if not, wait for the pending animations before refreshing it
                            int finalPosition = adapter.getPositionForId(itemId);
                            RecyclerView.ViewHolder holder = recycler.findViewHolderForItemId(itemId);
                            if (holder == null || holder.getAdapterPosition() == finalPosition) {
                                // refresh the item right away
                                adapter.notifyItemChanged(adapter.getPositionForId(itemId));
                            } else {
                                // Posting first lets move notifications still queued from the drag
                                // run, so the second wait covers their animations too.
                                recycler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recycler.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                                            @Override
                                            public void onAnimationsFinished() {
                                                adapter.notifyItemChanged(adapter.getPositionForId(itemId));
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                    break;
                }
            }

            return true;
        }
    }

    // ------------------------------------------------------------ Drag State/Builder

    private static class DragState {
        private final long itemId;
        /**
         * Size and offset are copied, so later changes to the caller's points don't affect the
         * edge checks.
         */
        private final Point shadowSize;
        private final Point touchOffset;
        /**
         * Not copied: setPosition changes this point in place, and getTouchPoint already supplies
         * a fresh copy.
         */
        private final PointF currentPosition;

        public DragState(long itemId, Point shadowSize, Point touchOffset, PointF currentPosition) {
            this.itemId = itemId;
            this.shadowSize = new Point(shadowSize);
            this.touchOffset = new Point(touchOffset);
            this.currentPosition = currentPosition;
        }

        long getItemId() {
            return itemId;
        }

        void setPosition(float x, float y) {
            currentPosition.set(x, y);
        }

        boolean isPastBottom(int recyclerBottom) {
            // The shadow's bottom edge lies shadowSize.y - touchOffset.y below the finger.
            // Example: height 800, shadow 120, offset 40 gives true once y > 720.
            return currentPosition.y > (recyclerBottom - (shadowSize.y - touchOffset.y));
        }

        boolean isPastLeft() {
            // The shadow's left edge lies touchOffset.x left of the finger. Example: with an
            // offset of 30, x=20 puts that edge at -10, so this is true.
            return currentPosition.x < touchOffset.x;
        }

        boolean isPastRight(int recyclerRight) {
            // Mirror of isPastBottom on the x axis; width 600, shadow 200, offset 50 gives true
            // once x > 450.
            return currentPosition.x > (recyclerRight - (shadowSize.x - touchOffset.x));
        }

        boolean isPastTop() {
            // With an offset of 40, any y below 40 puts the shadow's top above the recycler.
            return currentPosition.y < touchOffset.y;
        }
    }

    // ------------------------------------------------------------ Shadow Builder

    public static class ViewDragShadow extends ThumbShadowBuilder {

        /**
         * Weak, so the shadow doesn't keep the view alive; if the view is gone, drawing is skipped
         * and an error is logged.
         */
        private final WeakReference<View> viewRef;

        public ViewDragShadow(View view, Point touchOffset) {
            super(view, touchOffset);
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            View v = viewRef.get();
            if (v != null) {
                // pull off the FrameLayout foreground, draw,
                // then put it back.
                Drawable foreground = null;
                // pulledForeground ends true only when a foreground was actually removed, so only
                // then is it restored. Removing it keeps that drawable out of the shadow image.
                boolean pulledForeground = v instanceof FrameLayout;
                if (pulledForeground) {
                    FrameLayout fl = (FrameLayout) v;
                    if (fl.getForeground() != null) {
                        foreground = fl.getForeground();
                        fl.setForeground(null);
                    } else {
                        pulledForeground = false;
                    }
                }

                v.draw(canvas);
                if (pulledForeground) {
                    final FrameLayout fl = (FrameLayout) v;
                    // Puts back the same drawable, so the live view looks as before once the
                    // shadow is drawn.
                    fl.setForeground(foreground);
                }
            } else {
                Log.e(ThumbShadowBuilder.TAG, "Asked to draw drag shadow but no view");
            }
        }
    }

    // ------------------------------------------------------------ Shadow Builder

    public static class ThumbShadowBuilder extends View.DragShadowBuilder {

        public static final String TAG = ThumbShadowBuilder.class.getSimpleName();

        /**
         * Copy of the caller's offset, reported as the touch point in onProvideShadowMetrics.
         */
        final Point touchOffset = new Point();

        public ThumbShadowBuilder(View view, Point touchOffset) {
            super(view);
            this.touchOffset.set(touchOffset.x, touchOffset.y);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            View v = getView();
            if (v != null) {
                // The shadow matches the view's current size; with no view, size and touch keep
                // whatever the caller passed in.
                size.set(v.getWidth(), v.getHeight());
                touch.set(touchOffset.x, touchOffset.y);
            } else {
                Log.e(TAG, "Asked for drag thumb metrics but no view");
            }
        }
    }

    // ------------------------------------------------------------ View Holders

    public static class DragViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lets the holder read the last touch point and rebind itself once a drag starts.
         */
        final DragSortAdapter<?> adapter;

        public DragViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        /**
         * Subclasses can override this to supply another shadow; the default draws the item view
         * itself.
         */
        public View.DragShadowBuilder createShadowBuilder(View v, Point touchOffset) {
            return new ViewDragShadow(v, touchOffset);
        }

        public final void beginDrag() {

            PointF touchPoint = this.adapter.getTouchPoint();
            // The touch point and getX/getY are both in recycler coordinates, so the difference is
            // the touch inside the item. Example: touch (150, 420) with the item at (0, 400) gives
            // offset (150, 20).
            int offsetX = (int) (touchPoint.x - itemView.getX());
            int offsetY = (int) (touchPoint.y - itemView.getY());
            startDragWith(createShadowBuilder(itemView, new Point(offsetX, offsetY)));
        }

        public final void startDragWith(View.DragShadowBuilder shadowBuilder) {
            Point touchOffset = new Point();
            Point size = new Point();
            // The shadow is measured first, so DragState gets the same size and offset the
            // platform uses, and the edge checks match what the user sees.
            shadowBuilder.onProvideShadowMetrics(size, touchOffset);
            // No clip data is passed. The DragState local state identifies the drag to
            // DragListener, and flags 0 keep the drag within this app's window.
            itemView.startDrag(
              null,
              shadowBuilder,
              new DragState(getItemId(), size, touchOffset, this.adapter.getTouchPoint()),
              0);

            // Rebinds this item as soon as the drag starts; ACTION_DRAG_STARTED rebinds it again
            // once draggedItemId is set.
            this.adapter.notifyItemChanged(getAdapterPosition());
        }
    }
}
