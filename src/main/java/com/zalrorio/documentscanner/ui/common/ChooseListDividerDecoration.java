/*
 * A RecyclerView decoration that draws a 5-pixel gray line under each visible child, inset on both
 * sides by the choose_item_margin dimension. It draws this line in addition to whatever the
 * standard divider from the superclass draws.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;

public class ChooseListDividerDecoration extends DividerItemDecoration {
    private Paint linePaint = new Paint();
    private int margin;
    private Rect lineRect;

    public ChooseListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
        // The margin is a pixel size, so it adds directly to rect coordinates.
        margin = context.getResources().getDimensionPixelSize(R.dimen.choose_item_margin);
        linePaint.setColor(ContextCompat.getColor(context, R.color.colorGray5));
        lineRect = new Rect();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The superclass still sets the item offsets; lineRect is rebuilt in onDraw before it is
        // drawn.
        lineRect.set(outRect.left + margin, (outRect.bottom) - 5, (outRect.right) - margin, (outRect.bottom));
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        // Draws a line under each child, on top of whatever the superclass drew.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The child's decorated bounds are written into lineRect and then reused as the line's
            // rect, so no allocation happens per frame.
            parent.getDecoratedBoundsWithMargins(child, lineRect);
            // Adding translationY keeps the line under items that are moving. Example: a bounds
            // bottom of 200 with a translation of 10.4 gives bottom 210, so the line spans y 205
            // to 210.
            int bottom = lineRect.bottom + Math.round(child.getTranslationY());
            lineRect.set(lineRect.left + margin, bottom - 5, lineRect.right - margin, bottom);
            canvas.drawRect(lineRect, linePaint);
        }
    }
}
