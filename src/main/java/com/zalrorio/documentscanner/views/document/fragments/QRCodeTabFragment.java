/*
 * Shows the QR-code camera tab, with a scan-area view whose visibility follows a stored request,
 * and exposes that area's rectangle and the screen view's size. showBarcodeScanner and
 * hideBarcodeScanner record the request and apply it at once only while the fragment is visible;
 * otherwise onResume applies the stored value. The request starts as true, so the scan area
 * appears on the first resume.
 */
package com.zalrorio.documentscanner.views.document.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.BarcodeScanView;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;

public class QRCodeTabFragment extends DocCreatorFragment {
    private BarcodeScanView mBarcodeScanView;
    private ConstraintLayout mScreenView;
    private boolean mShowBarcodeScanRequested = true;

    private QRCodeTabFragment(CameraSourcePreview cameraSourcePreview) {
        super(cameraSourcePreview);
    }

    public static QRCodeTabFragment getInstance(CameraSourcePreview cameraSourcePreview) {
        Bundle args = new Bundle();


        QRCodeTabFragment fragment = new QRCodeTabFragment(cameraSourcePreview);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        findViewById(view);
    }

    private void findViewById(View view) {
        mBarcodeScanView = view.findViewById(R.id.textView36);
        mScreenView = view.findViewById(R.id.qrcode_fragment_screen);
        // Starts invisible; onResume reveals it if a show request is pending.
        mBarcodeScanView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only INVISIBLE and VISIBLE are switched; a view that is GONE is left as it is.
        if (mShowBarcodeScanRequested) {
            if (mBarcodeScanView.getVisibility() == View.INVISIBLE) {
                mBarcodeScanView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBarcodeScanView.getVisibility() == View.VISIBLE) {
                mBarcodeScanView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applied at once when the fragment is visible; always stored for onResume.
     */
    public void showBarcodeScanner() {
        if (isVisible() && mBarcodeScanView != null) {
            mBarcodeScanView.setVisibility(View.VISIBLE);
            mShowBarcodeScanRequested = true;
        } else {
            mShowBarcodeScanRequested = true;
        }
    }

    public void hideBarcodeScanner() {
        if (isVisible() && mBarcodeScanView != null) {
            mBarcodeScanView.setVisibility(View.INVISIBLE);
            mShowBarcodeScanRequested = false;
        } else {
            mShowBarcodeScanRequested = false;
        }
    }

    /**
     * Built from the view's layout position inside its parent. For example, left 50, top 200,
     * width 400 and height 300 give left 50, top 200, right 450, bottom 500; before layout all
     * four are 0.
     */
    public Rect getScanViewRect() {
        Rect rect = new Rect();
        rect.top = mBarcodeScanView.getTop();
        rect.left = mBarcodeScanView.getLeft();
        rect.bottom = mBarcodeScanView.getTop() + mBarcodeScanView.getHeight();
        rect.right = mBarcodeScanView.getLeft() + mBarcodeScanView.getWidth();
        return rect;
    }

    /**
     * Both sizes are 0 until the screen view has been laid out.
     */
    public int getScreenWidth() {
        return mScreenView.getWidth();
    }

    public int getScreenHeight() {
        return mScreenView.getHeight();
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_qrcode_tab_layout;
    }
}
