/*
 * Provides the OCR camera tab. Beyond the base class, it only binds the layout's focus indicator,
 * so tap-to-focus feedback appears on it.
 */
package com.zalrorio.documentscanner.views.document.fragments;

import android.os.Bundle;
import android.view.View;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.CameraFocusView;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;

public class OCRTabFragment extends DocCreatorFragment {
    private CameraFocusView mCameraFocusView;

    public static OCRTabFragment getInstance(CameraSourcePreview cameraSourcePreview) {
        Bundle args = new Bundle();


        OCRTabFragment fragment = new OCRTabFragment(cameraSourcePreview);
        fragment.setArguments(args);
        return fragment;
    }

    private OCRTabFragment(CameraSourcePreview cameraSourcePreview) {
        super(cameraSourcePreview);
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        // Until this runs, the indicator is null and the base class's focus methods do nothing.
        mCameraFocusView = view.findViewById(R.id.scanner_camera_focus_view);
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_ocr_tab_layout;
    }

    @Override
    public CameraFocusView getCameraFocusView() {
        return mCameraFocusView;
    }
}
