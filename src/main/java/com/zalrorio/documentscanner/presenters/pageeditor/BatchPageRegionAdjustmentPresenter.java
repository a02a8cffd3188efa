/*
 * Lets the user adjust the four corners of one picture's page region on a downscaled preview, then
 * crops the original image to that region. load reads the preview on the calling thread and posts
 * the corners to the view on the main thread, scaled by mScaleRatio into preview coordinates. The
 * buttons and save go the other way, dividing by the same ratio to get back to original-image
 * coordinates. save and both buttons need load to have succeeded, since mScaleRatio and
 * mPreviewImage are set only there.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrorio.documentscanner.CamScannerApplication;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPageRegionAdjustmentCallBack;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;

public class BatchPageRegionAdjustmentPresenter {
    /**
     * Preview width over original width; it stays 0 until load succeeds, and save divides by it.
     */
    public float mScaleRatio;
    public Bitmap mPreviewImage;
    public PictureTaken mDocPicture;
    public BatchPageRegionAdjustmentCallBack mViewCallback;
    /**
     * Volatile because onDestroy may set it on another thread while load is blocked waiting for
     * the picture's save.
     */
    private volatile boolean mDestroyed = false;
    private Handler mMainThread = new Handler(Looper.getMainLooper());

    public BatchPageRegionAdjustmentPresenter(PictureTaken docPicture, BatchPageRegionAdjustmentCallBack callBack) {
        mViewCallback = callBack;
        mDocPicture = docPicture;
    }

    public void load() {
        // Waits on the pending save before reading. mDestroyed is checked afterwards because the
        // presenter may be destroyed during the wait.
        PendingObjectManager.waitingForSaving(mDocPicture.getId());
        if (mDestroyed)
            return;

        mPreviewImage = LocalStorageManager.get().readImage(mDocPicture.getPreviewImagePath());

        // A missing preview is reported on the main thread, and mScaleRatio is not set.
        if (mPreviewImage == null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadDataFailed();
                }
            });
            return;
        }

        // With a 1000 px wide preview of a 4000 px original the ratio is 0.25, so a corner at
        // (2000, 1600) is shown at (500, 400).
        mScaleRatio = mPreviewImage.getWidth() * 1.0F / mDocPicture.getOriginalWidth();
        onLoadingSuccess();
    }

    private void onLoadingSuccess() {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                PageRegion pageRegion = mDocPicture.getPageRegion();
                mViewCallback.onReady(mPreviewImage,
                        convert(pageRegion.getTopLeft().mul(mScaleRatio)),
                        convert(pageRegion.getTopRight().mul(mScaleRatio)),
                        convert(pageRegion.getBottomRight().mul(mScaleRatio)),
                        convert(pageRegion.getBottomLeft().mul(mScaleRatio)));
            }
        });
    }

    public PictureTaken save(Point outerLeft, Point outerRight, Point innerRight, Point innerLeft) {
        // Points arrive in preview coordinates in the order top-left, top-right, bottom-right,
        // bottom-left. Dividing by mScaleRatio returns them to original-image coordinates, so at
        // 0.25 each is multiplied by 4.
        mDocPicture.setPageRegion(new PageRegion(
                new PagePoint(outerLeft.x, outerLeft.y),
                new PagePoint(outerRight.x, outerRight.y),
                new PagePoint(innerRight.x, innerRight.y),
                new PagePoint(innerLeft.x, innerLeft.y)
        ).mul(1.0F / mScaleRatio));

        // wait until the pending save of the original image has finished
        PendingObjectManager.waitingForSaving(mDocPicture.getId());
        Bitmap src = LocalStorageManager.get().readImage(mDocPicture.getOriginalImagePath());
        // The crop uses the full original image, not the preview, and the result is written to the
        // TMP folder.
        String croppedImagePath = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, ImageEditor.crop(CamScannerApplication.getContext(), src, mDocPicture.getPageRegion(), true));
        mDocPicture.setCroppedImagePath(croppedImagePath);
        return mDocPicture;
    }

    public void clickOnFullDocRegionButton() {
        if (mPreviewImage == null) {
            return;
        }

        // These are the corners of the whole preview, listed in the same order that save expects.
        Point outerLeft = new Point(0, 0),
                outerRight = new Point(mPreviewImage.getWidth(), 0),
                innerRight = new Point(mPreviewImage.getWidth(), mPreviewImage.getHeight()),
                innerLeft = new Point(0, mPreviewImage.getHeight());

        // Unlike the auto button, this also stores the region on the picture.
        mDocPicture.setPageRegion(
                new PageRegion(convert(outerLeft), convert(outerRight), convert(innerRight), convert(innerLeft))
                        .mul(1.0F / mScaleRatio)
        );

        mViewCallback.onRefreshCropPoint(outerLeft, outerRight, innerRight, innerLeft);
    }

    public void clickOnAutoDocRegionButton() {
        if (mPreviewImage == null) {
            return;
        }

        // Only the view's points move here. The picture keeps its current region until save is
        // called with the view's points.
        PageRegion pageRegion = mDocPicture.getDetectedPageRegion().mul(mScaleRatio);

        Point outerLeft = new Point(pageRegion.getTopLeft().getX(), pageRegion.getTopLeft().getY()),
                outerRight = new Point(pageRegion.getTopRight().getX(), pageRegion.getTopRight().getY()),
                innerRight = new Point(pageRegion.getBottomRight().getX(), pageRegion.getBottomRight().getY()),
                innerLeft = new Point(pageRegion.getBottomLeft().getX(), pageRegion.getBottomLeft().getY());

        mViewCallback.onRefreshCropPoint(outerLeft, outerRight, innerRight, innerLeft);
    }

    public Point convert(PagePoint tapiPoint) {
        return new Point(tapiPoint.getX(), tapiPoint.getY());
    }

    private PagePoint convert(Point point) {
        return new PagePoint(point.x, point.y);
    }

    public void onResume() {

    }

    public void onDestroy() {
        mDestroyed = true;
        if (mDocPicture == null) {
            return;
        }

        // The preview is recycled only when LocalStorageManager does not report its path as cached
        // and the bitmap has not already been recycled.
        if (!LocalStorageManager.get().isCached(mDocPicture.getPreviewImagePath()) && mPreviewImage != null && !mPreviewImage.isRecycled()) {
            mPreviewImage.recycle();
            Log.d("OutOfMemoryError", "recycled");
        }
    }
}
