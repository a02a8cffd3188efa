/*
 * Stand-in for the camera device (android.hardware.Camera) under Robolectric, which has none. It
 * sees one image file: the one the system property camera.image names, else sample-page.jpg
 * beside this class (a light page on a dark background). A picture is that file as JPEG bytes, at
 * the file's own size, which is the only picture size the camera offers. Preview frames are the
 * image scaled to the preview size (its longer side at most 640 px, the only preview size
 * offered), in NV21, written into the buffers given with addCallbackBuffer, one frame every
 * 100 ms of the main looper's clock while a buffer is free. There is one back camera turned 0
 * degrees (unless a test adds cameras through ShadowCamera.addCameraInfo), and auto focus always
 * succeeds. Every callback is posted to the main looper. Registered for every Robolectric run by
 * shadows=com.zalrorio.documentscanner.stubs.ShadowFileCamera in robolectric.properties.
 */
package com.zalrorio.documentscanner.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

@Implements(Camera.class)
public class ShadowFileCamera extends ShadowCamera {

    public static final String IMAGE_PROPERTY = "camera.image";
    private static final String SAMPLE_IMAGE = "sample-page.jpg";
    private static final int MAX_PREVIEW_SIDE = 640;
    private static final long FRAME_INTERVAL_MS = 100;

    @RealObject
    private Camera mRealCamera;

    private Handler mMainThread;
    private byte[] mImageFile;
    private Bitmap mImage;
    private boolean mSizesSet = false;
    /**
     * Kept here: the buffers super keeps can't be taken back out.
     */
    private final Deque<byte[]> mBuffers = new ArrayDeque<>();
    private Camera.PreviewCallback mBufferCallback;
    private boolean mFrameScheduled = false;
    private long mNextFrameTime = 0;
    private byte[] mNv21;
    private int mNv21Width;
    private int mNv21Height;

    private final Runnable mDeliverFrame = new Runnable() {
        @Override
        public void run() {
            deliverFrame();
        }
    };

    @Implementation
    protected static int getNumberOfCameras() {
        int count = ShadowCamera.getNumberOfCameras();
        return count > 0 ? count : 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        if (ShadowCamera.getNumberOfCameras() > 0) {
            ShadowCamera.getCameraInfo(cameraId, cameraInfo);
            return;
        }
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 0;
    }

    /**
     * The default parameters, with the image's size as the one picture size and its scaled copy
     * as the one preview size.
     */
    @Implementation
    protected synchronized Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!mSizesSet) {
            mSizesSet = true;
            Bitmap image = getImage();
            int width = image.getWidth();
            int height = image.getHeight();
            float scale = Math.min(1f, (float) MAX_PREVIEW_SIDE / Math.max(width, height));
            // NV21 needs even sides.
            int previewWidth = Math.max(2, Math.round(width * scale) & ~1);
            int previewHeight = Math.max(2, Math.round(height * scale) & ~1);
            parameters.set("picture-size-values", width + "x" + height);
            parameters.setPictureSize(width, height);
            parameters.set("preview-size-values", previewWidth + "x" + previewHeight);
            parameters.setPreviewSize(previewWidth, previewHeight);
        }
        return parameters;
    }

    @Implementation
    protected synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        mBufferCallback = callback;
        if (callback == null) {
            mBuffers.clear();
        } else {
            scheduleFrame();
        }
    }

    @Implementation
    protected synchronized void addCallbackBuffer(byte[] buffer) {
        mBuffers.add(buffer);
        scheduleFrame();
    }

    @Implementation
    protected synchronized void startPreview() {
        super.startPreview();
        scheduleFrame();
    }

    @Implementation
    protected synchronized void release() {
        super.release();
        mBuffers.clear();
        mBufferCallback = null;
    }

    /**
     * Like a real camera, the preview stops; the callbacks come in order on the main looper.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        final byte[] jpegBytes = getJpeg();
        synchronized (this) {
            super.stopPreview();
        }
        getMainThread().post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, mRealCamera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(jpegBytes, mRealCamera);
                }
            }
        });
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        getMainThread().post(new Runnable() {
            @Override
            public void run() {
                // Not when cancelAutoFocus came first.
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(true, mRealCamera);
                }
            }
        });
    }

    private void scheduleFrame() {
        if (mFrameScheduled || !isPreviewing() || isReleased() || mBufferCallback == null || mBuffers.isEmpty()) {
            return;
        }
        mFrameScheduled = true;
        getMainThread().postAtTime(mDeliverFrame, Math.max(SystemClock.uptimeMillis(), mNextFrameTime));
    }

    private void deliverFrame() {
        Camera.PreviewCallback callback;
        byte[] buffer;
        synchronized (this) {
            mFrameScheduled = false;
            if (!isPreviewing() || isReleased() || mBufferCallback == null || mBuffers.isEmpty()) {
                return;
            }
            Camera.Size size = getParameters().getPreviewSize();
            byte[] nv21 = getNv21(size.width, size.height);
            buffer = mBuffers.poll();
            if (buffer.length < nv21.length) {
                // As a real camera does with a buffer too small for the frame.
                buffer = null;
            } else {
                System.arraycopy(nv21, 0, buffer, 0, nv21.length);
            }
            callback = mBufferCallback;
            mNextFrameTime = SystemClock.uptimeMillis() + FRAME_INTERVAL_MS;
        }
        callback.onPreviewFrame(buffer, mRealCamera);
        synchronized (this) {
            scheduleFrame();
        }
    }

    private Handler getMainThread() {
        if (mMainThread == null) {
            mMainThread = new Handler(Looper.getMainLooper());
        }
        return mMainThread;
    }

    private synchronized byte[] getImageFile() {
        if (mImageFile == null) {
            try {
                String path = System.getProperty(IMAGE_PROPERTY);
                if (path != null && !path.isEmpty()) {
                    mImageFile = Files.readAllBytes(Paths.get(path));
                } else {
                    try (InputStream in = ShadowFileCamera.class.getResourceAsStream(SAMPLE_IMAGE)) {
                        if (in == null) {
                            throw new IOException(SAMPLE_IMAGE + " is not on the class path");
                        }
                        mImageFile = in.readAllBytes();
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Camera image can't be read", e);
            }
        }
        return mImageFile;
    }

    private synchronized Bitmap getImage() {
        if (mImage == null) {
            byte[] file = getImageFile();
            mImage = BitmapFactory.decodeByteArray(file, 0, file.length);
            if (mImage == null) {
                throw new IllegalStateException("Camera image can't be decoded");
            }
        }
        return mImage;
    }

    /**
     * The file itself when it is a JPEG, else the decoded image written as one.
     */
    private byte[] getJpeg() {
        byte[] file = getImageFile();
        if (file.length > 2 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8) {
            return file;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The image scaled to width x height as NV21: the Y plane, then V and U interleaved for each
     * 2x2 block (BT.601, studio range).
     */
    private synchronized byte[] getNv21(int width, int height) {
        if (mNv21 != null && mNv21Width == width && mNv21Height == height) {
            return mNv21;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(getImage(), width, height, true);
        int[] argb = new int[width * height];
        scaled.getPixels(argb, 0, width, 0, 0, width, height);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] nv21 = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int index = uvStart + (y / 2) * chromaWidth * 2 + (x / 2) * 2;
                    nv21[index] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[index + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        mNv21 = nv21;
        mNv21Width = width;
        mNv21Height = height;
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
