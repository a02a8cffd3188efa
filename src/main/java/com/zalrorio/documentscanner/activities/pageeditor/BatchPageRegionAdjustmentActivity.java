/*
 * Lets the user drag the four corners of one page's crop region and rename the document, then
 * returns the edited page to the caller. The PictureTaken from the launching intent goes to a
 * presenter, whose load runs on a lazily created background HandlerThread while a loading dialog
 * is shown. onReady, onRefreshPreview and onRefreshCropPoint push the bitmap and the corners into
 * the CropView. Corners are CropPoints tagged 0 top-left, 1 bottom-right, 2 top-right and 3
 * bottom-left. Save reads the corners back, has the presenter save them, and finishes with
 * RESULT_OK; back finishes with RESULT_CANCELED. onDestroy quits the thread's looper.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchPageRegionAdjustmentPresenter;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPageRegionAdjustmentCallBack;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;

import java.util.ArrayList;
import java.util.List;

public class BatchPageRegionAdjustmentActivity extends LoadingActivity implements View.OnClickListener, BatchPageRegionAdjustmentCallBack, CropView.CropPointListener, BaseDialog.DialogStateListener {

    public static final String TAG = "DocRegionAdjustment";
    /**
     * Extra keys. DOC_PICTURE_KEY carries the picture both in and out; PAGE_INDEX_KEY is echoed
     * back unchanged; DOCUMENT_NAME_KEY is read in onReady and returned on save.
     */
    public static final String DOCUMENT_NAME_KEY = "DOCUMENT_NAME_KEY";
    public static final String DOC_PICTURE_KEY = "PICTURE_TAKEN_KEY";
    public static final String PAGE_INDEX_KEY = "PAGE_INDEX_KEY";

    /**
     * Created in initViews; onClick ignores every click while it is null.
     */
    public BatchPageRegionAdjustmentPresenter mDocCreatorPageBatchRegionAdjustmentPresenter;

    /**
     * Created on first use by getBackgroundHandler and set back to null in onDestroy.
     */
    private Handler mBackgroundHandler;
    private ImageView mEditDocNameView, mSaveView;
    private LinearLayout mAllView, mRotationView, mBackView;
    private CropView mPageRegionAdjustmentView;
    private TextView mAllViewTitle;
    public TextView mDocNameView;
    private ImageView mAllViewIcon;
    /**
     * Taken from the intent in onReady, replaced by the rename dialog, and returned in the save
     * result.
     */
    public String mDocName;

    @Override
    public void onPostCreate() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mEditDocNameView = (ImageView) findViewById(R.id.doc_page_batch_region_adjustment_edit_doc_name_view);
        mSaveView = (ImageView) findViewById(R.id.abs_batch_pages_bottom_control_pannel_1_save_view);
        mAllView = (LinearLayout) findViewById(R.id.doc_page_batch_region_adjustment_all_view);
        mRotationView = (LinearLayout) findViewById(R.id.doc_page_batch_region_adjustment_rotate_view);
        mBackView = (LinearLayout) findViewById(R.id.doc_page_batch_region_adjustment_back_view);
        mPageRegionAdjustmentView = (CropView) findViewById(R.id.doc_region_adjustment_crop_view);
        mAllViewIcon = (ImageView) findViewById(R.id.doc_page_batch_region_adjustment_all_view_icon);
        mAllViewTitle = (TextView) findViewById(R.id.doc_page_batch_region_adjustment_all_view_title);
        mDocNameView = (TextView) findViewById(R.id.doc_page_batch_region_adjustment_document_name);
        // The page to edit comes from the DOC_PICTURE_KEY extra of the launching intent.
        mDocCreatorPageBatchRegionAdjustmentPresenter = new BatchPageRegionAdjustmentPresenter
                ((PictureTaken) getIntent().getParcelableExtra(DOC_PICTURE_KEY), this);
        // Shown before load is posted; onReady or onLoadDataFailed hides it again.
        showLoadingDialog();
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mDocCreatorPageBatchRegionAdjustmentPresenter.load();
            }
        });
    }

    @Override
    public void bindEvents() {
        mSaveView.setOnClickListener(this);
        mAllView.setOnClickListener(this);
        mRotationView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mPageRegionAdjustmentView.setCropPointListener(this);
        mEditDocNameView.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_batch_page_region_adjustment;
    }

    /**
     * Returns the crop points ordered as top-left, bottom-right, top-right, bottom-left.
     */
    public List<Point> getCropPointList() {
        // Reads the first four entries and places each by its tag, not by array position. A tag
        // that never appears leaves null in that slot.
        CropPoint[] cropPoints = mPageRegionAdjustmentView.getCropPoints();
        Point topLeft = null;
        Point bottomRight = null;
        Point topRight = null;
        Point bottomLeft = null;
        // Example: tags [2, 0, 3, 1] give topLeft from index 1, bottomRight from index 3, topRight
        // from index 0 and bottomLeft from index 2.
        for (int i = 0; i < 4; i++) {
            if (cropPoints[i].cropPoint == 0)
                topLeft = new Point(cropPoints[i].x, cropPoints[i].y);
            if (cropPoints[i].cropPoint == 2)
                topRight = new Point(cropPoints[i].x, cropPoints[i].y);
            if (cropPoints[i].cropPoint == 3)
                bottomLeft = new Point(cropPoints[i].x, cropPoints[i].y);
            if (cropPoints[i].cropPoint == 1)
                bottomRight = new Point(cropPoints[i].x, cropPoints[i].y);
        }
        // This order matches the argument order of presenter.save in onClick and the tags 0 to 3
        // used when the corners are set.
        List<Point> listPoint = new ArrayList<>();
        listPoint.add(topLeft);
        listPoint.add(bottomRight);
        listPoint.add(topRight);
        listPoint.add(bottomLeft);
        return listPoint;
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped while a window is pending or before the presenter exists.
        if (!isWaitingForShowingWindow() && mDocCreatorPageBatchRegionAdjustmentPresenter != null) {
            switch (view.getId()) {
                case R.id.abs_batch_pages_bottom_control_pannel_1_save_view: {
                    showLoadingDialog();
                    // The corners are read and saved on the background thread; the result is set
                    // and finish() called from there too.
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            List<Point> pointsList = getCropPointList();
                            PictureTaken pictureTaken = mDocCreatorPageBatchRegionAdjustmentPresenter.save(pointsList.get(0), pointsList.get(1),
                                    pointsList.get(2), pointsList.get(3));
                            hideLoadingDialog();
                            intent.putExtra(DOC_PICTURE_KEY, pictureTaken);
                            // The page index is passed back as received, or -1 when the launching
                            // intent had none.
                            intent.putExtra(PAGE_INDEX_KEY, getIntent().getIntExtra(PAGE_INDEX_KEY, -1));
                            intent.putExtra(DOCUMENT_NAME_KEY, mDocName);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    break;
                }
                case R.id.doc_page_batch_region_adjustment_all_view: {
                    // The toggle is chosen by the current title. If it shows
                    // doc_region_adjustment_all, the full region is applied and the label becomes
                    // auto; otherwise auto detection runs and the label returns to all.
                    if (mAllViewTitle.getText().toString().equals(getString(R.string.doc_region_adjustment_all))) {
                        mDocCreatorPageBatchRegionAdjustmentPresenter.clickOnFullDocRegionButton();
                        changeAllViewButton(R.string.doc_region_adjustment_auto);
                    } else {
                        mDocCreatorPageBatchRegionAdjustmentPresenter.clickOnAutoDocRegionButton();
                        changeAllViewButton(R.string.doc_region_adjustment_all);
                    }
                    break;
                }
                case R.id.doc_page_batch_region_adjustment_back_view: {
                    // Leaving this way discards the edits and the rename.
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    break;
                }
                case R.id.doc_page_batch_region_adjustment_edit_doc_name_view: {
                    // Set before the rename dialog is shown so further taps are ignored; this
                    // activity is its state listener.
                    setWaitingForShowingWindow(true);
                    EnterNameDialog dialog = EnterNameDialog.newInstance(getString(R.string.dialog_enter_name_title_rename), mDocName);
                    dialog.setCancelable(false);
                    dialog.setDialogStateListener(this);
                    dialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
                        @Override
                        public void onDialogNameConfirmed(EnterNameDialog enterNameDialog, String newName) {
                            // Renaming only changes the in-memory name and the label; the caller
                            // sees it only through the save result.
                            mDocName = newName;
                            mDocNameView.setText(mDocName);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "EnterNameDialog");
                    break;
                }
            }
        }
    }

    @Override
    public void onReady(Bitmap croppedBitmap, Point startPoint, Point endPoint, Point topRightPoint, Point bottomLeftPoint) {
        // Initial load finished: the bitmap is shown and the four corners are tagged 0 to 3 as
        // getCropPointList expects.
        hideLoadingDialog();
        mPageRegionAdjustmentView.setImageBitmap(croppedBitmap);
        CropPoint topLeft = new CropPoint(0, startPoint.x, startPoint.y);
        CropPoint bottomRight = new CropPoint(1, endPoint.x, endPoint.y);
        CropPoint topRight = new CropPoint(2, topRightPoint.x, topRightPoint.y);
        CropPoint bottomLeft = new CropPoint(3, bottomLeftPoint.x, bottomLeftPoint.y);
        CropPoint[] cropPoints = {topLeft, bottomRight, topRight, bottomLeft};
        mPageRegionAdjustmentView.setCropPoint(cropPoints);
        // The document name is applied only once loading succeeds.
        mDocName = getIntent().getStringExtra(DOCUMENT_NAME_KEY);
        mDocNameView.setText(mDocName);
    }

    @Override
    public void onLoadDataFailed() {
        // Only the loading dialog is removed; the crop view is left without an image.
        hideLoadingDialog();
    }

    @Override
    public void onRefreshCropPoint(Point startPoint, Point endPoint, Point topRightPoint, Point bottomLeftPoint) {
        // Builds the same tag order as onReady, so later reads by getCropPointList still find each
        // corner.
        CropPoint topLeft = new CropPoint(0, startPoint.x, startPoint.y);
        CropPoint bottomRight = new CropPoint(1, endPoint.x, endPoint.y);
        CropPoint topRight = new CropPoint(2, topRightPoint.x, topRightPoint.y);
        CropPoint bottomLeft = new CropPoint(3, bottomLeftPoint.x, bottomLeftPoint.y);
        CropPoint[] cropPoints = {topLeft, bottomRight, topRight, bottomLeft};
        mPageRegionAdjustmentView.setCropPoint(cropPoints);
    }

    @Override
    public void onRefreshPreview(Bitmap croppedBitmap, Point startPoint, Point endPoint, Point topRightPoint, Point bottomLeftPoint) {
        hideLoadingDialog();
        mPageRegionAdjustmentView.setImageBitmap(croppedBitmap);
        // Reuses onRefreshCropPoint so both refresh paths tag the corners the same way.
        onRefreshCropPoint(startPoint, endPoint, topRightPoint, bottomLeftPoint);
    }

    /**
     * One string resource picks both the icon and the label text; any id other than the all string
     * gets the auto icon.
     */
    private void changeAllViewButton(int title) {
        if (title == R.string.doc_region_adjustment_all) {
            mAllViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.doc_region_adjustment_ic_all));
        } else {
            mAllViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.doc_region_adjustment_ic_auto));
        }
        mAllViewTitle.setText(getString(title));
    }

    @Override
    public void onCropPointMoved() {
        // A manual drag resets the button to its all state, so the next tap applies the full
        // region.
        changeAllViewButton(R.string.doc_region_adjustment_all);
    }

    private Handler getBackgroundHandler() {
        // Created once and reused, so every posted task runs in order on one thread.
        if (mBackgroundHandler == null) {
            final HandlerThread handlerThread = new HandlerThread("BatchPageRegionAdjustmentActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // On API 18 and above, quitSafely still runs messages already due; older versions use
            // quit, which drops pending messages.
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }
}
