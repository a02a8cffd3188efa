/*
 * Hosts the screen where the user drags four corner handles over a captured page, then crops the
 * page to that region. A presenter is built on a private background thread from the picture passed
 * in the launch intent and reports back through callbacks that load the preview image and set the
 * corner points. The buttons ask the presenter to rotate, switch between the full page and the
 * auto-detected region, or crop. Cropping reports progress and then opens the mode selector
 * screen. When the user comes back, onResume restores the last crop points.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.SinglePageRegionAdjustmentPresenter;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SinglePageRegionAdjustmentCallback;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;

import java.util.ArrayList;
import java.util.List;

public class SinglePageRegionAdjustmentActivity extends LoadingActivity implements View.OnClickListener, SinglePageRegionAdjustmentCallback, SinglePageRegionAdjustmentPresenter.CroppingImageListener, CropView.CropPointListener {
    /**
     * Intent extra key used to read the incoming picture in loadImage and to pass the cropped
     * picture on in onCropImageDone.
     */
    public static final String PICTURE_TAKEN_KEY = "PICTURE_TAKEN_KEY";
    private static final String TAG = "DocRegionAdjustment";
    /**
     * Corner points saved when Next starts a crop, so onResume can put them back after the user
     * returns; onResume empties the list once they are restored.
     */
    private List<CropPoint> mLatestCropPoints = new ArrayList<>();
    /**
     * Assigned by the runnable posted in loadImage, so it stays null until that background task
     * has run.
     */
    public SinglePageRegionAdjustmentPresenter mDocSingleRegionAdjustmentPresenter;
    private LinearLayout mBackView, mRotateView, mAllView, mNextView;
    private CropView mCropPageView;
    private LinearLayout mControlPanelView;
    private RelativeLayout mProcessingImageGroupView;
    /**
     * Starts as ADJUSTING, switches to CROPPING when Next starts a crop, and returns to ADJUSTING
     * in onCropImageDone; onResume restores the editor only in ADJUSTING.
     */
    private State mState = State.ADJUSTING;
    private ProgressBar mCroppingImageProcessBar;
    private ImageView mAllViewIcon;
    private TextView mAllViewTitle;
    private Handler mBackgroundHandler;

    @Override
    public void initViews(Bundle savedInstanceState) {
        mBackView = findViewById(R.id.doc_region_adjustment_back_view);
        mRotateView = findViewById(R.id.doc_region_adjustment_rotate_view);
        mAllView = findViewById(R.id.doc_region_adjustment_all_view);
        mNextView = findViewById(R.id.doc_region_adjustment_next_view);
        mCroppingImageProcessBar = findViewById(R.id.cropping_image_process_bar);
        mControlPanelView = findViewById(R.id.control_panel_group_view);
        mProcessingImageGroupView = findViewById(R.id.processing_image_group_view);
        mCropPageView = findViewById(R.id.doc_region_adjustment_crop_view);
        mAllViewIcon = findViewById(R.id.doc_region_adjustment_all_view_icon);
        mAllViewTitle = findViewById(R.id.doc_region_adjustment_all_view_title);
        // Shows the buttons before loading starts; the progress group stays hidden until a crop
        // begins.
        showControlPanelView();
        setup();
    }

    /**
     * Any id other than the "all" string gets the auto icon, so the caller's id picks both the
     * icon and the title.
     */
    private void changeAllViewButton(int id) {
        if (id == R.string.doc_region_adjustment_all) {
            mAllViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.doc_region_adjustment_ic_all));
        } else {
            mAllViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.doc_region_adjustment_ic_auto));
        }
        mAllViewTitle.setText(getString(id));
    }

    private void setup() {
        loadImage();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_single_page_region_adjustment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // During a crop the view keeps its cropping display, so nothing is reset here.
        if (mState == State.ADJUSTING) {
            showControlPanelView();
            mCropPageView.setCropViewMode(CropView.CropViewMode.CROP);

            // Exactly four points exist only after Next saved them, so a first resume with an
            // empty list skips the restore.
            if (mLatestCropPoints.size() == 4) {
                mCropPageView.setImageBitmap(mDocSingleRegionAdjustmentPresenter.getPreviewImage());
                mCropPageView.setCropPoint(new CropPoint[]{mLatestCropPoints.get(0), mLatestCropPoints.get(1), mLatestCropPoints.get(2), mLatestCropPoints.get(3)});

                // The corner values found by this loop and the next are used only for logging; the
                // second loop replaces them with the saved points.
                CropPoint[] cropPoints = mCropPageView.getCropPoints();
                Point topLeft = null, topRight = null, bottomRight = null, bottomLeft = null;
                for (int y = 0; y < 4; y++) {
                    CropPoint point = cropPoints[y];
                    if (point.cropPoint == 0) {
                        topLeft = new Point(point.x, point.y);
                    }
                    if (point.cropPoint == 2) {
                        bottomRight = new Point(point.x, point.y);
                    }
                    if (point.cropPoint == 3) {
                        bottomLeft = new Point(point.x, point.y);
                    }
                    if (point.cropPoint == 1) {
                        topRight = new Point(point.x, point.y);
                    }
                }
                Log.d(TAG, "onResume " + "topLeft " + topLeft + " topRight " + topRight + " bottom right " + bottomRight + " bottomLeft " + bottomLeft);

                for (int y = 0; y < 4; y++) {
                    CropPoint point = mLatestCropPoints.get(y);
                    if (point.cropPoint == 0) {
                        topLeft = new Point(point.x, point.y);
                    }
                    if (point.cropPoint == 2) {
                        bottomRight = new Point(point.x, point.y);
                    }
                    if (point.cropPoint == 3) {
                        bottomLeft = new Point(point.x, point.y);
                    }
                    if (point.cropPoint == 1) {
                        topRight = new Point(point.x, point.y);
                    }
                }
                Log.d(TAG, "onResume " + "topLeft " + topLeft + " topRight " + topRight + " bottom right " + bottomRight + " bottomLeft " + bottomLeft);
                // Clearing the list stops a later resume from restoring the same points again
                // unless Next saves new ones.
                mLatestCropPoints.clear();
            }
        }
    }


    @Override
    public void onPostCreate() {

    }

    private void loadImage() {
        // Pairs with hideLoadingDialog in onRefreshPreview and onLoadDataFailed, so one of those
        // callbacks must run to dismiss the dialog.
        showLoadingDialog();
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Builds the presenter off the main thread with this activity as its callback; the
                // picture comes from the launch intent under PICTURE_TAKEN_KEY.
                mDocSingleRegionAdjustmentPresenter = new SinglePageRegionAdjustmentPresenter((PictureTaken) getIntent().getParcelableExtra(PICTURE_TAKEN_KEY), SinglePageRegionAdjustmentActivity.this);
            }
        });
    }

    private void showControlPanelView() {
        mControlPanelView.setVisibility(View.VISIBLE);
        mProcessingImageGroupView.setVisibility(View.INVISIBLE);
    }

    private void showCroppingImageView() {
        mControlPanelView.setVisibility(View.INVISIBLE);
        mProcessingImageGroupView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mBackView.setOnClickListener(this);
        mRotateView.setOnClickListener(this);
        mAllView.setOnClickListener(this);
        mNextView.setOnClickListener(this);
        mCropPageView.setCropPointListener(this);
    }

    /**
     * Reorders the view's points by their cropPoint index (0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left) into a list in that order, whatever order the array holds them
     * in. For example, an array holding indexes 2,0,3,1 still yields top-left, top-right,
     * bottom-right, bottom-left. An index that never appears leaves null in its slot.
     */
    private List<Point> getCropPointList() {
        CropPoint[] cropPoints = mCropPageView.getCropPoints();
        Point topLeft = null, topRight = null, bottomRight = null, bottomLeft = null;
        // Reads exactly four entries, so the view must return at least four points.
        for (int y = 0; y < 4; y++) {
            CropPoint point = cropPoints[y];
            if (point.cropPoint == 0) {
                topLeft = new Point(point.x, point.y);
            }
            if (point.cropPoint == 2) {
                bottomRight = new Point(point.x, point.y);
            }
            if (point.cropPoint == 3) {
                bottomLeft = new Point(point.x, point.y);
            }
            if (point.cropPoint == 1) {
                topRight = new Point(point.x, point.y);
            }
        }
        List<Point> pointList = new ArrayList<>();
        pointList.add(topLeft);
        pointList.add(topRight);
        pointList.add(bottomRight);
        pointList.add(bottomLeft);
        return pointList;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doc_region_adjustment_back_view:
                onBackPressed();
                break;
            case R.id.doc_region_adjustment_rotate_view:
                List<Point> cropPointList = getCropPointList();
                // Sends the current corners to the presenter; any updated points come back through
                // the presenter's callbacks.
                mDocSingleRegionAdjustmentPresenter.rotateLeft(cropPointList.get(0), cropPointList.get(1), cropPointList.get(2), cropPointList.get(3));
                break;
            case R.id.doc_region_adjustment_all_view:
                // The toggle's state is read from the title text. If it reads "all", the full-page
                // region is requested and the button switches to "auto"; otherwise the
                // auto-detected region is requested and the button goes back to "all".
                if (mAllViewTitle.getText().toString().equals(getString(R.string.doc_region_adjustment_all))) {
                    mDocSingleRegionAdjustmentPresenter.clickOnFullDocRegionButton();
                    changeAllViewButton(R.string.doc_region_adjustment_auto);
                } else {
                    mDocSingleRegionAdjustmentPresenter.clickOnAutoDocRegionButton();
                    changeAllViewButton(R.string.doc_region_adjustment_all);
                }
                break;
            case R.id.doc_region_adjustment_next_view:
                // A crop starts only when the view reports a valid shape; otherwise a short toast
                // is shown and nothing changes.
                if (!mCropPageView.isInvalidShape()) {
                    mState = State.CROPPING;
                    CropPoint[] cropPoints = mCropPageView.getCropPoints();
                    // Swaps the button panel for the progress group during the crop.
                    showCroppingImageView();
                    mLatestCropPoints.clear();
                    Point topLeft = null, topRight = null, bottomRight = null, bottomLeft = null;
                    for (int y = 0; y < 4; y++) {
                        CropPoint point = cropPoints[y];
                        // Saves every point in the view's own order, ready for onResume to
                        // restore.
                        mLatestCropPoints.add(point);
                        if (point.cropPoint == 0) {
                            topLeft = new Point(point.x, point.y);
                        }
                        if (point.cropPoint == 2) {
                            bottomRight = new Point(point.x, point.y);
                        }
                        if (point.cropPoint == 3) {
                            bottomLeft = new Point(point.x, point.y);
                        }
                        if (point.cropPoint == 1) {
                            topRight = new Point(point.x, point.y);
                        }
                    }
                    mCroppingImageProcessBar.setProgress(0);
                    Log.d(TAG, "doc_region_adjustment_next_view " + "topLeft " + topLeft + " topRight " + topRight + " bottom right " + bottomRight + " bottomLeft " + bottomLeft);
                    // Corners are passed as top-left, top-right, bottom-right, bottom-left, with
                    // this activity as the listener for onPrepared, onCropping and
                    // onCropImageDone.
                    mDocSingleRegionAdjustmentPresenter.cropImage(topLeft, topRight, bottomRight, bottomLeft, this);
                } else {
                    Toast.makeText(this, getString(R.string.error_messgae_cannot_crop_image), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCropPointMoved() {
        changeAllViewButton(R.string.doc_region_adjustment_all);
    }

    @Override
    public void onRefreshPreview(Bitmap mPreviewImage, Point topleft, Point topright, Point bottomRight, Point bottomleft) {
        hideLoadingDialog();
        mCropPageView.setImageBitmap(mPreviewImage);
        CropPoint topLeft = new CropPoint(0, topleft.x, topleft.y);
        CropPoint topRight = new CropPoint(1, topright.x, topright.y);
        CropPoint bottomRight2 = new CropPoint(2, bottomRight.x, bottomRight.y);
        CropPoint bottomLeft = new CropPoint(3, bottomleft.x, bottomleft.y);
        mCropPageView.setCropPoint(new CropPoint[]{topLeft, topRight, bottomRight2, bottomLeft});
        Log.d(TAG, "onRefreshPreview " + "topLeft " + topleft + " topRight " + topright + " bottom right " + bottomRight + " bottomLeft " + bottomleft);
    }

    @Override
    public void onLoadDataFailed() {
        hideLoadingDialog();
    }

    @Override
    public void onRefreshCropPoint(Point topleft, Point topright, Point bottomRight, Point bottomleft) {
        CropPoint topLeft = new CropPoint(0, topleft.x, topleft.y);
        CropPoint topRight = new CropPoint(1, topright.x, topright.y);
        CropPoint bottomRight2 = new CropPoint(2, bottomRight.x, bottomRight.y);
        CropPoint bottomLeft = new CropPoint(3, bottomleft.x, bottomleft.y);
        mCropPageView.setCropPoint(new CropPoint[]{topLeft, topRight, bottomRight2, bottomLeft});
    }

    @Override
    public void onPrepared() {
        // Switches the view out of CROP mode for the crop; onResume sets CROP again once the user
        // returns in ADJUSTING state.
        mCropPageView.setCropViewMode(CropView.CropViewMode.NOTHING);
        mCroppingImageProcessBar.setProgress(0);
        // The maximum is 100, so the progress values from onCropping are read as percentages.
        mCroppingImageProcessBar.setMax(100);
    }

    @Override
    public void onCropping(Bitmap croppedImage, int progress) {
        mCroppingImageProcessBar.setProgress(progress);
        // Shows each intermediate image as the crop advances.
        mCropPageView.setImageBitmap(croppedImage);
    }

    @Override
    public void onCropImageDone(PictureTaken mPictureTaken) {
        // Goes back to ADJUSTING before leaving, so that on return onResume restores the saved
        // points and the button panel.
        mState = State.ADJUSTING;
        Intent intent = new Intent(this, SinglePageModeSelectorActivity.class);
        // Passes the cropped picture under the same key this screen reads its own input from.
        intent.putExtra(PICTURE_TAKEN_KEY, mPictureTaken);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    public void onCropImageFailed() {

    }

    /**
     * Creates the thread and its handler on first use; later calls reuse them until onDestroy
     * clears the field.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("SinglePageRegionAdjustmentActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely exists from API 18; it lets messages already due finish, while quit on
            // older versions drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            // Clearing the field means a later getBackgroundHandler call would start a new thread
            // instead of posting to a stopped looper.
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so the presenter is told once the activity has
        // already started to finish.
        mDocSingleRegionAdjustmentPresenter.onBackPressed();
    }

    /**
     * Tracks whether the user is still editing the corners or a crop is running.
     */
    private enum State {
        ADJUSTING, CROPPING
    }
}
