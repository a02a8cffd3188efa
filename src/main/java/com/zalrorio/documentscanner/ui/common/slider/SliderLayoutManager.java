/*
 * Horizontal LinearLayoutManager that snaps children to the center and reports which item ends up
 * centered. A LinearSnapHelper is attached when the RecyclerView, which must be a SliderView, is
 * attached to the window, and it is released when the view is detached. When scrolling goes idle,
 * onScrollStateChanged finds the child whose center is nearest the view's horizontal middle. It
 * passes that child's layout position to the listener set by setCallback.
 */
package com.zalrorio.documentscanner.ui.common.slider;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

class SliderLayoutManager extends LinearLayoutManager {

    private static final String TAG = "LinearLayoutManager";

    interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private OnItemSelectedListener mCallback;
    private SliderView mRecyclerView;
    private LinearSnapHelper mSnapHelper;

    public SliderLayoutManager(Context context) {
        super(context);
        setOrientation(RecyclerView.HORIZONTAL);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // The cast throws ClassCastException if this manager is attached to any RecyclerView other
        // than a SliderView; moveTo relies on its getSelectedIndex.
        mRecyclerView = (SliderView) view;

        // Attach Snap helper.
        mSnapHelper = new LinearSnapHelper();
        mSnapHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // The null check covers a detach with no prior attach; attaching the helper to null
        // removes the listeners it placed on the RecyclerView.
        if (mSnapHelper != null) {
            mSnapHelper.attachToRecyclerView(null);
            mSnapHelper = null;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

        scaleDownView();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only horizontal scrolling is honored; with any other orientation no distance is
        // consumed.
        if (getOrientation() == HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            scaleDownView();

            return scrolled;
        } else {
            return 0;
        }
    }

    public void moveTo(int toViewIndex, float progress) {
        int fromViewIndex = mRecyclerView.getSelectedIndex();
        // Both indices are child indices among the currently laid-out views, not adapter
        // positions; a progress outside 0..1, an out-of-range index or a move to the same index
        // does nothing.
        if (progress >= 0 && progress <= 1 && fromViewIndex >= 0 && toViewIndex >= 0 && toViewIndex != fromViewIndex && toViewIndex < getChildCount() && fromViewIndex < getChildCount()) {
            View fromView = getChildAt(fromViewIndex);
            View toView = getChildAt(toViewIndex);

            mRecyclerView.scrollBy(-1, 0);

            Log.d(TAG, "fromViewMid " + (getDecoratedLeft(fromView) + getDecoratedRight(fromView)) / 2f + " toViewMid " + (getDecoratedLeft(toView) + getDecoratedRight(toView)) / 2f + "  getScrollX " + mRecyclerView.computeHorizontalScrollOffset() + " ");
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int center = getRecyclerViewCenterX();
            // Starting at the full width means a child is picked only if its center lies closer
            // than one view width, and ties keep the earlier child. If no child qualifies,
            // position stays -1 and nothing is reported. Example: width 1080 gives center 540;
            // children centered at 300 and 520 give distances 240 and 20, so the second child's
            // layout position is chosen.
            int minDistance = mRecyclerView.getWidth();
            int position = -1;
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View child = mRecyclerView.getChildAt(i);
                int childCenter = getDecoratedLeft(child) + (getDecoratedRight(child) - getDecoratedLeft(child)) / 2;
                int newDistance = Math.abs(childCenter - center);
                if (minDistance > newDistance) {
                    minDistance = newDistance;
                    position = mRecyclerView.getChildLayoutPosition(child);
                }
            }

            if (mCallback != null && position >= 0) {
                mCallback.onItemSelected(position);
            }
        }
    }

    private int getRecyclerViewCenterX() {
        // Half the width in the view's own coordinates, which matches the child bounds measured
        // above.
        return (mRecyclerView.getRight() - mRecyclerView.getLeft()) / 2;
    }

    private void scaleDownView() {
    }

    public void setCallback(OnItemSelectedListener callback) {
        this.mCallback = callback;
    }
}
