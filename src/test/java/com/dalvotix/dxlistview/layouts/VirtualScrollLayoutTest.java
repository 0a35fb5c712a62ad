/*
 * Robolectric tests for VirtualScrollLayout working with DXAsyncViewAdapter and
 * ListViewItemHolder. A small text adapter and a layout stub that counts clear calls drive element
 * creation, removal with view reuse, item updates and deferred binding. An owning FrameLayout
 * counts its requestLayout calls. Deferred work is posted to the main looper, so tests call idle
 * to run it before they check results.
 */
package com.dalvotix.dxlistview.layouts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvotix.dxlistview.core.DXAsyncViewAdapter;
import com.dalvotix.dxlistview.core.DXSize;
import com.dalvotix.dxlistview.core.ListViewItemHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class VirtualScrollLayoutTest {
    // View type: the text's length; checkView rejects texts starting with '!'.
    class Adapter extends DXAsyncViewAdapter {
        /**
         * Each of the three texts has length 1, so they share view type 1. The list is mutable so
         * tests can change or replace items.
         */
        List<String> items = new ArrayList<>(List.of("a", "b", "c"));
        public int getItemCount() { return items.size(); }
        public int getViewTypeByIndex(int index) { return items.get(index).length(); }
        public boolean checkView(View view, int index) { return !items.get(index).startsWith("!"); }
        /**
         * Reads owner, so this works only after setUp has created it.
         */
        protected View createView(int viewType) { return new TextView(owner.getContext()); }
        protected void bindView(View itemView, int index) { ((TextView) itemView).setText(items.get(index)); }
    }

    class Layout extends VirtualScrollLayout {
        int clears;
        public void clear() { clears++; }
        /**
         * Does nothing, so element sizes come only from the frames the tests pass in.
         */
        protected void measureView(View view, DXSize availableSize) { }
        public LayoutResult layoutSubviews(Rect rect) { return null; }
    }

    FrameLayout owner;
    int requests;
    Layout layout = new Layout();
    Adapter adapter = new Adapter();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        owner = new FrameLayout(activity) {
            public void requestLayout() {
                requests++;
                super.requestLayout();
            }
        };
        activity.setContentView(owner);
        // Drains the passes caused by attaching the content view, then resets the count so that
        // tests see only the requests they cause.
        idle();
        requests = 0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View holder) {
        return ((TextView) ((ListViewItemHolder) holder).child).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void itemHolderPutsTheChildAboveABlackStrip() {
        View child = new View(owner.getContext());
        child.setMinimumHeight(48);
        ListViewItemHolder holder = new ListViewItemHolder(child, 0);
        // A height spec of 0 means UNSPECIFIED, and the holder measures 50: the child's minimum of
        // 48 plus a strip of 2 pixels.
        holder.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 0);
        assertEquals(50, holder.getMeasuredHeight());
        holder.layout(10, 0, 110, 50);
        // The child is placed relative to the holder, so its left edge stays at 0 even though the
        // holder sits at x 10.
        assertEquals(0, child.getLeft());
        assertEquals(48, child.getBottom());
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        holder.draw(new Canvas(bitmap));
        // Row 49 lies in the strip and is black. Row 47 lies in the child, which draws nothing and
        // stays transparent.
        assertEquals(Color.BLACK, bitmap.getPixel(50, 49));
        assertEquals(0, bitmap.getPixel(50, 47));
    }

    @Test
    public void setOwnerRequestsLayoutOnALaterPass() {
        layout.setOwner(owner);
        // Still zero here, because setOwner posts the request instead of making it directly.
        assertEquals(0, requests);
        idle();
        assertEquals(1, requests);
    }

    @Test
    public void setAdapterClearsAndMovesTheListener() {
        layout.setAdapter(adapter);
        Adapter next = new Adapter();
        layout.setOwner(owner);
        layout.setAdapter(next);
        idle();
        // Expects one clear for each setAdapter call and two layout requests once the looper has
        // run.
        assertEquals(2, layout.clears);
        assertEquals(2, requests);
        // The text is already bound without idling, so binding is synchronous right after
        // setAdapter. The next lines switch both adapters to deferred mode.
        assertEquals("a", text(next.getViewByIndex(0)));
        adapter.setSyncModeOn(false);
        next.setSyncModeOn(false);
        adapter.getViewByIndex(1);
        next.getViewByIndex(2);
        idle();
        // Only the current adapter's updates are recorded. Index 1 from the old adapter is absent,
        // while index 2 has an entry even though no element exists for it.
        assertTrue(layout.getUpdatedLayouts().indexOfKey(1) < 0);
        assertTrue(layout.getUpdatedLayouts().indexOfKey(2) >= 0);
    }

    @Test
    public void addedViewMovesToTheFrameAndIsReusedAfterRemoval() {
        layout.setAdapter(adapter);
        // Index 1, view type 1, and a frame that runs from y 30 to y 60.
        LayoutElement element = layout.addElementByIndex(1, 1, new Rect(0, 30, 100, 60));
        assertEquals("b", text(element.getView()));
        assertEquals(30, element.getView().getTop());
        layout.removeElement(element);
        assertNull(layout.getLayouts().get(1));
        // "c" also has length 1, so the released view comes back from the type-1 pool and is
        // rebound.
        assertSame(element.getView(), adapter.getViewByIndex(2));
        assertEquals("c", text(element.getView()));
    }

    @Test
    public void updateItemsDropsRebuildsAndRebinds() {
        layout.setAdapter(adapter);
        for (int i = 0; i < 3; i++)
            layout.addElementByIndex(i, 1, new Rect(0, i * 10, 100, i * 10 + 10));
        LayoutElement first = layout.getLayouts().get(0);
        // Shrinks the list to two items and gives item 1 a length of 2, which changes its view
        // type from 1 to 2.
        adapter.items = new ArrayList<>(List.of("A", "bb"));
        layout.isUpdateLocked = true;
        // While the update is locked, updateItems leaves the bound text as it was.
        layout.updateItems();
        assertEquals("a", text(first.getView()));
        layout.isUpdateLocked = false;
        layout.updateItems();
        // Element 0 keeps its instance and is rebound. Element 1 is rebuilt for its new type.
        // Element 2 is dropped because its index is past the new count.
        assertSame(first, layout.getLayouts().get(0));
        assertEquals("A", text(first.getView()));
        assertEquals(2, layout.getLayouts().get(1).getViewType());
        assertEquals("bb", text(layout.getLayouts().get(1).getView()));
        assertNull(layout.getLayouts().get(2));
        assertEquals(2, layout.getUpdatedLayouts().size());
        // "!" still has length 1, so only checkView's rejection forces element 0 to be replaced.
        adapter.items.set(0, "!");
        layout.updateItems();
        assertNotSame(first, layout.getLayouts().get(0));
    }

    @Test
    public void deferredFillingBindsOnTheLooperAndRecordsTheElement() {
        layout.setAdapter(adapter);
        adapter.setSyncModeOn(false);
        LayoutElement element = layout.addElementByIndex(0, 1, new Rect(0, 0, 100, 10));
        View view = element.getView();
        // Laying out clears the view's layout-request flag, so the final check can only pass if a
        // new request is made.
        view.layout(0, 0, 100, 10);
        // Fetches an index that has no element, to show how such an update is recorded.
        adapter.getViewByIndex(1);
        assertEquals("", text(view));
        idle();
        assertEquals("a", text(view));
        assertSame(element, layout.getUpdatedLayouts().get(0));
        assertTrue(layout.getUpdatedLayouts().indexOfKey(1) >= 0);
        // Index 1 has a key but a null value, because no element exists for it.
        assertNull(layout.getUpdatedLayouts().get(1));
        // Expects the deferred update to request layout on the element's view.
        assertTrue(view.isLayoutRequested());
    }
}
