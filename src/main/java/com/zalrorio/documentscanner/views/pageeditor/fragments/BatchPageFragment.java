/*
 * Lets the user adjust the four-corner crop region of one captured picture and returns the
 * adjusted PictureTaken. newInstance stores the PictureTaken parcel and the crop mode's enum name
 * in the arguments. initViews restores both, applies the mode to the CropView and builds
 * BatchPageRegionAdjustmentPresenter. onActivityCreated has the host activity, acting as
 * BatchPageFragmentController, run the presenter's load in the background, and the presenter
 * replies through onReady, onRefreshCropPoint or onLoadDataFailed. save reads the four corners
 * back out of the view and passes them to the presenter.
 */
package com.zalrorio.documentscanner.views.pageeditor.fragments;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchPageRegionAdjustmentPresenter;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPageRegionAdjustmentCallBack;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.base.BaseFragment;

public class BatchPageFragment extends BaseFragment implements BatchPageRegionAdjustmentCallBack {
    private static final String PICTURE_TAKEN_KEY = "PICTURE_TAKEN_KEY";
    private static final String CROP_VIEW_MODE_KEY = "CROP_VIEW_MODE_KEY";
    public CropView mPageView;
    public BatchPageRegionAdjustmentPresenter mBatchPageRegionAdjustmentPresenter;
    private BatchPageFragmentController mBatchPageFragmentController;
    private CropView.CropViewMode mCropViewMode;
    /**
     * Held as one final instance so that onDestroy gives stop the same Runnable that runBackground
     * received. It needs the presenter that initViews builds.
     */
    private final Runnable mLoadPageRunnable = new Runnable() {
        @Override
        public void run()
        {
            mBatchPageRegionAdjustmentPresenter.load();
        }
    };

    public static BatchPageFragment newInstance(final PictureTaken pictureTaken, final CropView.CropViewMode cropViewMode)
    {
        BatchPageFragment fragment = new BatchPageFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable(PICTURE_TAKEN_KEY, pictureTaken);
        // The mode is stored as its name() string. initViews turns it back with valueOf, which
        // throws IllegalArgumentException for a name that is not a CropView.CropViewMode constant.
        bundle.putString(CROP_VIEW_MODE_KEY, cropViewMode.name());
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        mBatchPageFragmentController = (BatchPageFragmentController) this.getActivity();
        mBatchPageFragmentController.runBackground(mLoadPageRunnable);
    }


    public void initViews(View root, Bundle bundle) {
        mPageView = (CropView) root.findViewById(R.id.item_candidate_page_batch_type_page_view);
        mCropViewMode = CropView.CropViewMode.valueOf(getArguments().getString(CROP_VIEW_MODE_KEY));
        mPageView.setCropViewMode(mCropViewMode);
        mBatchPageRegionAdjustmentPresenter =
                new BatchPageRegionAdjustmentPresenter((PictureTaken) getArguments().getParcelable(PICTURE_TAKEN_KEY), this);
    }


    public void onReady(final Bitmap previewBitmap
            , final Point previewPoint1
            , final Point previewPoint2
            , final Point previewPoint3
            , final Point previewPoint4
    ) {

        mPageView.setImageBitmap(previewBitmap);

        // Each CropPoint's first argument is its index, 0 to 3, and matches its position in the
        // array below: top-left, top-right, bottom-right, bottom-left. For example, previewPoint3
        // = (400, 600) becomes CropPoint(2, 400, 600).
        final CropPoint topLeftCropPoint = new CropPoint(0, previewPoint1.x, previewPoint1.y);
        final CropPoint topRightCropPoint = new CropPoint(1, previewPoint2.x, previewPoint2.y);
        final CropPoint bottomRightCropPoint = new CropPoint(2, previewPoint3.x, previewPoint3.y);
        final CropPoint bottomLeftCropPoint = new CropPoint(3, previewPoint4.x, previewPoint4.y);
        mPageView.setCropPoint(new CropPoint[]{topLeftCropPoint, topRightCropPoint, bottomRightCropPoint ,bottomLeftCropPoint});
    }

    @Override
    public void onLoadDataFailed()
    {
        if (getContext() != null)
        {
            Toast.makeText(getContext(), R.string.messgae_load_preivew_image_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefreshPreview(final Bitmap previewBitmap
            , final Point previewPoint1
            , final Point previewPoint2
            , final Point previewPoint3
            , final Point previewPoint4
    ) {
    }

    @Override
    public void onRefreshCropPoint(final Point previewPoint1
            , final Point previewPoint2
            , final Point previewPoint3
            , final Point previewPoint4
    )
    {
        // Uses the same index mapping as onReady, but only the corners change here, not the
        // bitmap.
        final CropPoint topLeftCropPoint = new CropPoint(0, previewPoint1.x, previewPoint1.y);
        final CropPoint topRightCropPoint = new CropPoint(1, previewPoint2.x, previewPoint2.y);
        final CropPoint bottomRightCropPoint = new CropPoint(2, previewPoint3.x, previewPoint3.y);
        final CropPoint bottomLeftCropPoint = new CropPoint(3, previewPoint4.x, previewPoint4.y);

        mPageView.setCropPoint(new CropPoint[]{topLeftCropPoint, topRightCropPoint
                , bottomRightCropPoint ,bottomLeftCropPoint});
    }

    public void changeCropViewMode(final CropView.CropViewMode cropViewMode)
    {
        if (mPageView != null) {

            // View.post queues the mode change on the UI thread, so this can be called from
            // another thread, and the change takes effect after work already queued on the view.
            // While mPageView is still null, the call is dropped.
            mPageView.post(new Runnable() {
                @Override
                public void run() {
                    mPageView.setCropViewMode(cropViewMode);
                }
            });
        }
    }

    public boolean isValidShape()
    {
        return mPageView.isValidShape();
    }

    public PictureTaken save()
    {
        // Indices 0 to 3 are read in that order, so getCropPoints must return at least four points
        // in the corner order that onReady set. With fewer, this throws
        // ArrayIndexOutOfBoundsException.
        final CropPoint[] previewCropPoints = mPageView.getCropPoints();
        return mBatchPageRegionAdjustmentPresenter.save(
                new Point(previewCropPoints[0].x, previewCropPoints[0].y)
                , new Point(previewCropPoints[1].x, previewCropPoints[1].y)
                ,new Point(previewCropPoints[2].x, previewCropPoints[2].y)
                , new Point(previewCropPoints[3].x, previewCropPoints[3].y));
    }

    public void clickOnFullDocRegionButton()
    {
        mBatchPageRegionAdjustmentPresenter.clickOnFullDocRegionButton();
    }

    public void clickOnAutoDocRegionButton()
    {
        mBatchPageRegionAdjustmentPresenter.clickOnAutoDocRegionButton();
    }

    public void onResume() {
        super.onResume();
        // Relies on initViews having already created the presenter.
        mBatchPageRegionAdjustmentPresenter.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBatchPageFragmentController.stop(mLoadPageRunnable);
        mBatchPageRegionAdjustmentPresenter.onDestroy();
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_doc_candidate_page_batch_type;
    }

    /**
     * The host activity implements this. Both this fragment and BatchBookItemFragment cast
     * getActivity() to it, hand it their load runnable, and later pass that same runnable to stop
     * in onDestroy.
     */
    public interface BatchPageFragmentController
    {
        void runBackground(Runnable runnable);

        void stop(Runnable runnable);
    }
}
