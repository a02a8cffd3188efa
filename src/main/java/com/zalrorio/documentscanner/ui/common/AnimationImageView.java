/*
 * A RelativeLayout that hosts one ImageView and reveals it by growing it from a quarter of the
 * layout's size to full size, or sizes it to full size at once when animation is off. The child is
 * added with zero width and height and anchored at the centre or at a corner chosen by Type, so
 * the growth starts from that point. The image resource and scale type are applied during
 * construction. Duration and interpolator are read only when an animation starts.
 */
package com.zalrorio.documentscanner.ui.common;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.zalrorio.documentscanner.R;

public class AnimationImageView extends RelativeLayout {

    /**
     * Layout size captured when load() or the animation runs; it is used as the target size of the
     * image.
     */
    public int mParentWidth;
    public int mParentHeight;
    private boolean mAnimationEnable = true;
    public ValueAnimator mSlideAnimation;
    private Bitmap mImageBitmap;
    public ImageView mImageView;
    /**
     * Posted rather than run directly so it runs on a later message-loop pass, after layout has
     * had a chance to give this view a size. A running animation is cancelled so that repeated
     * load() calls restart the growth instead of leaving two animators writing the same layout
     * params.
     */
    private final Runnable mAnimationRunnable = new Runnable() {

        @Override
        public void run() {
            mParentWidth = getWidth();
            mParentHeight = getHeight();

            if (mSlideAnimation != null && mSlideAnimation.isRunning()) {
                mSlideAnimation.cancel();
            }

            // For an 800 by 600 layout the value starts at 200, giving scale 0.25 and an image of
            // 200 by 150, and it ends at 800 by 600. Height uses the same scale, so the image
            // keeps the layout's aspect ratio.
            mSlideAnimation = ValueAnimator.ofInt((mParentWidth / 4), mParentWidth).setDuration(mDurationTime);
            mSlideAnimation.setInterpolator(mTimeInterpolator);
            mSlideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The image stays invisible until the first animation frame, so it does not
                    // appear at a stale size.
                    if (mImageView.getVisibility() != VISIBLE) {
                        mImageView.setVisibility(VISIBLE);
                    }
                    Log.d(AnimationImageView.class.getSimpleName(), "parent width " + mParentWidth + " mParentHeight " + mParentHeight);
                    float scale = (Integer) animation.getAnimatedValue() * 1.0f / mParentWidth;
                    LayoutParams layoutParams = (LayoutParams) mImageView.getLayoutParams();

                    layoutParams.width = (int) (mParentWidth * scale);
                    layoutParams.height = (int) (mParentHeight * scale);

                    mImageView.setLayoutParams(layoutParams);
                }
            });

            mSlideAnimation.start();
        }
    };

    public int mDurationTime;
    private ImageView.ScaleType mScaleType;
    /**
     * Maps the integer scale-type attribute to a ScaleType by position; the default of 3 selects
     * FIT_CENTER.
     */
    private final ScaleType[] mScaleTypeList;
    /**
     * A value of -1 means no resource was given, and loadAttributes then leaves the image unset.
     */
    private int mResId;
    public TimeInterpolator mTimeInterpolator;
    private Type mType;

    /**
     * Sets where the image view is anchored inside the layout, and therefore the point it grows
     * from.
     */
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
        LONG_ANIM_TIME
    }

    /**
     * Create the AnimationImageView
     * Initiate it from java code
     *
     * @param context application context
     */
    public AnimationImageView(Context context) {
        super(context);
        mDurationTime = 400;
        mScaleType = ScaleType.FIT_CENTER;
        mTimeInterpolator = new DecelerateInterpolator();
        mType = Type.CENTER;

        mScaleTypeList = new ScaleType[]{
                ScaleType.MATRIX,
                ScaleType.FIT_XY,
                ScaleType.FIT_START,
                ScaleType.FIT_CENTER,
                ScaleType.FIT_END,
                ScaleType.CENTER,
                ScaleType.CENTER_CROP,
                ScaleType.CENTER_INSIDE
        };

        setup();
    }

    /**
     * Create the AnimationImageView
     * Initiate it from xml
     *
     * @param context  application context
     * @param attrs XML attributes
     */
    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDurationTime = 400;
        mScaleType = ScaleType.FIT_CENTER;
        mTimeInterpolator = new DecelerateInterpolator();
        mType = Type.CENTER;

        mScaleTypeList = new ScaleType[]{
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
        };

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AnimationImageView, 0, 0);
        try {
            // index 0: image resource, index 1: scale type
            mResId = a.getResourceId(0, -1);
            // Valid attribute values run from 0 to 7, in the order of mScaleTypeList.
            mScaleType = mScaleTypeList[a.getInt(1, 3)];
        } finally {
            // recycle in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }

        setup();
    }

    private void createImageView() {
        if (mImageView == null) {
            mImageView = new ImageView(this.getContext());
        }
    }

    private void loadAttributes() {
        if (mResId != -1) {
            mImageView.setImageResource(mResId);
        }

        mImageView.setScaleType(mScaleType);
    }

    /**
     * Both constructors call this. It creates the child unless setBackground already did, applies
     * the stored image and scale type, then attaches the child at its anchor.
     */
    private void setup() {
        createImageView();
        loadAttributes();
        moveImageView();
    }

    /**
     * Detaches the child and re-adds it with fresh zero-sized params that carry only the rules for
     * the current Type, so no alignment rule from an earlier Type stays behind. The child ends up
     * invisible and of zero size until load() runs again.
     */
    private void moveImageView() {
        mImageView.setVisibility(INVISIBLE);

        removeView(mImageView);

        switch (mType) {
            case CENTER: {
                LayoutParams layoutParams = new LayoutParams(0, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
                addView(mImageView, layoutParams);
                break;
            }
            case TOP_LEFT_TO_BOTTOM_RIGHT: {
                LayoutParams layoutParams = new LayoutParams(0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
                addView(mImageView, layoutParams);
                break;
            }
            case TOP_RIGHT_TO_BOTTOM_LEFT: {
                LayoutParams layoutParams = new LayoutParams(0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
                addView(mImageView, layoutParams);
                break;
            }
            case BOTTOM_LEFT_TO_TOP_RIGHT: {
                LayoutParams layoutParams = new LayoutParams(0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
                addView(mImageView, layoutParams);
                break;
            }
            case BOTTOM_RIGHT_TO_TO_LEFT: {
                LayoutParams layoutParams = new LayoutParams(0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
                addView(mImageView, layoutParams);
                break;
            }
        }
    }

    /**
     * Re-anchoring resets the image to zero size, so call load() afterwards to show it.
     */
    public void setType(Type type) {
        this.mType = type;
        moveImageView();
    }

    /**
     * Setting time interpolator
     * default is DecelerateInterpolator()
     */
    public void setTimeInterpolator(TimeInterpolator interpolator) {
        this.mTimeInterpolator = interpolator;
    }

    /**
     * set new bitmap to ImageView instance
     */
    public void setImageBitmap(Bitmap bitmap) {
        mImageBitmap = bitmap;
        mImageView.setImageBitmap(mImageBitmap);
    }

    /**
     * set ScaleType to ImageView instance
     * same ScaleType available at ImageView.ScaleType
     */
    public void setScaleType(ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }

    /**
     * Takes effect on the next animation, because the runnable reads mDurationTime when it builds
     * the animator.
     */
    public void setAnimationTimeType(AnimationTimeType animationTimeType) {
        switch (animationTimeType) {
            case SHORT_ANIM_TIME:
                mDurationTime = 200;
                break;
            case MEDIUM_ANIM_TIME:
                mDurationTime = 400;
                break;
            case LONG_ANIM_TIME:
                mDurationTime = 500;
                break;
        }
    }

    /**
     * show the image, animated when animation is enabled
     */
    public void load() {
        // Hides the image first so it does not flash at its previous size before the posted
        // animation runs.
        if (isAnimationEnable()) {
            mImageView.setVisibility(INVISIBLE);
            this.post(mAnimationRunnable);
        } else {
            mParentWidth = getWidth();
            mParentHeight = getHeight();
            // Before layout the size is zero, so load() re-posts itself on each pass until the
            // layout has a size.
            if (mParentWidth != 0 && mParentHeight != 0) {
                LayoutParams layoutParams = (LayoutParams) mImageView.getLayoutParams();

                // Layout params are reassigned only when the size has changed, which avoids an
                // extra layout request.
                if (layoutParams.width != mParentWidth || layoutParams.height != mParentHeight) {
                    layoutParams.width = mParentWidth;
                    layoutParams.height = mParentHeight;

                    mImageView.setLayoutParams(layoutParams);
                }

                mImageView.setVisibility(VISIBLE);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        }
    }

    /**
     * The superclass constructor can apply an XML background before this class's constructor body
     * runs, so the image view is created here on demand. The background goes to the image view,
     * not to the layout.
     */
    @Override
    public void setBackground(Drawable background) {
        createImageView();
        mImageView.setBackground(background);
    }

    /**
     * As with setBackground, the colour is applied to the image view, which is created here if
     * needed.
     */
    @Override
    public void setBackgroundColor(int color) {
        createImageView();
        mImageView.setBackgroundColor(color);
    }

    public boolean isAnimationEnable() {
        return mAnimationEnable;
    }

    /**
     * Only load() reads this flag, so an animation that is already running is not stopped.
     */
    public void setAnimationEnable(boolean mAnimationEnable) {
        this.mAnimationEnable = mAnimationEnable;
    }
}
