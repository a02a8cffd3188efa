package com.zalrorio.documentscanner.ui.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar that reports every progress change, by the user or by code, to one
 * OnProgressRangeSeekChanged listener, passing itself so the listener can tell bars apart by id.
 * setValue moves the thumb to a value, sliding there when setAnimated turned that on.
 */
public class RangeSeekBarView extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnProgressRangeSeekChanged {
        void onProgressRangeSeekChanged(SeekBar seekBar, int progress);
    }

    private OnProgressRangeSeekChanged mOnProgressRangeSeekChanged;
    private boolean mAnimated = false;
    private int mAnimationDuration = 0;

    public RangeSeekBarView(Context context) {
        super(context);
        setOnSeekBarChangeListener(this);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(this);
    }

    public void setOnProgressRangeSeekChanged(OnProgressRangeSeekChanged listener) {
        mOnProgressRangeSeekChanged = listener;
    }

    /**
     * With animated true, setValue slides the thumb from its place to the value in duration ms.
     */
    public void setAnimated(boolean animated, int duration) {
        mAnimated = animated;
        mAnimationDuration = duration;
    }

    public void setValue(int value) {
        if (mAnimated && mAnimationDuration > 0) {
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", getProgress(), value);
            animator.setDuration(mAnimationDuration);
            animator.start();
        } else {
            setProgress(value);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mOnProgressRangeSeekChanged != null) {
            mOnProgressRangeSeekChanged.onProgressRangeSeekChanged(this, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
