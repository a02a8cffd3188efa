/*
 * A RelativeLayout that frames an area with four corner-bracket images, each pinned to one corner
 * of the layout at its drawable's own size. setup() builds and adds the four ImageViews once, from
 * either constructor, and keeps them in an array. changeColor tints all four together.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zalrorio.documentscanner.R;

public class CameraFocusView extends RelativeLayout {

    /**
     * Order is top-left, top-right, bottom-right, bottom-left, filled by setup. changeColor relies
     * on all four slots being set.
     */
    private ImageView[] mImageViews = new ImageView[4];


    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public CameraFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup();
    }

    private void setup() {
        ImageView topLeftImageView = new ImageView(this.getContext());
        ImageView topRighImageView = new ImageView(this.getContext());
        ImageView bottomRightImageView = new ImageView(this.getContext());
        ImageView bottomLeftImageView = new ImageView(this.getContext());

        topLeftImageView.setImageResource(R.drawable.line_bottom_top_left);
        topRighImageView.setImageResource(R.drawable.line_bottom_top_right);
        bottomRightImageView.setImageResource(R.drawable.line_bottom_right);
        bottomLeftImageView.setImageResource(R.drawable.line_bottom_left);

        mImageViews[0] = topLeftImageView;
        mImageViews[1] = topRighImageView;
        mImageViews[2] = bottomRightImageView;
        mImageViews[3] = bottomLeftImageView;


        // WRAP_CONTENT keeps each bracket at its drawable's own size.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Each bracket gets its own params object, whose two ALIGN_PARENT rules pin it to one
        // corner.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        topLeftImageView.setLayoutParams(layoutParams);

        LayoutParams layoutTR = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutTR.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutTR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        topRighImageView.setLayoutParams(layoutTR);

        LayoutParams layoutRB = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutRB.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutRB.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        bottomRightImageView.setLayoutParams(layoutRB);

        LayoutParams layoutBL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutBL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutBL.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        bottomLeftImageView.setLayoutParams(layoutBL);


        // In a RelativeLayout, later children draw over earlier ones wherever brackets overlap in
        // a small layout.
        addView(topLeftImageView);
        addView(topRighImageView);
        addView(bottomRightImageView);
        addView(bottomLeftImageView);
    }

    /**
     * resColor is a colour resource id, not an ARGB value; it is resolved with ContextCompat.
     * SRC_IN keeps each bracket's shape and alpha while replacing its colour.
     */
    public void changeColor(int resColor) {
        for (ImageView imageView : mImageViews) {
            imageView.setColorFilter(ContextCompat.getColor(getContext(), resColor), PorterDuff.Mode.SRC_IN);
        }

        invalidate();
    }
}
