/*
 * Shows the document camera tab and a short fade-in and fade-out label that announces the current
 * capture mode. The animation set is built once in onCreate and reused. showToastMode sets the
 * label text, cancels any running animation and restarts the set, so repeated calls restart the
 * two-second cycle instead of stacking. The label and the focus indicator are bound in initViews,
 * which must run before showToastMode, because both the method and the animation listeners use the
 * label.
 */
package com.zalrorio.documentscanner.views.document.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.document.DocsTabHandlerPresenter;
import com.zalrorio.documentscanner.ui.common.CameraFocusView;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;

public class DocsTabFragment extends DocCreatorFragment {

    public static final String TAG = "DocsTabFragment";

    private CameraFocusView mCameraFocusView;

    public TextView mModeToastView;
    private AnimationSet mToastModeAnimation;

    public DocsTabFragment() {
    }

    private DocsTabFragment(CameraSourcePreview cameraSourcePreview) {
        super(cameraSourcePreview);
    }

    public static DocsTabFragment getInstance(CameraSourcePreview cameraSourcePreview) {
        Bundle args = new Bundle();

        DocsTabFragment fragment = new DocsTabFragment(cameraSourcePreview);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fades in over 1000 ms with deceleration; its listener makes the label visible when the
        // fade starts.
        AlphaAnimation in = new AlphaAnimation(0, 1);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mModeToastView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(1000);
        // The fade-out has a 1000 ms start offset, so it begins as the fade-in ends and finishes
        // at 2000 ms. Its listener makes the label INVISIBLE at the end, so the label stays hidden
        // after the alpha effect stops.
        AlphaAnimation out = new AlphaAnimation(1, 0);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mModeToastView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        out.setInterpolator(new AccelerateInterpolator());
        out.setStartOffset(1000);
        out.setDuration(1000);
        // Passing false lets each child keep its own interpolator instead of sharing one across
        // the set.
        mToastModeAnimation = new AnimationSet(false);
        mToastModeAnimation.addAnimation(in);
        mToastModeAnimation.addAnimation(out);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        mCameraFocusView = view.findViewById(R.id.scanner_camera_focus_view);
        mModeToastView = view.findViewById(R.id.docs_tab_tv_mode_toast_view);
    }

    @Override
    public void onSelectedTab() {
        super.onSelectedTab();

    }

    @Override
    public void onUnselectedTab() {
        super.onUnselectedTab();
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_docs_tab;
    }

    @Override
    public CameraFocusView getCameraFocusView() {
        return mCameraFocusView;
    }

    public void showToastMode(DocsTabHandlerPresenter.Mode currentMode) {
        // Starts with the batch text, so any mode other than SINGLE shows the batch label.
        String value = getString(R.string.docs_tab_batch_toast_mode);
        switch (currentMode) {
            case SINGLE:
                value = getString(R.string.docs_tab_single_toast_mode);
                break;
            case BATCH:
                value = getString(R.string.docs_tab_batch_toast_mode);
                break;
        }
        // Made visible before the animation starts, so the label shows even if an earlier run left
        // it INVISIBLE.
        mModeToastView.setVisibility(View.VISIBLE);
        mModeToastView.setText(value);
        // clearAnimation stops a running cycle, so the new one starts again from zero alpha.
        mModeToastView.clearAnimation();
        mModeToastView.startAnimation(mToastModeAnimation);
    }
}
