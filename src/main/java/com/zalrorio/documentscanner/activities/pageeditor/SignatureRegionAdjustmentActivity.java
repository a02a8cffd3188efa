/*
 * Shows a captured signature image with an adjustable four-corner crop region, lets the user
 * rotate it, and saves the cropped signature. The presenter is created with this activity as its
 * view callback and pushes images and corners back through onRefreshPreview and
 * onRefreshCropPoint. Loading and saving run on a lazily created HandlerThread, each framed by the
 * loading dialog. The image path comes in under IMAGE_PATH_KEY, and the saved path goes back under
 * SIGNATURE_PATH_KEY with RESULT_OK. getCropRegion and the refresh callbacks convert between
 * CropView's corner ids 0 to 3 and CropRegion's named corners.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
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
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.SignatureRegionAdjustmentPresenter;
import com.zalrorio.documentscanner.ui.common.cropview.CropPoint;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SignatureRegionAdjustmentViewCallback;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;

public class SignatureRegionAdjustmentActivity extends LoadingActivity implements SignatureRegionAdjustmentViewCallback, View.OnClickListener {

    private ImageView mBackView;
    private LinearLayout mRotateView;
    private LinearLayout mSaveView;
    private CropView mCropPageView;

    /**
     * Created on first use by getBackgroundHandler. onDestroy quits its looper and sets it back to
     * null.
     */
    private Handler mBackgroundHandler;

    /**
     * Written only by startActivityForResult and read when loading begins.
     */
    private static final String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";
    /**
     * Public because SignatureCaptureActivity reads the saved path from the result under this key.
     */
    public static final String SIGNATURE_PATH_KEY = "SIGNATURE_PATH_KEY";

    public final SignatureRegionAdjustmentPresenter mSignatureRegionAdjustmentPresenter;

    {
        // The instance initializer runs during construction, so the presenter exists before any
        // lifecycle method can use it.
        mSignatureRegionAdjustmentPresenter = new SignatureRegionAdjustmentPresenter(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_signature_region_adjustment;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mBackView = findViewById(R.id.signature_region_adjustment_back_view);
        mRotateView = findViewById(R.id.signature_region_adjustment_rotate);
        mSaveView = findViewById(R.id.signature_region_adjustment_save);
        mCropPageView = findViewById(R.id.signature_region_adjustment_crop_view);

        // Shown before the load is posted and hidden by the posted runnable after presenter.load
        // returns.
        showLoadingDialog();

        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mSignatureRegionAdjustmentPresenter.load(getIntent().getStringExtra(IMAGE_PATH_KEY));
                hideLoadingDialog();
            }
        });
    }

    @Override
    public void bindEvents() {
        super.bindEvents();

        mBackView.setOnClickListener(this);
        mRotateView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
    }

    @Override
    public void onLoadDataFailed() {
        Toast.makeText(this, "onLoadDataFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signature_region_adjustment_back_view:
                onBackPressed();
                break;

            case R.id.signature_region_adjustment_rotate:
                // Passes the current corners so that the presenter can rotate them together with
                // the image. Unlike load and save, this call runs on the click thread.
                mSignatureRegionAdjustmentPresenter.rotateLeft(getCropRegion());
                break;

            case R.id.signature_region_adjustment_save:
            {
                // The crop, the save and finish all happen inside the background runnable, after
                // the dialog is shown.
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String path = mSignatureRegionAdjustmentPresenter.save(getCropRegion());
                        hideLoadingDialog();

                        Intent data = new Intent();
                        data.putExtra(SIGNATURE_PATH_KEY, path);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
            }
            break;
        }

    }

    /**
     * Reads exactly the first four crop points and matches them by id, not by array position, so
     * their order does not matter. An id that is absent leaves its corner null, and a repeated id
     * keeps the later point.
     */
    public SignatureRegionAdjustmentViewCallback.CropRegion getCropRegion() {
        CropPoint[] cropPoints = mCropPageView.getCropPoints();

        Point topLeft = null;
        Point topRight = null;
        Point bottomLeft = null;
        Point bottomRight = null;
        // Crop point ids: 0 top left, 1 top right, 2 bottom right, 3 bottom left
        for (int i = 0; i < 4; i++) {
            CropPoint point = cropPoints[i];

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

        SignatureRegionAdjustmentViewCallback.CropRegion cropRegion = new SignatureRegionAdjustmentViewCallback.CropRegion();
        cropRegion.topLeft = topLeft;
        cropRegion.topRight = topRight;
        cropRegion.bottomRight = bottomRight;
        cropRegion.bottomLeft = bottomLeft;

        return cropRegion;
    }

    @Override
    public void onRefreshCropPoint(SignatureRegionAdjustmentViewCallback.CropRegion cropRegion) {
        // Uses the same id-to-corner mapping as getCropRegion, and passes the points in the array
        // order 0, 1, 2, 3.
        CropPoint topLeftCropPoint = new CropPoint(0, cropRegion.topLeft.x, cropRegion.topLeft.y);
        CropPoint topRightCropPoint = new CropPoint(1, cropRegion.topRight.x, cropRegion.topRight.y);

        CropPoint bottomRightCropPoint = new CropPoint(2, cropRegion.bottomRight.x, cropRegion.bottomRight.y);
        CropPoint bottomLeftCropPoint = new CropPoint(3, cropRegion.bottomLeft.x, cropRegion.bottomLeft.y);
        mCropPageView.setCropPoint(new CropPoint[]{topLeftCropPoint, topRightCropPoint, bottomRightCropPoint, bottomLeftCropPoint});
    }

    @Override
    public void onRefreshPreview(Bitmap previewBitmap, SignatureRegionAdjustmentViewCallback.CropRegion cropRegion) {
        // The new image is set before its corners so that the points apply to the bitmap just
        // shown.
        mCropPageView.setImageBitmap(previewBitmap);

        CropPoint topLeftCropPoint = new CropPoint(0, cropRegion.topLeft.x, cropRegion.topLeft.y);
        CropPoint topRightCropPoint = new CropPoint(1, cropRegion.topRight.x, cropRegion.topRight.y);

        CropPoint bottomRightCropPoint = new CropPoint(2, cropRegion.bottomRight.x, cropRegion.bottomRight.y);
        CropPoint bottomLeftCropPoint = new CropPoint(3, cropRegion.bottomLeft.x, cropRegion.bottomLeft.y);
        mCropPageView.setCropPoint(new CropPoint[]{topLeftCropPoint, topRightCropPoint, bottomRightCropPoint, bottomLeftCropPoint});
    }

    /**
     * The given path is put under IMAGE_PATH_KEY, which is where initViews looks for the image to
     * load.
     */
    public static void startActivityForResult(Activity activity, String imagePath, int requestCode) {
        Intent intent = new Intent(activity, SignatureRegionAdjustmentActivity.class);
        intent.putExtra(IMAGE_PATH_KEY, imagePath);
        activity.startActivityForResult(intent, requestCode);
    }

    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("SignatureRegionAdjustmentActivity background");
            thread.start();

            mBackgroundHandler = new Handler(thread.getLooper());
        }

        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBackgroundHandler != null) {
            // On API 18 and later, quitSafely still delivers messages that are already due, such
            // as a pending save. Plain quit drops every pending message.
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }
}
