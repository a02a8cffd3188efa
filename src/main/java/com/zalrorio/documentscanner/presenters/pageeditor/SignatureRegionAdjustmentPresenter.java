/*
 * Loads a stored image into a preview bitmap, starts the crop region at the full preview bounds,
 * and lets the view turn the preview a quarter turn while remapping the user's crop corners to
 * match. save crops the preview to the chosen quadrilateral, turns the result into a signature
 * image with Utils.createSignature and stores it as PNG in the signature folder. load and
 * rotateLeft report back by posting to the main looper, so they can run on a worker thread. save
 * and rotateLeft both read mPreviewImage, so they need a successful load first.
 */
package com.zalrorio.documentscanner.presenters.pageeditor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.zalrorio.documentscanner.CamScannerApplication;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SignatureRegionAdjustmentViewCallback;
import com.garterix.lib.page.detection.PagePoint;
import com.garterix.lib.page.detection.PageRegion;
import com.garterix.lib.page.detection.Utils;

public class SignatureRegionAdjustmentPresenter {

    /**
     * Full-image region set by loadPreviewImage and sent with the first preview; rotateLeft builds
     * a new region instead of changing this one.
     */
    public SignatureRegionAdjustmentViewCallback.CropRegion mCropRegion = new SignatureRegionAdjustmentViewCallback.CropRegion();

    public Bitmap mPreviewImage;

    public SignatureRegionAdjustmentViewCallback mViewCallback;

    private Handler mMainThread = new Handler(Looper.getMainLooper());

    /**
     * Counts quarter turns, cycling 0, 90, 180, 270 and back to 0.
     */
    private int mRotationDegree = 0;

    public SignatureRegionAdjustmentPresenter(SignatureRegionAdjustmentViewCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    public void load(String previewPath) {
        if (this.loadPreviewImage(previewPath)) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onRefreshPreview(mPreviewImage, mCropRegion);
                }
            });
        } else {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mViewCallback.onLoadDataFailed();
                }
            });
        }
    }

    /**
     * Fails when the file can't be read or PageBuilder returns no preview. On success the corners
     * sit on the preview bounds: an 800x600 preview gives (0,0), (800,0), (800,600), (0,600).
     */
    private boolean loadPreviewImage(final String previewPath) {
        Bitmap imageFromStorage = LocalStorageManager.get().readImage(previewPath);
        if (imageFromStorage == null) {
            return false;
        }

        mPreviewImage = PageBuilder.get().buildPreviewImage(imageFromStorage);

        if (mPreviewImage == null) {
            return false;
        }

        mCropRegion.topLeft = new Point(0, 0);
        mCropRegion.topRight = new Point(mPreviewImage.getWidth(), 0);
        mCropRegion.bottomRight = new Point(mPreviewImage.getWidth(), mPreviewImage.getHeight());
        mCropRegion.bottomLeft = new Point(0, mPreviewImage.getHeight());
        return true;
    }

    /**
     * The caller's corners must be in current preview coordinates; the int Points are copied into
     * PagePoints for the crop.
     */
    public String save(SignatureRegionAdjustmentViewCallback.CropRegion cropRegion) {
        Bitmap foreground = ImageEditor.crop(CamScannerApplication.getContext(), mPreviewImage, new PageRegion(new PagePoint(cropRegion.topLeft.x, cropRegion.topLeft.y),
                new PagePoint(cropRegion.topRight.x, cropRegion.topRight.y),
                new PagePoint(cropRegion.bottomRight.x, cropRegion.bottomRight.y),
                new PagePoint(cropRegion.bottomLeft.x, cropRegion.bottomLeft.y)), true);
        Bitmap transparent = Utils.createSignature(foreground);
        return LocalStorageManager.get().saveImageToFolder(LocalStorageManager.Folder.SIGNATURE, transparent, new LocalStorageManager.Config(Bitmap.CompressFormat.PNG,  false));
    }

    public void rotateLeft(SignatureRegionAdjustmentViewCallback.CropRegion cropRegion) {
        mRotationDegree += 90;

        mRotationDegree = (mRotationDegree % 360);

        // Read before the bitmap is replaced, because each new x is the old height minus the old
        // y.
        final int height = mPreviewImage.getHeight();

        // Each corner (x, y) maps to (height - y, x), and the corner labels shift one place. With
        // a height of 600, old topLeft (0,0) becomes newTopRight (600,0), and old bottomLeft
        // (0,600) becomes newTopLeft (0,0).
        final Point newTopRight = new Point(height - cropRegion.topLeft.y, cropRegion.topLeft.x);
        final Point newBottomRight = new Point(height - cropRegion.topRight.y, cropRegion.topRight.x);
        final Point newBottomLeft = new Point(height - cropRegion.bottomRight.y, cropRegion.bottomRight.x);
        final Point newTopLeft = new Point(height - cropRegion.bottomLeft.y, cropRegion.bottomLeft.x);

        final SignatureRegionAdjustmentViewCallback.CropRegion rotatedRegion = new SignatureRegionAdjustmentViewCallback.CropRegion();
        rotatedRegion.topLeft = newTopLeft;
        rotatedRegion.topRight = newTopRight;
        rotatedRegion.bottomRight = newBottomRight;
        rotatedRegion.bottomLeft = newBottomLeft;

        // Runs after the corners are remapped, since they need the pre-rotation height.
        mPreviewImage = ImageEditor.rotateLeft(mPreviewImage);

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mViewCallback.onRefreshPreview(mPreviewImage, rotatedRegion);
            }
        });
    }
}
