/*
 * Base for the camera tabs. It moves a subclass-supplied focus indicator to where the shared
 * camera preview starts focusing, hides it when focus changes or the fragment stops, and forwards
 * touches on its root view to the preview. Subclasses supply the layout, bind views in initViews
 * and return their indicator from getCameraFocusView. The default returns null, which makes every
 * focus method here do nothing. onSelectedTab registers this fragment as the preview's focus
 * listener, so focus events go to the tab selected most recently.
 */
package com.zalrorio.documentscanner.views.document.fragments;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.CameraFocusView;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;

public abstract class DocCreatorFragment extends BaseFragment implements
        View.OnTouchListener, CameraSourcePreview.OnFocusChangedListener {

    private boolean mTabSelected = false;

    CameraSourcePreview mCameraSourcePreview;

    protected DocCreatorFragment() {
    }

    /**
     * The preview is shared with the caller; the protected no-arg constructor leaves it null.
     */
    public DocCreatorFragment(CameraSourcePreview cameraSourcePreview) {
        this.mCameraSourcePreview = cameraSourcePreview;
    }

    /**
     * Needs the preview passed to the constructor, since the field is used here without a null
     * check.
     */
    public void onSelectedTab() {
        mTabSelected = true;
        mCameraSourcePreview.setOnFocusChangedListener(this);
    }

    public void onCameraPermissionIsGranted() {
    }

    public void onUnselectedTab() {
        mTabSelected = false;
    }

    @Override
    public void onStartFocusing(float x, float y) {
        CameraFocusView focusView = getCameraFocusView();
        View self = getView();

        // Both views must exist, because the clamping below needs the indicator's size and the
        // root's size.
        if (focusView != null && self != null) {
            //make focus view position
            float focusX = x - (focusView.getWidth() / 2);
            float focusY = y - (focusView.getHeight() / 2);
            //make sure that the focus view is in the view bounds
            focusX = focusX < 0 ? 0 : focusX;
            focusY = focusY < 0 ? 0 : focusY;
            focusX = ((focusX + focusView.getWidth()) > self.getWidth()) ? self.getWidth() - focusView.getWidth() : focusX;
            focusY = ((focusY + focusView.getHeight()) > self.getHeight()) ? self.getHeight() - focusView.getHeight() : focusY;
            focusView.setX(focusX);
            focusView.setY(focusY);
            //restart focus view
            focusView.setVisibility(View.VISIBLE);
            focusView.changeColor(R.color.colorWhite);
            // White marks focusing in progress; 300 ms later the indicator turns orange.
            focusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (focusView != null) {
                        focusView.changeColor(R.color.colorOrange);
                    }
                }
            }, 300);
        }
    }

    @Override
    public int getFragmentLayoutId() {
        return 0;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {

    }

    public void onStop() {
        super.onStop();
        hiddenCameraFocusView();
    }

    @Override
    public void onFocusChanged() {
        CameraFocusView focusView = getCameraFocusView();
        if (focusView != null) {
            focusView.setVisibility(View.INVISIBLE);
        }
    }

    public void showCameraFocusView() {
        CameraFocusView focusView = getCameraFocusView();
        if (focusView != null) {
            focusView.setVisibility(View.VISIBLE);
        }
    }

    public void hiddenCameraFocusView() {
        CameraFocusView focusView = getCameraFocusView();
        if (focusView != null) {
            focusView.setVisibility(View.INVISIBLE);
        }
    }

    public CameraFocusView getCameraFocusView() {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the fragment's root view to exist by now; touches on it are passed to the
        // preview.
        getView().setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns the preview's result, so the touch counts as consumed only when the preview
        // handles it. Without a preview it is never consumed.
        if (mCameraSourcePreview != null) {
            return mCameraSourcePreview.onTouchEvent(event);
        }
        return false;
    }
}
