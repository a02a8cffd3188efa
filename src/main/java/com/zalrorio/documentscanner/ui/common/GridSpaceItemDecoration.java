/*
 * Adds spacing around the cells of a two-column grid, so outer edges get a full margin and the gap
 * between neighbouring cells also adds up to one full margin. The margin comes from a dimension
 * resource on the first offset request, unless setMargin supplied one earlier; -1 marks it as not
 * yet loaded.
 */
package com.zalrorio.documentscanner.ui.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int mMargin = -1;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mMargin == -1) {
            mMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.main_item_grid_margin);
        }

        // Any other layout manager keeps the offsets left by the base class.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            parent.getLayoutManager().getPosition(view);
            int index = parent.getChildAdapterPosition(view);

            // Even indices are the left column. With a margin of 16, left cells get 16 left and 8
            // right, and right cells get 8 left and 16 right.
            if (index % 2 == 0) {
                outRect.left = outRect.right = mMargin;
                outRect.right = outRect.right / 2;
            } else {
                outRect.left = mMargin / 2;
                outRect.right = mMargin;
            }

            if (index < 2) {
                outRect.top = outRect.bottom = mMargin;
                outRect.bottom = outRect.bottom / 2;
            } else if (index / 2 == (parent.getAdapter().getItemCount() - 1) / 2) {
                outRect.top = mMargin / 2;
                outRect.bottom = mMargin;
            } else {
                outRect.top = outRect.bottom = mMargin / 2;
            }
        }
    }

    public int getMargin() {
        return mMargin;
    }

    public void setMargin(int margin) {
        this.mMargin = margin;
    }
}
