/*
 * Keeps one image matrix that fitImage rebuilds whenever the bitmap or view size changes,
 * recording the fit scale that bounds all later zooming. onTouchEvent feeds each event to the
 * pinch detector and then the gesture detector. Their listeners post-multiply mMatrix and call
 * keepInView to pull the image back into place. The getters and keepInView share the mValues
 * scratch array, and the getters hand back fresh arrays.
 */
package com.zalrorio.documentscanner.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows its bitmap whole and centred, zooms with two fingers, moves with one
 * and reports a tap as a click. getTransXY and getScaleXY give the image matrix: a bitmap pixel
 * (x, y) is shown at (x * scaleX + transX, y * scaleY + transY) in this view.
 */
public class ZoomableImageView extends AppCompatImageView {

    /**
     * A multiple of mFitScale, so the zoom runs from the fitted size up to five times it.
     */
    private static final float MAX_ZOOM = 5f;

    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    /**
     * The lower zoom bound; it keeps its last value while the view has no size.
     */
    private float mFitScale = 1f;
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScaleXY()[0];
                float factor = detector.getScaleFactor();
                // Zoom is uniform, so the X scale stands for both axes. For example, with fit 0.5,
                // scale 2.4 and factor 1.1, the product 2.64 clamps to 2.5, and factor becomes
                // about 1.0417 so the result lands exactly on the bound.
                float newScale = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale * factor));
                factor = newScale / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the detector reporting the scroll and tap that
                // follow.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A pinch already moves the image through its focal point, so scrolls during it
                // are ignored.
                if (!mScaleDetector.isInProgress()) {
                    // The distances are the previous position minus the current one, hence the
                    // negation.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
        // Any zoom is discarded; before layout the matrix stays identity until onSizeChanged.
        fitImage();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public float[] getTransXY() {
        mMatrix.getValues(mValues);
        return new float[]{mValues[Matrix.MTRANS_X], mValues[Matrix.MTRANS_Y]};
    }

    public float[] getScaleXY() {
        mMatrix.getValues(mValues);
        return new float[]{mValues[Matrix.MSCALE_X], mValues[Matrix.MSCALE_Y]};
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // keepInView reads the bitmap's size, so without a bitmap touches go to the default
        // handling.
        if (mBitmap == null) {
            return super.onTouchEvent(event);
        }
        // The pinch detector runs first so isInProgress is current when onScroll checks it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The whole bitmap, as large as fits, in the middle of the view.
     */
    private void fitImage() {
        mMatrix.reset();
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // For example, a 1080x1920 view and a 2160x2880 bitmap give min(0.5, 0.667) = 0.5,
            // showing 1080x1440 offset by (0, 240).
            mFitScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            mMatrix.postScale(mFitScale, mFitScale);
            mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * mFitScale) / 2f,
                    (getHeight() - mBitmap.getHeight() * mFitScale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * An image smaller than the view on one axis stays centred on it; a larger one can't leave a
     * gap at its edges.
     */
    private void keepInView() {
        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float imageWidth = mBitmap.getWidth() * scale;
        float imageHeight = mBitmap.getHeight() * scale;
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];
        // Take a view 1000 wide and an image 2000 wide. With transX 200, dx = max(-1200, -200) =
        // -200, closing the left gap. With transX -1500, dx = max(500, 0) = 500, so the right edge
        // lands flush.
        float dx = imageWidth <= getWidth() ? (getWidth() - imageWidth) / 2f - transX
                : Math.max(getWidth() - imageWidth - transX, Math.min(0, -transX));
        float dy = imageHeight <= getHeight() ? (getHeight() - imageHeight) / 2f - transY
                : Math.max(getHeight() - imageHeight - transY, Math.min(0, -transY));
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }
}
