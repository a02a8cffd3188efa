/*
 * A RelativeLayout that holds one TextView, styles it from XML attributes or defaults, pins it to
 * the centre or to a corner, and on load() grows it from a quarter of the container's size to the
 * full size while scaling its text size by the same factor. The constructors copy attributes into
 * fields, then setup() creates the TextView, applies those fields and places it. load() hides the
 * text and posts mAnimationRunnable, which reads the container's size when it runs on the UI
 * thread rather than when load() is called. The background setters keep a drawable and a colour
 * mutually exclusive.
 */
package com.zalrorio.documentscanner.ui.common;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zalrorio.documentscanner.R;

public class AnimationTextView extends RelativeLayout {
    /**
     * Cancels any animation still running so two animators never write the same layout params,
     * then animates an int from a quarter of the width up to the full width. For a width of 800
     * the values run from 200 to 800.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mParentWidth = getWidth();
            mParentHeight = getHeight();

            if (mSlideAnimation != null && mSlideAnimation.isRunning()) {
                mSlideAnimation.cancel();
            }

            mSlideAnimation = ValueAnimator.ofInt(mParentWidth / 4, mParentWidth).setDuration(mDurationTime);
            mSlideAnimation.setInterpolator(mTimeInterpolator);
            mSlideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // moveTextView and load leave the TextView INVISIBLE, so it appears only on
                    // the first frame, once it has a non-zero size.
                    if (mTextView.getVisibility() != VISIBLE) {
                        mTextView.setVisibility(VISIBLE);
                    }

                    // Scale factor relative to the parent width, applied to size and text
                    Integer value = (Integer) animation.getAnimatedValue();
                    // The rate runs from 0.25 to 1. Example: width 800, height 600, value 200
                    // gives rate 0.25, so the view becomes 200x150 and a 20sp text shrinks to 5sp.
                    float rate = 1f * value / mParentWidth;

                    LayoutParams layoutParams = (LayoutParams) mTextView.getLayoutParams();

                    // Both dimensions use the same rate, so the TextView keeps the container's
                    // aspect ratio at every frame.
                    layoutParams.width = (int) (mParentWidth * rate);
                    layoutParams.height = (int) (mParentHeight * rate);

                    // setTextSize(float) takes scaled pixels, matching the sp value stored in
                    // mTextSize.
                    mTextView.setTextSize(mTextSize * rate);
                    mTextView.setLayoutParams(layoutParams);
                }
            });

            mSlideAnimation.start();
        }
    };

    private int mFontFamilyId;
    private int mGravity;
    private String mText;
    private int mTextColor;
    /**
     * Base text size in sp, scaled per frame by the animation; it defaults to 1 without XML.
     */
    public float mTextSize;

    private Type mType;
    public int mParentWidth;
    public int mParentHeight;
    /**
     * Animation length in milliseconds; it is read each time the runnable runs.
     */
    public int mDurationTime;

    public TextView mTextView;
    public ValueAnimator mSlideAnimation;
    public TimeInterpolator mTimeInterpolator;
    /**
     * -1 marks "no colour set"; loadAttributes applies a colour only when this is not -1 and no
     * drawable is set.
     */
    private int mBackgroundColor = -1;
    private Drawable mBackgroundDrawable = null;

    public AnimationTextView(Context context) {
        super(context);
        mTextSize = 1f;
        mDurationTime = 400;
        mTimeInterpolator = new DecelerateInterpolator();
        mText = "";
        mTextColor = -1;
        mGravity = -1;
        mFontFamilyId = -1;
        mType = Type.CENTER;

        setup();
    }

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = 1f;
        mDurationTime = 400;
        mTimeInterpolator = new DecelerateInterpolator();
        mText = "";
        mTextColor = -1;
        mGravity = -1;
        mFontFamilyId = -1;
        mType = Type.CENTER;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnimationTextView, 0, 0);
        try {
            mFontFamilyId = typedArray.getResourceId(R.styleable.AnimationTextView_android_fontFamily, -1);
            mTextColor = typedArray.getColor(R.styleable.AnimationTextView_android_textColor, -1);
            // getDimension returns pixels. Dividing by scaledDensity turns it into sp, e.g. 48px
            // at scaledDensity 3 gives 16sp. The -1 default skips the conversion.
            mTextSize = typedArray.getDimension(R.styleable.AnimationTextView_android_textSize, -1f);
            if (mTextSize > 0) mTextSize /= context.getResources().getDisplayMetrics().scaledDensity;
            // This is null when the attribute is absent, replacing the "" default.
            mText = typedArray.getString(R.styleable.AnimationTextView_android_text);
            mGravity = typedArray.getInt(R.styleable.AnimationTextView_android_gravity, -1);
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            typedArray.recycle();
        }

        setup();
    }

    private void loadAttributes() {
        // Without a textColor attribute the text falls back to white.
        if (this.mTextColor == -1) {
            this.mTextView.setTextColor(Color.parseColor("#ffffff"));
        } else {
            this.mTextView.setTextColor(this.mTextColor);
        }

        if (this.mFontFamilyId != -1) {
            this.mTextView.setTypeface(ResourcesCompat.getFont(this.getContext(), this.mFontFamilyId));
        }

        this.mTextView.setTextSize(this.mTextSize);
        this.mTextView.setGravity(this.mGravity);

        // A drawable takes precedence over a plain colour.
        if (this.mBackgroundDrawable != null)
            this.mTextView.setBackground(this.mBackgroundDrawable);
        else if (this.mBackgroundColor != -1) this.mTextView.setBackgroundColor(this.mBackgroundColor);

        this.mTextView.setText(this.mText);
    }

    private void createTextView() {
        if (this.mTextView == null)
            this.mTextView = new TextView(this.getContext());
    }

    private void setup() {
        // The order matters: loadAttributes and moveTextView both dereference mTextView, so it
        // must be created first.
        this.createTextView();
        this.loadAttributes();
        this.moveTextView();
    }

    /**
     * Detaches the TextView and re-adds it with 0x0 params and the placement rules for mType, so
     * it stays hidden and sizeless until the animation runs. removeView does nothing if it is not
     * yet a child.
     */
    private void moveTextView() {
        mTextView.setVisibility(View.INVISIBLE);
        removeView(mTextView);

        switch (mType) {
            case CENTER: {
                LayoutParams params = new LayoutParams(0, 0);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                addView(mTextView, params);
                break;
            }

            // Anchoring to a corner makes the animated width and height grow away from that
            // corner, here to the right and downward.
            case TOP_LEFT_TO_BOTTOM_RIGHT: {
                LayoutParams params = new LayoutParams(0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                addView(mTextView, params);
                break;
            }

            case TOP_RIGHT_TO_BOTTOM_LEFT: {
                LayoutParams params = new LayoutParams(0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                addView(mTextView, params);
                break;
            }

            case BOTTOM_RIGHT_TO_TO_LEFT: {
                LayoutParams params = new LayoutParams(0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                addView(mTextView, params);
                break;
            }

            case BOTTOM_LEFT_TO_TOP_RIGHT: {
                LayoutParams params = new LayoutParams(0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                addView(mTextView, params);
                break;
            }
        }
    }

    public void setType(Type type) {
        mType = type;
        // Re-placing resets the TextView to 0x0 and hides it, so load() must be called again to
        // show it.
        moveTextView();
    }

    public void setTimeInterpolator(TimeInterpolator timeInterpolator) {
        // This takes effect at the next load(), because the runnable reads the field when it
        // builds the animator.
        mTimeInterpolator = timeInterpolator;
    }

    /**
     * This takes AnimationImageView's enum, not the one declared below, and maps short, medium and
     * long to 200, 400 and 500 ms.
     */
    public void setAnimationTimeType(AnimationImageView.AnimationTimeType animationTimeType) {
        switch (animationTimeType) {
            case LONG_ANIM_TIME:
                mDurationTime = 500;
                break;
            case SHORT_ANIM_TIME:
                mDurationTime = 200;
                break;
            case MEDIUM_ANIM_TIME:
                mDurationTime = 400;
                break;
        }
    }

    public void load() {
        mTextView.setVisibility(View.INVISIBLE);
        // Posting defers the size read. A second load() before the first finishes cancels the
        // earlier animation in the runnable.
        post(mAnimationRunnable);
    }

    public void setText(String text) {
        // This writes straight to the TextView and leaves mText unchanged.
        this.mTextView.setText(text);
    }

    public void setText(int res) {
        this.mTextView.setText(res);
    }

    @Override
    public void setBackground(Drawable background) {
        mBackgroundDrawable = background;
        // Clearing the colour keeps the two background sources exclusive, matching the precedence
        // in loadAttributes.
        mBackgroundColor = -1;

        // createTextView guards against a null TextView, so these setters work even if they run
        // before setup has created it.
        createTextView();
        mTextView.setBackground(background);
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        mBackgroundDrawable = null;

        createTextView();
        mTextView.setBackgroundColor(color);
    }

    public enum Type {
        CENTER,
        TOP_LEFT_TO_BOTTOM_RIGHT,
        TOP_RIGHT_TO_BOTTOM_LEFT,
        BOTTOM_LEFT_TO_TOP_RIGHT,
        BOTTOM_RIGHT_TO_TO_LEFT
    }

    public enum AnimationTimeType {
        SHORT_ANIM_TIME,
        MEDIUM_ANIM_TIME,
        LONG_ANIM_TIME,
    }
}
