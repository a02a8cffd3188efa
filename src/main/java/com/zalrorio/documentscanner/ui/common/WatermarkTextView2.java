/*
 * Wraps one ImageView in a FrameLayout to show a bitmap scaled to fit and centred. Every
 * constructor creates the image view, so setImageBitmap can be called right after construction.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WatermarkTextView2 extends FrameLayout {
    private ImageView imageView;

    public WatermarkTextView2(Context context) {
        super(context);
        init();
    }

    public WatermarkTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatermarkTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With adjusted bounds, the image view takes the bitmap's aspect ratio.
        imageView.setAdjustViewBounds(true);
        addView(imageView);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // addView gave the image view FrameLayout params, so this cast holds; requestLayout
        // applies the centre gravity.
        LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        imageView.requestLayout();
    }
}
