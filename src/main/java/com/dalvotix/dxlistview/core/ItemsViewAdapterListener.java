package com.dalvotix.dxlistview.core;

import android.view.View;

/**
 * Told by the adapter when a view it filled later has been bound to its item.
 */
public interface ItemsViewAdapterListener {
    void viewDidUpdate(View view, int index);
}
