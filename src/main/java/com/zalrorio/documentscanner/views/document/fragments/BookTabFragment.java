/*
 * Shows the book-scanning camera tab, which switches between a tutorial layout and a holder layout
 * and tells a listener when the user dismisses the tutorial. Views are bound in initViews. The
 * start-now button is the only click source, and its handler hides the tutorial before calling
 * Callback, so the listener runs with the holder already visible. A rotate hint is shown at first
 * and hidden five seconds after the views are bound.
 */
package com.zalrorio.documentscanner.views.document.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.CameraFocusView;
import com.zalrorio.documentscanner.ui.common.RotateLayout;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;

public class BookTabFragment extends DocCreatorFragment implements View.OnClickListener {
    private CameraFocusView mCameraFocusView;
    private TextView mBtnStartNow;

    private ConstraintLayout mLayoutHolder;
    private ConstraintLayout mLayoutTutorial;
    public RotateLayout rotateLayout;
    private Callback mCallback;

    /**
     * Notified after the start-now button has hidden the tutorial; set through setCallback and may
     * be absent.
     */
    public interface Callback {
        public void onIntroductionViewHidden();
    }

    public BookTabFragment() {
    }

    private BookTabFragment(CameraSourcePreview cameraSourcePreview) {
        super(cameraSourcePreview);
    }

    /**
     * The Bundle stays empty; the preview is passed through the constructor, so only this instance
     * holds it.
     */
    public static BookTabFragment getInstance(CameraSourcePreview cameraSourcePreview) {
        Bundle args = new Bundle();


        BookTabFragment fragment = new BookTabFragment(cameraSourcePreview);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        findViewById(view);
    }

    private void findViewById(View view) {
        mCameraFocusView = view.findViewById(R.id.scanner_camera_focus_view);
        mBtnStartNow = view.findViewById(R.id.fragment_book_startnow_btn);
        mLayoutHolder = view.findViewById(R.id.fragment_book_holder_layout);
        mLayoutTutorial = view.findViewById(R.id.fragment_book_tutorial_layout);
        rotateLayout = view.findViewById(R.id.fragment_book_rotate_txt);
        mBtnStartNow.setOnClickListener(this);

        // Handler() binds to the looper of the calling thread, which is the main thread during
        // view binding, so the hide runs there 5000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateLayout.setVisibility(View.GONE);
            }
        }, 5000);

    }

    @Override
    public CameraFocusView getCameraFocusView() {
        return mCameraFocusView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_book_startnow_btn:
                hideIntroductionView();
                // The callback is optional; without one the tutorial is still hidden.
                if (mCallback != null) {
                    mCallback.onIntroductionViewHidden();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The two layouts are kept exclusive: when the tutorial is VISIBLE the holder is GONE, and
     * hideIntroductionView reverses both.
     */
    public void showIntroductionView() {
        mLayoutTutorial.setVisibility(View.VISIBLE);
        mLayoutHolder.setVisibility(View.GONE);
    }

    public void hideIntroductionView() {
        mLayoutTutorial.setVisibility(View.GONE);
        mLayoutHolder.setVisibility(View.VISIBLE);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_books_tab_layout;
    }
}
