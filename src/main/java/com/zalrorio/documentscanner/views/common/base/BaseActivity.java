/*
 * Template base for activities whose onCreate runs fixed hooks in order: onPreCreate,
 * super.onCreate, onPreLayout, setContentView with getLayoutId, initViews, bindEvents and
 * onPostCreate. It then registers with BackStackManager, and onDestroy undoes that. It tracks
 * whether it is running, and a waiting-for-window flag that callers set and that is cleared on
 * resume or when a dialog reporting to it is dismissed. It can also watch global layout changes to
 * report soft-keyboard visibility to a listener.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity implements BaseDialog.DialogStateListener {


    private boolean mRunning;
    private boolean mWaitingForShowingWindow = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        onPreCreate();
        // Set before super.onCreate so every hook already sees the activity as running; it is
        // cleared only in onDestroy.
        mRunning = true;
        super.onCreate(savedInstanceState);
        onPreLayout();
        setContentView(getLayoutId());
        initViews(savedInstanceState);
        bindEvents();
        onPostCreate();

        // Registered last, so an activity whose hook throws never enters the back stack.
        BackStackManager.add(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        mWaitingForShowingWindow = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BackStackManager.remove(this);
        mRunning = false;
    }

    public void onPreCreate() {
    }

    public void onPreLayout() {
    }

    public abstract int getLayoutId();

    public abstract void initViews(Bundle savedInstanceState);

    public void bindEvents() {
    }


    public void onPostCreate() {
    }

    @Override
    public void onDialogShowing() {

    }

    @Override
    public void onDialogDismiss() {
        // Ends a wait begun with setWaitingForShowingWindow(true), as onResume does.
        mWaitingForShowingWindow = false;
    }


    public void setWaitingForShowingWindow(boolean waitingForShowingWindow) {
        mWaitingForShowingWindow = waitingForShowingWindow;
    }

    public boolean isWaitingForShowingWindow() {
        return mWaitingForShowingWindow;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // The first child of the content frame is the root of the layout set in onCreate, so this
        // must be called after setContentView.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen;
            private final int defaultKeyboardHeightDP = 100;
            // Threshold in dp: 100, plus 48 on API 21 and later.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= 21 ? 48 : 0);
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // The keyboard counts as shown when root height minus visible frame height reaches
                // the threshold; e.g. at density 2.0 on API 21+, 148 dp is 296 px, so a 1920 px
                // root with a 1500 px visible frame (gap 420) is shown.
                boolean isShown = parentView.getRootView().getHeight() - (rect.bottom - rect.top) >= estimatedKeyboardHeight;
                // The listener fires only on a change; since alreadyOpen starts false, the first
                // call comes only once the keyboard appears.
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });
    }


    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
