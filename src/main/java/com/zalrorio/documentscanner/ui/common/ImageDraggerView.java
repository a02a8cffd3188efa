/*
 * A RecyclerView that shows page bitmaps in a grid, where the user drags to reorder and swipes to
 * remove. The first setItemList call builds the adapter, grid layout, touch helper and touch
 * listener; later calls replace the list's contents. A drag only notifies moves, so page numbers
 * go stale; isMove marks a drag and the next down or up touch triggers a full rebind. getItemList
 * needs setItemList to have run first.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 1. create model object:
 *      - {@link ImageDraggerView.Item} class
 *
 * 2. init dragger grid view
 *      - {@link ImageDraggerView#setItemList(List)}
 */
public class ImageDraggerView extends RecyclerView {

    /**
     * Null until the first setItemList call.
     */
    public ImageDraggerAdapter mPageDraggerAdapter;
    /**
     * Set by each drag step and cleared once the touch listener has refreshed all cells.
     */
    public boolean isMove;


    public ImageDraggerView(Context context) {
        super(context);
    }

    public ImageDraggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemList(List<Item> itemList) {
        if (mPageDraggerAdapter == null) {
            mPageDraggerAdapter = new ImageDraggerAdapter(itemList, getContext());

            // Columns are the screen width in dp divided by 102, truncated: a 1080 px screen at
            // density 2.625 is about 411 dp, giving 4 columns. A screen under 102 dp gives 0.
            GridLayoutManager layoutManger = new GridLayoutManager(getContext(), (int) ((getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density)) / 102);
            this.setLayoutManager(layoutManger);

            this.setHasFixedSize(true);
            this.setAdapter(mPageDraggerAdapter);

            addItemTouchCallback();
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A down or up touch after a drag rebinds every cell so the page numbers match
                    // the new order.
                    if (isMove && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)) {
                        mPageDraggerAdapter.notifyDataSetChanged();
                        Log.d("notifi", "notifi: ");
                        isMove = false;
                    }
                    // Returning false lets the RecyclerView and the touch helper still handle the
                    // event.
                    return false;
                }
            });
        } else {
            // The items are copied first, so passing back the list from getItemList keeps its pages
            // when the list is cleared in place.
            List<Item> newItems = new ArrayList<>(itemList);
            // This list is the one first passed to setItemList, so the caller's original list
            // changes too.
            mPageDraggerAdapter.mItems.clear();
            mPageDraggerAdapter.mItems.addAll(newItems);
            mPageDraggerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Connects the touch helper's move and swipe events to the adapter; a move also sets isMove
     * for the later renumbering.
     */
    private void addItemTouchCallback() {
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(
                new SimpleItemTouchHelperCallback.ItemTouchListenner() {
                    @Override
                    public void onMove(int source, int target) {
                        isMove = true;
                        mPageDraggerAdapter.onMove(source, target);
                    }

                    @Override
                    public void swipe(int direction, int position) {
                        mPageDraggerAdapter.swipe(direction, position);
                    }


                });
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(this);
    }


    /**
     * Returns the adapter's live list, not a copy, so later drags and swipes change it.
     */
    public List<Item> getItemList() {
        return mPageDraggerAdapter.mItems;
    }

    /**
     * Pairs an id with the bitmap shown in one grid cell.
     */
    public static class Item {
        private int mID;
        private Bitmap mBitmap;

        public Item(int id, Bitmap bitmap) {
            this.mID = id;
            this.mBitmap = bitmap;
        }

        public int getID() {
            return mID;
        }

        public void setID(int ID) {
            this.mID = ID;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.mBitmap = bitmap;
        }
    }
}
