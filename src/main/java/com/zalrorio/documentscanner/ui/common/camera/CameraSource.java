package com.zalrorio.documentscanner.ui.common.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * One camera (android.hardware.Camera) as the capture screens use it. CameraSourcePreview starts
 * and stops it on the main thread, so picture, shutter and focus callbacks arrive there. Preview
 * frames (NV21) go to the FrameCallback on a frame thread of their own, each as a Frame that is
 * only valid during the call.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    /**
     * Preview buffers handed to the camera: one is filled while the other is being read.
     */
    private static final int PREVIEW_BUFFER_COUNT = 2;

    /**
     * The largest preview, in pixels, picked for frames; bigger ones only slow the frame readers.
     */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private final Context mContext;
    private final Object mCameraLock = new Object();
    private final Handler mMainThread = new Handler(Looper.getMainLooper());

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private FrameCallback mFrameCallback;
    private String mFlashMode;

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mPictureWidth;
    private int mPictureHeight;
    /**
     * The clockwise turn from the camera's picture to the screen: 90 or 270 turns the picture
     * on its side.
     */
    private int mRotation;
    private HandlerThread mFrameThread;
    private Handler mFrameHandler;

    private CameraSource(Context context) {
        mContext = context;
    }

    public interface FrameCallback {
        void onFrameReceived(Frame frame);
    }

    public interface PictureCallback {
        /**
         * The picture as JPEG bytes, on the main thread.
         */
        void onPictureTaken(byte[] data);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context) {
            mCameraSource = new CameraSource(context);
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setFrameCallback(FrameCallback frameCallback) {
            mCameraSource.mFrameCallback = frameCallback;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    public boolean isOpened() {
        synchronized (mCameraLock) {
            return mCamera != null;
        }
    }

    /**
     * Width over height of the picture as it is seen on the screen (the camera's picture size,
     * turned when the screen holds it on its side). 0 before the camera was first opened.
     */
    public float getPictureAspect() {
        synchronized (mCameraLock) {
            if (mPictureWidth == 0 || mPictureHeight == 0) {
                return 0;
            }
            if (mRotation % 180 == 90) {
                return (float) mPictureHeight / mPictureWidth;
            }
            return (float) mPictureWidth / mPictureHeight;
        }
    }

    /**
     * The clockwise turn, in degrees, from the camera's picture to the screen.
     */
    int getRotation() {
        synchronized (mCameraLock) {
            return mRotation;
        }
    }

    /**
     * A Camera.Parameters FLASH_MODE_* value. It is kept for later starts, and applied now if the
     * camera is open and supports it.
     */
    public void setFlashMode(String flashMode) {
        synchronized (mCameraLock) {
            mFlashMode = flashMode;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                if (applyFlashMode(parameters)) {
                    mCamera.setParameters(parameters);
                }
            }
        }
    }

    /**
     * Takes a picture; the JPEG bytes go to pictureCallback on the main thread and the preview
     * starts again. Nothing happens while the camera is not open.
     */
    public void takePicture(final ShutterCallback shutterCallback, final PictureCallback pictureCallback) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            final Camera camera = mCamera;
            Camera.ShutterCallback shutter = shutterCallback == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutterCallback.onShutter();
                }
            };
            camera.takePicture(shutter, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    if (pictureCallback != null) {
                        pictureCallback.onPictureTaken(data);
                    }
                    // A camera stops its preview to take a picture.
                    synchronized (mCameraLock) {
                        if (mCamera == camera) {
                            camera.startPreview();
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the camera and starts its preview, shown on holder when it is given; without one the
     * preview runs undisplayed until setPreviewDisplay gives it a surface.
     */
    void start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            int cameraId = findCameraId();
            if (cameraId < 0) {
                throw new IOException("No camera facing " + mFacing);
            }
            Camera camera;
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Could not open camera " + cameraId, e);
            }
            try {
                setUpCamera(camera, cameraId);
                if (holder != null) {
                    camera.setPreviewDisplay(holder);
                }
                if (mFrameCallback != null) {
                    mFrameThread = new HandlerThread("CameraSource frames");
                    mFrameThread.start();
                    mFrameHandler = new Handler(mFrameThread.getLooper());
                    int bufferSize = (int) Math.ceil(mPreviewWidth * mPreviewHeight
                            * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
                    for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                        camera.addCallbackBuffer(new byte[bufferSize]);
                    }
                    camera.setPreviewCallbackWithBuffer(new FramePreviewCallback());
                }
                mCamera = camera;
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                mCamera = null;
                camera.release();
                quitFrameThread();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Gives a preview started without a surface its surface.
     */
    void setPreviewDisplay(SurfaceHolder holder) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "Could not show the preview", e);
            }
        }
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    void stop() {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
            quitFrameThread();
        }
    }

    /**
     * Stops the camera for good: no frame is delivered after this.
     */
    void release() {
        synchronized (mCameraLock) {
            stop();
            mFrameCallback = null;
        }
    }

    /**
     * Focuses on area (camera coordinates, -1000..1000 on both axes); callback runs on the main
     * thread when focusing ends, at once when the camera can't focus on demand. Returns false
     * when the camera is not open.
     */
    boolean autoFocus(Rect area, final Runnable callback) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mMainThread.post(callback);
                return true;
            }
            mCamera.cancelAutoFocus();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            }
            mCamera.setParameters(parameters);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    mMainThread.post(callback);
                }
            });
            return true;
        }
    }

    private int findCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                return i;
            }
        }
        return -1;
    }

    private void setUpCamera(Camera camera, int cameraId) {
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size pictureSize = largest(parameters.getSupportedPictureSizes());
        Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), pictureSize);
        mPictureWidth = pictureSize.width;
        mPictureHeight = pictureSize.height;
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        parameters.setPictureSize(mPictureWidth, mPictureHeight);
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPictureFormat(ImageFormat.JPEG);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        applyFlashMode(parameters);

        // The turn that shows the camera's picture upright on the screen as it is held now.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mRotation = (cameraInfo.orientation + degrees) % 360;
            // The front camera's preview is mirrored.
            displayAngle = (360 - mRotation) % 360;
        } else {
            mRotation = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = mRotation;
        }
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(mRotation);

        camera.setParameters(parameters);
    }

    private boolean applyFlashMode(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
            return true;
        }
        return false;
    }

    private static Camera.Size largest(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The largest preview of the picture's shape up to MAX_PREVIEW_PIXELS (the smallest one when
     * all are bigger); any shape when none has the picture's.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, Camera.Size pictureSize) {
        float pictureAspect = (float) pictureSize.width / pictureSize.height;
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (int pass = 0; pass < 2 && best == null && smallest == null; pass++) {
            for (Camera.Size size : sizes) {
                float aspect = (float) size.width / size.height;
                if (pass == 0 && Math.abs(aspect - pictureAspect) > 0.01f) {
                    continue;
                }
                int pixels = size.width * size.height;
                if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
                if (smallest == null || pixels < smallest.width * smallest.height) {
                    smallest = size;
                }
            }
        }
        return best != null ? best : smallest;
    }

    private void quitFrameThread() {
        if (mFrameThread != null) {
            mFrameThread.quitSafely();
            mFrameThread = null;
            mFrameHandler = null;
        }
    }

    /**
     * Runs on the main thread: hands each filled buffer to the frame thread, which gives it back
     * to the camera once the FrameCallback is done with it.
     */
    private class FramePreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            final Handler frameHandler;
            final int width;
            final int height;
            synchronized (mCameraLock) {
                if (mCamera != camera || mFrameHandler == null) {
                    return;
                }
                frameHandler = mFrameHandler;
                width = mPreviewWidth;
                height = mPreviewHeight;
            }
            frameHandler.post(new Runnable() {
                @Override
                public void run() {
                    FrameCallback frameCallback;
                    synchronized (mCameraLock) {
                        if (mCamera != camera) {
                            return;
                        }
                        frameCallback = mFrameCallback;
                    }
                    if (frameCallback != null) {
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                .build();
                        frameCallback.onFrameReceived(frame);
                    }
                    synchronized (mCameraLock) {
                        if (mCamera == camera) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
        }
    }
}
