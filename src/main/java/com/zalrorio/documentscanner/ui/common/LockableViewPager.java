/*
 * Gates ViewPager's touch handling behind one flag. The flag changes only through setSwipeLocked,
 * and a change applies to the next touch event.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe can be locked. While locked, touches do not move it; setCurrentItem
 * still does.
 */
public class LockableViewPager extends ViewPager {

    private boolean mSwipeLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        mSwipeLocked = swipeLocked;
    }

    public boolean isSwipeLocked() {
        return mSwipeLocked;
    }

    public boolean getSwipeLocked() {
        return mSwipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting passes the touch on to the page's own views instead of starting a drag.
        return !mSwipeLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture, so the pager neither drags nor settles.
        return !mSwipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no horizontal scroll tells nested scrolling code that this pager will not take
        // the gesture.
        return !mSwipeLocked && super.canScrollHorizontally(direction);
    }
}
