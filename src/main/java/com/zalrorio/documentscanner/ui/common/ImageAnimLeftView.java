/*
 * Shows a bitmap in a child ImageView pinned to the top-left of this layout. setupView animates it
 * from its wrap-content size to a square as wide as this container, so it grows right and down
 * from that corner. Because setupView reads getWidth, it needs to run after layout, or the target
 * size is 0.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageAnimLeftView extends RelativeLayout {

    private ImageView imgView;
    private RelativeLayout.LayoutParams layoutParams;
    private int maxSize;

    public ImageAnimLeftView(Context context) {
        super(context);
        setup();
    }

    public ImageAnimLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        imgView = new ImageView(getContext());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        imgView.setLayoutParams(layoutParams);

        addView(imgView);
    }

    /**
     * A null bitmap is ignored.
     */
    public void setupView(Bitmap bitmap) {
        if (bitmap != null) {
            maxSize = getWidth();
            imgView.setBackground(new BitmapDrawable(getResources(), bitmap));
            scaleFromCenter();
        }
    }

    private void scaleFromCenter() {
        // Started before the params change so the resize animates.
        TransitionManager.beginDelayedTransition(this);
        ViewGroup.LayoutParams params = imgView.getLayoutParams();
        // Width and height both take the container width; the bitmap is a background and is
        // stretched to that square.
        params.width = params.height = maxSize;
        imgView.setLayoutParams(params);
    }

}
