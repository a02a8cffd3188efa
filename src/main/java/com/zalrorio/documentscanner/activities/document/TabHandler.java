/*
 * Base for a tab of DocCreatorActivity that shares that activity's camera preview and capture
 * controls. initViews looks the controls up in the activity and hides them. onTabSelected hides
 * them again, records the tab's position and calls the fragment the activity returns for that
 * position; onTabUnselected notifies that fragment and clears the position. The empty methods are
 * hooks that subclasses override for camera frames, pictures, activity results and lifecycle
 * events. initViews must run before hiddenView, because hiddenView uses the views it looks up.
 */
package com.zalrorio.documentscanner.activities.document;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.vision.Frame;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;
import com.zalrorio.documentscanner.views.document.fragments.DocCreatorFragment;

/**
 * create base for common functions of camera/gallery page
 */
abstract class TabHandler {
    private String mName;
    /**
     * -1 means no tab is selected; the field holds the position from onTabSelected until
     * onTabUnselected.
     */
    private int mTabIndexSelected = -1;

    protected ImageView mTakePictureView;
    protected ImageView mImportGalleryView;
    protected ImageView mSaveView;
    protected RelativeLayout mDocPreview;
    protected ImageView mSingleModeView;
    protected ImageView mBatchModeView;
    protected CameraSourcePreview mCameraView;
    protected DocCreatorActivity mDocCreatorActivity;
    private boolean mTabSelected = false;

    public TabHandler(DocCreatorActivity activity, String name) {
        mName = name;
        mDocCreatorActivity = activity;
    }

    public void onTabSelected(int position) {
        mTabIndexSelected = position;
        Log.d("TabHandler", " selected " + mName);
        mTabSelected = true;
        // Each selection starts with every shared control hidden.
        hiddenView();
        DocCreatorFragment docCreatorFragment = mDocCreatorActivity.getTab(position);
        if(docCreatorFragment != null) {
            docCreatorFragment.onSelectedTab();
        }
    }

    public void onTabUnselected() {
        Log.d("TabHandler", " unselected " + mName);
        mTabSelected = false;
        // Reads the stored position before resetting it, so the fragment notified is the one
        // selected earlier; if getTab returns null, the call is skipped.
        DocCreatorFragment docCreatorFragment = mDocCreatorActivity.getTab(mTabIndexSelected);
        if(docCreatorFragment != null) {
            docCreatorFragment.onUnselectedTab();
        }
        mTabIndexSelected = -1;
    }

    public boolean isTabSelected() {
        return mTabSelected;
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onPictureTaken(byte[] data) {
    }

    public void onFrameReceived(Frame frame) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public float getPictureAspect() {
        // Delegates to the camera source held by the activity.
        return mDocCreatorActivity.getCameraSource().getPictureAspect();
    }

    public void initViews() {

        this.mTakePictureView = (ImageView) this.mDocCreatorActivity.findViewById(R.id.document_creator_iv_take_picture_view);
        this.mImportGalleryView = (ImageView) this.mDocCreatorActivity.findViewById(R.id.document_creator_iv_import_gallery_view);
        this.mSaveView = (ImageView) this.mDocCreatorActivity.findViewById(R.id.document_creator_iv_save_view);
        this.mDocPreview = (RelativeLayout) this.mDocCreatorActivity.findViewById(R.id.document_creator_doc_preview);
        this.mSingleModeView = (ImageView) this.mDocCreatorActivity.findViewById(R.id.document_creator_single_mode_view);
        this.mBatchModeView = (ImageView) this.mDocCreatorActivity.findViewById(R.id.document_creator_batch_mode_view);

        mCameraView = (CameraSourcePreview) this.mDocCreatorActivity.findViewById(R.id.camera_view);

        this.hiddenView();
    }

    public void hiddenView() {
        mTakePictureView.setVisibility(View.INVISIBLE);
        mImportGalleryView.setVisibility(View.INVISIBLE);
        mSaveView.setVisibility(View.INVISIBLE);
        mDocPreview.setVisibility(View.INVISIBLE);
        mSingleModeView.setVisibility(View.INVISIBLE);
        mBatchModeView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the camera preview, which stays null until initViews runs.
     */
    public View getView() {
        return mCameraView;
    }
}
