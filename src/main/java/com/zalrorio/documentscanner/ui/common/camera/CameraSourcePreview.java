package com.zalrorio.documentscanner.ui.common.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView filling this view, and focuses where it is
 * tapped. start opens the camera at once: when the surface comes later it is handed to the
 * running preview.
 */
public class CameraSourcePreview extends ViewGroup {

    /**
     * Half the side of the focus area around a tap, in camera coordinates (-1000..1000).
     */
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    public interface OnFocusChangedListener {
        /**
         * A tap at (x, y) in this view's coordinates started focusing.
         */
        void onStartFocusing(float x, float y);

        /**
         * Focusing ended.
         */
        void onFocusChanged();
    }

    private final SurfaceView mSurfaceView;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private OnFocusChangedListener mOnFocusChangedListener;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void setOnFocusChangedListener(OnFocusChangedListener listener) {
        mOnFocusChangedListener = listener;
    }

    /**
     * Opens cameraSource and starts its preview here.
     */
    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
            return;
        }
        mCameraSource = cameraSource;
        mCameraSource.start(mSurfaceAvailable ? mSurfaceView.getHolder() : null);
    }

    /**
     * Closes the camera; start opens it again.
     */
    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /**
     * Closes the camera for good.
     */
    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * A tap focuses the camera on the tapped point; the listener hears when focusing starts and
     * when it ends. Returns true for every touch while the camera is open.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCameraSource == null || !mCameraSource.isOpened()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            final float x = event.getX();
            final float y = event.getY();
            boolean focusing = mCameraSource.autoFocus(toCameraArea(x, y), new Runnable() {
                @Override
                public void run() {
                    if (mOnFocusChangedListener != null) {
                        mOnFocusChangedListener.onFocusChanged();
                    }
                }
            });
            if (focusing && mOnFocusChangedListener != null) {
                mOnFocusChangedListener.onStartFocusing(x, y);
            }
        }
        return true;
    }

    /**
     * The area around a point of this view in the camera's coordinates, which run from -1000 to
     * 1000 across the camera's picture before it is turned for the screen.
     */
    private Rect toCameraArea(float x, float y) {
        float viewX = x / getWidth() * 2000 - 1000;
        float viewY = y / getHeight() * 2000 - 1000;
        float cameraX = viewX;
        float cameraY = viewY;
        // Undo the turn that shows the picture upright on the screen.
        switch (mCameraSource.getRotation()) {
            case 90:
                cameraX = viewY;
                cameraY = -viewX;
                break;
            case 180:
                cameraX = -viewX;
                cameraY = -viewY;
                break;
            case 270:
                cameraX = -viewY;
                cameraY = viewX;
                break;
        }
        int left = clamp((int) cameraX - FOCUS_AREA_HALF_SIZE);
        int top = clamp((int) cameraY - FOCUS_AREA_HALF_SIZE);
        return new Rect(left, top, left + 2 * FOCUS_AREA_HALF_SIZE, top + 2 * FOCUS_AREA_HALF_SIZE);
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000 - 2 * FOCUS_AREA_HALF_SIZE, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /**
     * The preview fills this view, so a point of the view and of a preview frame match by
     * scaling each axis.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            if (mCameraSource != null) {
                mCameraSource.setPreviewDisplay(surface);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
