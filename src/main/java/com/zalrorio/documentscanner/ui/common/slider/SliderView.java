/*
 * RecyclerView that acts as a centered, snapping, single-selection slider driven by a
 * SliderAdapter. setup installs a SliderLayoutManager. Its idle-scroll callback and the adapter's
 * click callback both lead into onSelectedItem, which stores mSelectedIndex, scrolls to it and
 * notifies the OnItemSelectedListener. After setAdapter, a posted runnable pads both sides so the
 * edge items can reach the center, then applies either a pending index or the middle one.
 * mSwipeLocked blocks both touch scrolling and click selection.
 */
package com.zalrorio.documentscanner.ui.common.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SliderView extends RecyclerView {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private OnItemSelectedListener mOnItemSelectedListener;

    public SliderAdapter mSliderAdapter;
    private SliderLayoutManager mSliderLayoutManager;
    /**
     * -1 means nothing is selected; before the slider is visible it may hold a pending index
     * stored by setSelectedIndex.
     */
    public int mSelectedIndex = -1;
    public boolean mSwipeLocked = true;
    public boolean mVisible = false;

    public SliderView(Context context) {
        super(context);
        setup();
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        mSliderLayoutManager = new SliderLayoutManager(getContext());
        mSliderLayoutManager.setCallback(new SliderLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final int position) {
                onSelectedItem(position, true);
            }
        });
        setLayoutManager(mSliderLayoutManager);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // A null adapter also fails this check, so passing null throws as well.
        if (adapter instanceof SliderAdapter) {
            mSliderAdapter = (SliderAdapter) adapter;
            super.setAdapter(adapter);

            if (mSliderAdapter != null) {
                mSliderAdapter.setCallback(new SliderAdapter.Callback() {
                    @Override
                    public void onItemClicked(View view) {
                        if (!mSwipeLocked) {
                            int position = getChildLayoutPosition(view);
                            onSelectedItem(position, true);
                        }
                    }
                });
                // Posted so that getWidth returns the measured width when the padding is computed.
                post(mSetupViewRunnable);
            }
        } else {
            throw new IllegalArgumentException("adapter argument must be an instance of SliderAdapter class");
        }
    }

    private Runnable mSetupViewRunnable = new Runnable() {
        @Override
        public void run() {
            mVisible = true;
            // Padding of half the width minus half an item lets the first and last items sit
            // centered; for example, width 1080 and item width 200 give 540 - 100 = 440 on each
            // side.
            int padding = getWidth() / 2 - mSliderAdapter.getItemWidth() / 2;
            setPadding(padding, 0, padding, 0);
            if (mSliderAdapter.getItemCount() != 0) {
                // An out-of-range pending index falls back to the middle item, for example index 2
                // of 5. mSelectedIndex is reset to -1 first because onSelectedItem ignores a
                // position equal to the current one.
                if (mSelectedIndex < 0 || mSelectedIndex >= mSliderAdapter.getItemCount()) {
                    mSelectedIndex = -1;
                    onSelectedItem(mSliderAdapter.getItemCount() / 2, false);
                } else {
                    int index = mSelectedIndex;
                    mSelectedIndex = -1;
                    onSelectedItem(index, false);
                }
            }
        }
    };

    /**
     * Does nothing for the current position, for a position outside the adapter, or when there is
     * no adapter. notify only chooses smooth or instant scrolling; the listener is called in both
     * cases.
     */
    public void onSelectedItem(int position, boolean notify) {
        if (mSelectedIndex != position) {
            if (mSliderAdapter == null || position < 0 || position >= mSliderAdapter.getItemCount()) {
                return;
            }
            mSelectedIndex = position;
            if (notify) {
                smoothScrollToPosition(position);
            } else {
                scrollToPosition(position);
            }

            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(mSelectedIndex);
            }
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        // While the slider is not visible the index is only stored, and mSetupViewRunnable applies
        // it after layout.
        if(mVisible){
            onSelectedItem(selectedIndex, true);
        }else {
            mSelectedIndex = selectedIndex;
        }
    }

    public void moveTo(int toViewIndex, float progress) {
        mSliderLayoutManager.moveTo(toViewIndex, progress);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        mVisible = true;
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While locked, touch events are not passed to RecyclerView's handler, so dragging does
        // not scroll the list.
        return mSwipeLocked ? false : super.onTouchEvent(e);
    }

    public boolean isSwipeLocked() {
        return mSwipeLocked;
    }

    public void setSwipeLocked(boolean locked) {
        mSwipeLocked = locked;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so a later setSelectedIndex stores the index instead of scrolling; onDraw sets
        // it back to true.
        mVisible = false;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }
}
