/*
 * Keeps the laid-out items of a virtual list as elements keyed by item index, getting views from
 * an async adapter and handing them back for recycling, while subclasses supply clearing,
 * measuring and placement. Setting an adapter clears the elements, moves the listener registration
 * from the old adapter to the new one, turns sync mode on and asks for a relayout. updateItems
 * rebinds every element still laid out, rebuilds or drops those that no longer match the adapter,
 * and records each one in the updated map, which viewDidUpdate also fills. Layout requests are
 * posted to the owner's message queue instead of running at once.
 */
package com.dalvotix.dxlistview.layouts;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotix.dxlistview.core.DXAsyncViewAdapter;
import com.dalvotix.dxlistview.core.DXSize;
import com.dalvotix.dxlistview.core.ItemsViewAdapterListener;

public abstract class VirtualScrollLayout implements ItemsViewAdapterListener {
    protected boolean shouldLayoutFromStartToEnd = true;
    protected boolean allowCalculateLayoutDirection = true;
    /**
     * While set, updateItems returns without touching any element.
     */
    public boolean isUpdateLocked;
    /**
     * SparseArray keeps its keys sorted, so keyAt(0) is the lowest laid-out index and the last key
     * the highest.
     */
    private SparseArray<LayoutElement> layouts = new SparseArray<>();

    protected SparseArray<LayoutElement> getUpdatedLayouts() {
        return updatedLayoutsByIndex;
    }

    public SparseArray<LayoutElement> getLayouts() {
        return layouts;
    }

    /**
     * Filled by updateItems and viewDidUpdate and handed to subclasses as the same map through
     * getUpdatedLayouts.
     */
    private SparseArray<LayoutElement> updatedLayoutsByIndex = new SparseArray<>();

    public abstract void clear();
    protected abstract void measureView(View view, DXSize availableSize);
    public abstract LayoutResult layoutSubviews(Rect rect);

    private ViewGroup owner;
    public ViewGroup getOwner() {
        return owner;
    }
    public void setOwner(ViewGroup value) {
        owner = value;
        requestLayout();
    }

    private DXAsyncViewAdapter adapter;

    public DXAsyncViewAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(DXAsyncViewAdapter value) {
        // Compared by reference, so setting the same adapter again does nothing.
        if (adapter != value) {
            // Elements are cleared and the old adapter unhooked while the old adapter is still
            // assigned.
            clear();
            adapterWillChange();
            adapter = value;
            if (adapter != null)
                adapter.setSyncModeOn(true);
            adapterDidChange();

            requestLayout();
        }
    }

    protected VirtualScrollLayout() {

    }

    /**
     * Needs a non-null adapter; the view is shifted vertically by the difference, so a top of 100
     * with frame.top 160 moves it down 60.
     */
    protected LayoutElement createElementByIndex(int index, int viewType, Rect frame) {
        View view = adapter.getViewByIndex(index);
        if (view.getTop() != frame.top)
            view.offsetTopAndBottom(frame.top - view.getTop());
        LayoutElement layoutElement = new LayoutElement(view, index, viewType);
        layoutElement.setFrame(frame);
        return layoutElement;
    }

    /**
     * Stored under its index, replacing any element already there.
     */
    protected LayoutElement addElementByIndex(int index, int viewType, Rect frame) {
        LayoutElement layoutElement = createElementByIndex(index, viewType, frame);
        layouts.put(index, layoutElement);
        return layoutElement;
    }

    /**
     * The view goes back to the adapter for reuse before the element leaves the map.
     */
    protected void removeElement(LayoutElement element) {
        adapter.recycleView(element.getView(), element.getIndex(), element.getViewType());

        layouts.remove(element.getIndex());
    }

    public void updateItems(boolean shouldLayoutFromStartToEnd, boolean allowCalculateLayoutDirection) {
        if (isUpdateLocked)
            return;
        this.shouldLayoutFromStartToEnd = shouldLayoutFromStartToEnd;
        this.allowCalculateLayoutDirection = allowCalculateLayoutDirection;
        if (adapter != null)
            adapter.setSyncModeOn(true);

        if (layouts.size() > 0) {
            int start = layouts.keyAt(0);
            int end = layouts.keyAt(layouts.size() - 1);

            // Walks every index from the lowest to the highest laid-out key.
            for (int i = start; i <= end; i++) {
                LayoutElement le = layouts.get(i);

                // Items past the new count are dropped, so shrinking to 5 items with elements 3 to
                // 7 removes 5, 6 and 7.
                if (i >= adapter.getItemCount()) {
                    removeElement(le);
                } else {
                    int viewType = adapter.getViewTypeByIndex(i);
                    // A new view is created when the type changed or checkView rejects the old
                    // view; the new element keeps the old frame.
                    if (viewType != le.getViewType() || !adapter.checkView(le.getView(), i)) {
                        removeElement(le);
                        le = addElementByIndex(i, viewType, le.getFrame());
                    }
                    // Every kept or rebuilt element is rebound with the third argument true.
                    adapter.updateView(le.getView(), i, true);
                    updatedLayoutsByIndex.put(i, le);
                    // All elements may be gone after removals, and keyAt would then have no key to
                    // read.
                    if (layouts.size() == 0)
                        break;
                    // keep the walk inside the range of elements still laid out
                    i = Math.max(i, layouts.keyAt(0));
                    end = Math.min(end, layouts.keyAt(layouts.size() - 1));
                }
            }
        }

        // Posted whether or not any element changed.
        requestLayout();
    }

    public void updateItems() {
        // Always lays out from start to end, keeping the current direction flag.
        updateItems(true, allowCalculateLayoutDirection);
    }

    /**
     * Runs requestLayout later on the view's message queue instead of from inside the current
     * call.
     */
    public class RequestLayoutRunnable implements Runnable {
        private View view;

        public RequestLayoutRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.requestLayout();
        }
    }

    public void requestLayout() {
        requestLayout(owner);
    }

    public void requestLayout(View view) {
        // With no owner set, no relayout is requested.
        if (view != null) {
            view.post(new RequestLayoutRunnable(view));
        }
    }

    private void adapterDidChange() {
        if (adapter != null)
            adapter.setItemsViewAdapterListener(this);
    }

    private void adapterWillChange() {
        if (adapter != null)
            adapter.setItemsViewAdapterListener(null);
    }

    @Override
    public void viewDidUpdate(View view, int index) {
        // Stores whatever element is at that index, which is null if the index is not laid out.
        updatedLayoutsByIndex.put(index, layouts.get(index));
        view.requestLayout();
    }
}
