/*
 * Lets the user adjust a captured picture's four-corner page region on a downscaled preview,
 * rotate it in 90-degree steps, then crop the full-resolution original. The constructor loads the
 * preview and posts the stored region, scaled to preview pixels, to the view. cropImage hands the
 * edited corners to CroppingImageHandler, which plays a zoom animation on the main looper. At 100
 * percent it rotates and crops the original, saves it to the temporary folder and reports a copy
 * of the picture to the listener. mRotationDegree, mPreviewImage and mScaleRatio are shared by all
 * these steps.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.CamScannerApplication;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.core.PendingObjectManager;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SinglePageRegionAdjustmentCallback;
import com.garterix.lib.page.detection.ImageProgress;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;
import com.garterix.lib.page.detection.Utils;

public class SinglePageRegionAdjustmentPresenter {
    public Handler mMainThread;
    /**
     * Preview width divided by original width; it turns original-image pixels into preview pixels,
     * e.g. 1000 / 4000 = 0.25.
     */
    public float mScaleRatio;
    /**
     * Replaced by a rotated bitmap on each rotateLeft, so its width and height follow the current
     * rotation.
     */
    public Bitmap mPreviewImage;
    public PictureTaken mDocPicture;

    public SinglePageRegionAdjustmentCallback mViewCallback;
    /**
     * Set by cropImage and read by the animation's callbacks.
     */
    public CroppingImageListener mCroppingImageListener;
    /**
     * Stays null when the preview image cannot be read.
     */
    private CroppingImageHandler mCroppingImageHandler;
    /**
     * One of 0, 90, 180 or 270; rotateLeft is its only writer.
     */
    private int mRotationDegree = 0;

    public SinglePageRegionAdjustmentPresenter(PictureTaken docPicture, SinglePageRegionAdjustmentCallback viewCallback) {
        mMainThread = new Handler(Looper.getMainLooper());

        mDocPicture = docPicture;
        mViewCallback = viewCallback;

        mPreviewImage = LocalStorageManager.get().readImage(mDocPicture.getPreviewImagePath());
        // On a failed read the failure is posted to the main looper and the constructor stops,
        // leaving the handler and scale ratio unset.
        if (mPreviewImage == null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadDataFailed();
                }
            });
            return;
        }
        mCroppingImageHandler = new CroppingImageHandler(mPreviewImage.getWidth(), mPreviewImage.getHeight());

        // The 1.0f factor forces float division; integer division would give 0 for any preview
        // narrower than the original.
        mScaleRatio = mPreviewImage.getWidth() * 1.0f / mDocPicture.getOriginalWidth();
        PageRegion pageRegion = mDocPicture.getPageRegion();
        // The stored region is in original pixels, so each corner is scaled down to the preview,
        // e.g. (2000, 400) at 0.25 becomes (500, 100).
        PagePoint topLeft = pageRegion.getTopLeft().mul(mScaleRatio);
        PagePoint topRight = pageRegion.getTopRight().mul(mScaleRatio);
        PagePoint bottomRight = pageRegion.getBottomRight().mul(mScaleRatio);
        PagePoint bottomLeft = pageRegion.getBottomLeft().mul(mScaleRatio);

        final android.graphics.Point topLeftPoint = new android.graphics.Point(topLeft.getX(), topLeft.getY());
        final android.graphics.Point topRightPoint = new android.graphics.Point(topRight.getX(), topRight.getY());
        final android.graphics.Point bottomRightPoint = new android.graphics.Point(bottomRight.getX(), bottomRight.getY());
        final android.graphics.Point bottomLeftPoint = new android.graphics.Point(bottomLeft.getX(), bottomLeft.getY());

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mViewCallback.onRefreshPreview(mPreviewImage, topLeftPoint, topRightPoint, bottomRightPoint, bottomLeftPoint);
            }
        });
    }

    /**
     * The listener must be stored first, because the handler only starts the animation when
     * mCroppingImageListener is non-null. The points are in the current preview's pixels, in the
     * rotated frame.
     */
    public void cropImage(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft, CroppingImageListener listener) {
        mCroppingImageListener = listener;
        mCroppingImageHandler.cropImage(new PageRegion(
                new PagePoint(topLeft.x, topLeft.y),
                new PagePoint(topRight.x, topRight.y),
                new PagePoint(bottomRight.x, bottomRight.y),
                new PagePoint(bottomLeft.x, bottomLeft.y)));
    }

    /**
     * Maps a region given in the unrotated original's pixels into the frame of the original turned
     * by mRotationDegree, using the unrotated width and height. Corners are relabelled so each
     * name still means its place in the turned frame. Example at 90 with a 4000x3000 original:
     * (100, 200) becomes (3000 - 200, 100) = (2800, 100).
     */
    private PageRegion rotateFromZeroDegreeToCurrentDegree(PageRegion originalPageRegion) {
        int width = mDocPicture.getOriginalWidth();
        int height = mDocPicture.getOriginalHeight();
        PagePoint topLeft = originalPageRegion.getTopLeft();
        PagePoint topRight = originalPageRegion.getTopRight();
        PagePoint bottomRight = originalPageRegion.getBottomRight();
        PagePoint bottomLeft = originalPageRegion.getBottomLeft();

        switch (getRotationDegree()) {
            case 0:
                return originalPageRegion;
            // The new top-left comes from the old bottom-left and so on around the quad, the same
            // point mapping rotateLeft applies to the preview.
            case 90:
                return new PageRegion(
                        new PagePoint(height - bottomLeft.getY(), bottomLeft.getX()),
                        new PagePoint(height - topLeft.getY(), topLeft.getX()),
                        new PagePoint(height - topRight.getY(), topRight.getX()),
                        new PagePoint(height - bottomRight.getY(), bottomRight.getX())
                );
            case 180:
                return new PageRegion(
                        new PagePoint(width - bottomRight.getX(), height - bottomRight.getY()),
                        new PagePoint(width - bottomLeft.getX(), height - bottomLeft.getY()),
                        new PagePoint(width - topLeft.getX(), height - topLeft.getY()),
                        new PagePoint(width - topRight.getX(), height - topRight.getY())
                );
            // (x, y) becomes (y, width - x), the inverse of the 90-degree mapping.
            case 270:
                return new PageRegion(
                        new PagePoint(topRight.getY(), width - topRight.getX()),
                        new PagePoint(bottomRight.getY(), width - bottomRight.getX()),
                        new PagePoint(bottomLeft.getY(), width - bottomLeft.getX()),
                        new PagePoint(topLeft.getY(), width - topLeft.getX())
                );
            default:
                return originalPageRegion;
        }
    }

    /**
     * Undoes rotateFromZeroDegreeToCurrentDegree: the 90 case here applies the other method's 270
     * mapping and vice versa, and 180 is its own inverse. The input lies in the rotated frame, so
     * for 90 and 270 width and height are swapped first. Example at 90 with a 4000x3000 original:
     * (2800, 100) becomes (100, 3000 - 2800) = (100, 200), the point mapped above.
     */
    public PageRegion rotateFromCurrentDegreeToZeroDegree(PageRegion originalPageRegion) {
        int width = mDocPicture.getOriginalWidth();
        int height = mDocPicture.getOriginalHeight();

        PagePoint topLeft = originalPageRegion.getTopLeft();
        PagePoint topRight = originalPageRegion.getTopRight();
        PagePoint bottomRight = originalPageRegion.getBottomRight();
        PagePoint bottomLeft = originalPageRegion.getBottomLeft();

        if (getRotationDegree() % 180 == 0) {
            // these width and height belong to up-right image
        } else {
            int tmp = width;
            width = height;
            height = tmp;
            // these width and height belong to rotated image
        }
        switch (getRotationDegree()) {
            case 90:
                return new PageRegion(
                        new PagePoint(topRight.getY(), width - topRight.getX()),
                        new PagePoint(bottomRight.getY(), width - bottomRight.getX()),
                        new PagePoint(bottomLeft.getY(), width - bottomLeft.getX()),
                        new PagePoint(topLeft.getY(), width - topLeft.getX())
                );
            case 180:
                return new PageRegion(
                        new PagePoint(width - bottomRight.getX(), height - bottomRight.getY()),
                        new PagePoint(width - bottomLeft.getX(), height - bottomLeft.getY()),
                        new PagePoint(width - topLeft.getX(), height - topLeft.getY()),
                        new PagePoint(width - topRight.getX(), height - topRight.getY())
                );
            case 270:
                return new PageRegion(
                        new PagePoint(height - bottomLeft.getY(), bottomLeft.getX()),
                        new PagePoint(height - topLeft.getY(), topLeft.getX()),
                        new PagePoint(height - topRight.getY(), topRight.getX()),
                        new PagePoint(height - bottomRight.getY(), bottomRight.getX())
                );
            // 0 degrees lands here and the region is returned unchanged.
            default:
                return originalPageRegion;
        }
    }


    /**
     * Advances the rotation by 90 degrees and maps the view's current corners into the rotated
     * preview. Example with a 300-pixel-high preview: topLeft (10, 20) becomes the new topRight at
     * (300 - 20, 10) = (280, 10). The modulo wraps the degree, so four calls return to 0.
     */
    public void rotateLeft(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft) {
        mRotationDegree += 90;
        mRotationDegree = mRotationDegree % 360;

        // Read before the bitmap is replaced below, since the mapping needs the height before
        // rotation.
        int previewHeight = mPreviewImage.getHeight();

        Point newTopRight = new Point(previewHeight - topLeft.y, topLeft.x);
        Point newBottomRight = new Point(previewHeight - topRight.y, topRight.x);
        Point newBottomLeft = new Point(previewHeight - bottomRight.y, bottomRight.x);
        Point newTopLeft = new Point(previewHeight - bottomLeft.y, bottomLeft.x);

        mPreviewImage = ImageEditor.rotateLeft(mPreviewImage);
        mViewCallback.onRefreshPreview(mPreviewImage, newTopLeft, newTopRight, newBottomRight, newBottomLeft);
    }

    /**
     * Resets the corners to the whole current preview, whose size already reflects any rotation.
     */
    public void clickOnFullDocRegionButton() {
        mViewCallback.onRefreshCropPoint(new Point(0, 0), new Point(mPreviewImage.getWidth(), 0),
                new Point(mPreviewImage.getWidth(), mPreviewImage.getHeight()), new Point(0, mPreviewImage.getHeight()));
    }

    /**
     * Restores the detector's region. It is stored in unrotated original pixels, so it is rotated
     * first, while the original width and height still apply, and only then scaled into preview
     * pixels.
     */
    public void clickOnAutoDocRegionButton() {
        PageRegion pageRegion = mDocPicture.getDetectedPageRegion();

        pageRegion = rotateFromZeroDegreeToCurrentDegree(pageRegion);

        pageRegion = pageRegion.mul(mScaleRatio);

        Point topLeft = new Point(pageRegion.getTopLeft().getX(), pageRegion.getTopLeft().getY());
        Point topRight = new Point(pageRegion.getTopRight().getX(), pageRegion.getTopRight().getY());
        Point bottomRight = new Point(pageRegion.getBottomRight().getX(), pageRegion.getBottomRight().getY());
        Point bottomLeft = new Point(pageRegion.getBottomLeft().getX(), pageRegion.getBottomLeft().getY());
        mViewCallback.onRefreshCropPoint(topLeft, topRight, bottomRight, bottomLeft);
    }

    public void onBackPressed() {
        // Removes the original image file only when a new document is being inserted.
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC
                && mDocPicture != null) {
            LocalStorageManager.get().deleteFile(mDocPicture.getOriginalImagePath());
        }
    }

    public int getRotationDegree() {
        return mRotationDegree;
    }

    public Bitmap getPreviewImage() {
        return mPreviewImage;
    }

    public PictureTaken getDocPicture() {
        return mDocPicture;
    }

    public Point convert(PagePoint point) {
        return new Point(point.getX(), point.getY());
    }

    public PagePoint convert(Point point) {
        return new PagePoint(point.x, point.y);
    }

    public interface CroppingImageListener {
        void onPrepared();

        void onCropping(Bitmap bitmap, int percent);

        void onCropImageDone(PictureTaken pictureTaken);

        void onCropImageFailed();
    }

    /**
     * Works out the animation pace and the full-resolution region for a crop. It then drives the
     * frame-by-frame zoom and the final crop through mCropImageAnimation, all posted to the main
     * looper.
     */
    class CroppingImageHandler {
        public boolean mCropByKeepingAspectRatio = true;
        public PageRegion mRealPageRegion;
        public PageRegion mScaledPageRegion;

        private double mVelocity;
        /**
         * A frame runs every mTimeStep ms; mTimeTotal is how long a corner moving the whole
         * preview diagonal would take.
         */
        private long mTimeStep = 100;
        private long mTimeTotal = 1200;

        private int mPreviewWidth;
        private int mPreviewHeight;

        public CroppingImageHandler(int previewWidth, int previewHeight) {
            Point topLeft = new Point(0, 0);
            Point topRight = new Point(previewWidth, 0);
            Point bottomRight = new Point(previewWidth, previewHeight);
            Point bottomLeft = new Point(0, previewHeight);
            // Both diagonals of a rectangle are equal, so d is its diagonal; for a 300x400 preview
            // d = 500 and mVelocity = 500 / 1200, about 0.417 pixels per ms.
            double d1 = distance(topLeft, bottomRight);
            double d2 = distance(topRight, bottomLeft);
            double d = d1 > d2 ? d1 : d2;
            mVelocity = d / mTimeTotal;

            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
        }

        /**
         * d1 ends as the largest distance between a region corner and the matching preview corner,
         * the furthest the zoom has to travel.
         */
        public void cropImage(PageRegion scaledPageRegion) {
            mScaledPageRegion = scaledPageRegion;
            PagePoint p1 = mScaledPageRegion.getTopLeft();
            Point p2 = new android.graphics.Point(0, 0);
            double d1 = distance(p1, p2);

            p1 = mScaledPageRegion.getTopRight();
            p2 = new android.graphics.Point(mPreviewWidth, 0);
            double d2 = distance(p1, p2);
            d1 = d1 > d2 ? d1 : d2;

            p1 = mScaledPageRegion.getBottomRight();
            p2 = new android.graphics.Point(mPreviewWidth, mPreviewHeight);
            d2 = distance(p1, p2);
            d1 = d1 > d2 ? d1 : d2;


            p1 = mScaledPageRegion.getBottomLeft();
            p2 = new android.graphics.Point(0, mPreviewHeight);
            d2 = distance(p1, p2);
            d1 = d1 > d2 ? d1 : d2;

            // A zero diagonal or an untouched full-preview region leaves nothing to animate, so a
            // single immediate frame at 100 percent is used.
            if (mVelocity == 0) {
                mDelayTime = 0;
                mPercentStep = 100;
            } else if (d1 == 0) {
                mDelayTime = 0;
                mPercentStep = 100;
            } else {
                mDelayTime = mTimeStep;
                // Percent gained per 100 ms frame at the fixed velocity. With velocity 0.417 and
                // d1 = 50: 100 * 0.417 * 100 / 50 gives 83, so the second frame passes 100. With
                // d1 = 250 the step is 16 and seven frames are needed.
                mPercentStep = (int) (mDelayTime * mVelocity * 100 / d1);
            }

            // Dividing by mScaleRatio lifts the preview region to original pixels, still in the
            // rotated frame, to match the original that is rotated before cropping.
            mRealPageRegion
                    = new PageRegion(
                    scaledPageRegion.getTopLeft().mul(1f / mScaleRatio),
                    scaledPageRegion.getTopRight().mul(1f / mScaleRatio),
                    scaledPageRegion.getBottomRight().mul(1f / mScaleRatio),
                    scaledPageRegion.getBottomLeft().mul(1f / mScaleRatio));

            // Without a listener nothing is posted, so neither the animation nor the crop runs.
            if (mCroppingImageListener != null) {
                mCropByKeepingAspectRatio = Utils.shouldCropByKeepingAspectRatio(
                        mPreviewImage.getWidth(), mPreviewImage.getHeight(), this.mScaledPageRegion);
                // Reset so that a repeated crop starts again from zero.
                mPercent = 0;
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mCroppingImageListener.onPrepared();
                    }
                });
                mMainThread.post(mCropImageAnimation);
            }
        }

        private double distance(Point p1, Point p2) {
            return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
        }

        private double distance(PagePoint p1, Point p2) {
            return Math.sqrt(Math.pow(p1.getX() - p2.x, 2) + Math.pow(p1.getY() - p2.y, 2));
        }

        /**
         * Holds the latest frame. The posted onCropping reads it and mPercent when it runs, before
         * the next frame, because both go through the same looper and the next frame is queued
         * after it.
         */
        Bitmap zoomInBitmap;
        public final Runnable mCropImageAnimation = new Runnable() {
            @Override
            public void run() {
                // Each run below 100 adds one step, renders a partly zoomed preview and
                // reschedules itself; mPercent is not capped, so the last frame may report more
                // than 100.
                if (mPercent < 100) {
                    mPercent += mPercentStep;
                    zoomInBitmap = ImageProgress.zoomIn(
                            CamScannerApplication.getContext(),
                            mPreviewImage,
                            mScaledPageRegion,
                            mPercent, mCropByKeepingAspectRatio, true);
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mCroppingImageListener.onCropping(zoomInBitmap, mPercent);
                        }
                    });
                    mMainThread.postDelayed(mCropImageAnimation, mDelayTime);
                } else {
                    // The final step runs on the main looper like the frames.
                    PendingObjectManager.waitingForSaving(mDocPicture.getId());
                    Bitmap bm = LocalStorageManager.get().readImage(mDocPicture.getOriginalImagePath());
                    int rotationDegree = getRotationDegree();
                    // Turns the full original to the current rotation so that mRealPageRegion,
                    // which is in the rotated frame, lines up with it; at 0 degrees the image
                    // stays as read.
                    switch (rotationDegree) {
                        case 90:
                            bm = ImageEditor.rotateLeft(bm);
                            break;
                        case 180:
                            bm = ImageEditor.rotate180(bm);
                            break;
                        case 270:
                            bm = ImageEditor.rotateRight(bm);
                            break;
                    }
                    bm = ImageEditor.crop(CamScannerApplication.getContext(), bm, mRealPageRegion, true);
                    String path = LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.TMP, bm);
                    // An empty path marks a failed save; the listener then gets onCropImageFailed
                    // and no done callback.
                    if (path.isEmpty()) {
                        mMainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                mCroppingImageListener.onCropImageFailed();
                            }
                        });
                        return;
                    } else {
                        mDocPicture.setCroppedImagePath(path);
                    }
                    // This is posted only after a successful save.
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener gets a copy whose region is turned back into unrotated
                            // original pixels, the frame the stored regions use. The cropped path
                            // was set on mDocPicture before the copy is made.
                            PictureTaken newPictureTaken = mDocPicture.copy();
                            newPictureTaken.setPageRegion(rotateFromCurrentDegreeToZeroDegree(mRealPageRegion));
                            mCroppingImageListener.onCropImageDone(newPictureTaken);
                        }
                    });
                }
            }
        };

        /**
         * These are only defaults; cropImage overwrites mDelayTime and mPercentStep and resets
         * mPercent.
         */
        public long mDelayTime = 100;
        public int mPercent = 0;
        public int mPercentStep = 10;
    }

}
