/*
 * Shows one page preview in the page editor. The page image path and position come in through
 * fragment arguments. A background thread reads the image and builds a preview bitmap, and the
 * main thread shows it only if the fragment is still visible to the user. The hosting activity is
 * cast to Callback in onActivityCreated and is told whether each position loaded or failed. Going
 * hidden clears the preview and recycles its bitmap, and becoming visible again starts a fresh
 * load from the stored path.
 */
package com.zalrorio.documentscanner.views.common.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.presenters.pageeditor.PageBuilder;
import com.zalrorio.documentscanner.ui.common.AnimationImageView;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;

public class PageEditorPageViewFragment extends BaseFragment {

    private static final String PREVIEW_IMAGE_PATH_KEY = "PREVIEW_IMAGE_PATH_KEY";
    private static final String POSITION_KEY = "POSITION_KEY";

    /**
     * Set in initViews; refresh checks it for null to tell whether the view exists yet.
     */
    private AnimationImageView mImagePreview;
    private ProgressBar mProgressBar;
    private Callback mCallback;
    private int mPosition;
    public String mPreviewImagePath;
    public Bitmap mPreviewBitmap;
    /**
     * Bound to the main looper so the loader thread can hand its result back to the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        boolean isAnimationEnable();
        void loadImageDone(int position);
        void loadImageFailed(int position);
    }

    public PageEditorPageViewFragment() {}

    public static PageEditorPageViewFragment newInstance(String path, int position) {
        PageEditorPageViewFragment fragment = new PageEditorPageViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PREVIEW_IMAGE_PATH_KEY, path);
        bundle.putInt(POSITION_KEY, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the hosting activity does not implement Callback.
        mCallback = (Callback) this.getActivity();
    }

    public void refresh(String previewImagePath, int position) {
        Log.d("onPagesLoaded", " refresh previewImagePath " + previewImagePath);
        Bundle bundle = new Bundle();
        bundle.putString(PREVIEW_IMAGE_PATH_KEY, previewImagePath);
        bundle.putInt(POSITION_KEY, position);
        setArguments(bundle);
        // If the view is not created yet, no load is queued here and the new values stay only in
        // the arguments.
        if (mImagePreview != null)
            mImagePreview.post(new Runnable() {
                @Override
                public void run() {
                    mPreviewImagePath = getArguments().getString(PREVIEW_IMAGE_PATH_KEY);
                    mPosition = getArguments().getInt(POSITION_KEY);
                    loadPreviewImage();
                }
            });
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_page_editor_page_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreviewImagePath = getArguments().getString(PREVIEW_IMAGE_PATH_KEY);
        mPosition = getArguments().getInt(POSITION_KEY);
    }

    @Override
    public void initViews(View rootView, Bundle savedInstanceState) {
        mProgressBar = rootView.findViewById(R.id.page_editor_progress);
        mImagePreview = rootView.findViewById(R.id.page_editor_page_view_image_preview);
        mImagePreview.setType(AnimationImageView.Type.TOP_LEFT_TO_BOTTOM_RIGHT);
        mImagePreview.setAnimationTimeType(AnimationImageView.AnimationTimeType.SHORT_ANIM_TIME);
    }

    @Override
    public void onVisible() {
        loadPreviewImage();
    }

    @Override
    public void onInVisible() {
        mImagePreview.setImageBitmap(null);
        mProgressBar.setVisibility(View.VISIBLE);
        // Only the preview built by the last load is recycled, and the image view is cleared first
        // so it no longer draws that bitmap.
        Utils.recycleBitmap(mPreviewBitmap);
    }

    /**
     * Each call starts its own thread, so two quick calls can both finish. Any result that arrives
     * while the fragment is hidden is recycled instead of shown.
     */
    public void loadPreviewImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = LocalStorageManager.get().readImage(mPreviewImagePath);
                final Bitmap preview = PageBuilder.get().buildPreviewImage(image);
                // The full image is only needed to build the preview, so it is recycled before the
                // result is handed to the main thread.
                Utils.recycleBitmap(image);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility is checked on the main thread after loading, because it may
                        // have changed while the thread ran.
                        if (isVisibleToUser()) {
                            mPreviewBitmap = preview;
                            setPreviewBitmap(preview);
                        } else {
                            Utils.recycleBitmap(preview);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The parameter hides the field of the same name, so this shows the bitmap it is given. A null
     * bitmap reports failure for this position and leaves the progress bar showing.
     */
    public void setPreviewBitmap(Bitmap mPreviewBitmap) {
        if (mPreviewBitmap == null){
            mCallback.loadImageFailed(mPosition);
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mImagePreview.setAnimationEnable(mCallback.isAnimationEnable());
        mImagePreview.setImageBitmap(mPreviewBitmap);
        mImagePreview.load();
        mCallback.loadImageDone(mPosition);
    }

}
