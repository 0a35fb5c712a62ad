/*
 * Supplies item views wrapped in ListViewItemHolder and keeps a pool of returned views for each
 * view type. getViewByIndex takes a pooled view of the item's type or wraps a fresh createView
 * result, then updateView sets the holder's index and fills its child through bindView. Sync mode
 * starts off, so by default binding is posted to the main looper and the listener, if one is set,
 * is told after the binding runs. Synchronous binding never calls the listener.
 */
package com.dalvotix.dxlistview.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

/**
 * Hands out item views in ListViewItemHolders and pools them by view type for reuse. With sync mode
 * off, binding is posted to the main looper and the listener is told once it has run.
 */
public abstract class DXAsyncViewAdapter {
    /**
     * Keyed by view type. Each list works as a stack: the view recycled last is reused first.
     */
    private SparseArray<ArrayList<View>> recycledViews = new SparseArray<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean syncModeOn;
    private ItemsViewAdapterListener listener;

    public abstract int getItemCount();
    public abstract int getViewTypeByIndex(int index);
    public abstract boolean checkView(View view, int index);
    protected abstract View createView(int viewType);
    protected abstract void bindView(View itemView, int index);

    public void setSyncModeOn(boolean value) {
        syncModeOn = value;
    }

    public void setItemsViewAdapterListener(ItemsViewAdapterListener value) {
        listener = value;
    }

    public View getViewByIndex(int index) {
        int viewType = getViewTypeByIndex(index);
        ArrayList<View> pool = recycledViews.get(viewType);
        // Reuse matches only on view type, so a pooled view keeps its old content until updateView
        // rebinds it.
        View view = pool != null && !pool.isEmpty() ? pool.remove(pool.size() - 1)
                : new ListViewItemHolder(createView(viewType), index);
        updateView(view, index, syncModeOn);
        return view;
    }

    /**
     * The index is not used. Callers must pass the type the view was created for, or
     * getViewByIndex will later hand it out for the wrong type.
     */
    public void recycleView(View view, int index, int viewType) {
        ArrayList<View> pool = recycledViews.get(viewType);
        if (pool == null) {
            pool = new ArrayList<>();
            recycledViews.put(viewType, pool);
        }
        pool.add(view);
    }

    /**
     * The view must be a ListViewItemHolder, or the cast throws ClassCastException.
     */
    public void updateView(View view, int index, boolean sync) {
        ListViewItemHolder holder = (ListViewItemHolder) view;
        holder.index = index;
        if (sync) {
            bindView(holder.child, index);
        } else {
            // The post captures this holder and index, so the listener is told this index even if
            // the holder has been given another one in the meantime.
            handler.post(() -> {
                bindView(holder.child, index);
                if (listener != null)
                    listener.viewDidUpdate(holder, index);
            });
        }
    }
}
