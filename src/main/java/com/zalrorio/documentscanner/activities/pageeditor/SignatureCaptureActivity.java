/*
 * Runs a camera screen that captures a photo of a signature and sends it to a region-adjustment
 * step. The camera opens in onResume once permission is granted, stops in onPause, and is released
 * in onDestroy. A capture goes to mPictureCallback, which hands the bytes to a lazily created
 * background thread. On that thread saveCapturedImage decodes the bytes, may rotate the image,
 * writes a temporary PNG and launches SignatureRegionAdjustmentActivity. When that activity
 * returns OK, its signature path is passed back to this screen's caller under
 * EXTRA_CAPTURED_IMAGE_PATH, and this screen finishes whatever the result.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.ui.common.camera.CameraSource;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;
import com.zalrorio.documentscanner.views.common.base.PermissionsActivity;

import java.io.IOException;

public class SignatureCaptureActivity extends PermissionsActivity implements View.OnClickListener {

    private CameraSourcePreview mCameraView;
    private ImageView mCloseView;
    private ImageView mCaptureView;

    private CameraSource mCameraSource;


    private boolean mCameraStarted = false;

    /**
     * Created on first use by getBackgroundHandler. onDestroy quits its looper and sets it back to
     * null, so a later call would start a fresh thread.
     */
    private Handler mBackgroundHandler;

    public static final String TAG = "SigCapActivity";


    /**
     * Delivers the picture bytes to the background handler, so decoding, rotating and PNG writing
     * happen off the thread that runs this callback. The loading dialog shown by takePicture is
     * hidden again once the save has run.
     */
    private final CameraSource.PictureCallback mPictureCallback = new CameraSource.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data) {
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    saveCapturedImage(data);
                    hideLoadingDialog();
                }
            });
        }
    };

    /**
     * Matched in onActivityResult to recognise the adjustment activity's answer.
     */
    private final int REQUEST_CODE_START_SIGNATURE_REGION_ADJUSTMENT_ACTIVITY = 1;

    /**
     * Result extra that holds the final signature path for the activity that launched this screen.
     */
    public static final String EXTRA_CAPTURED_IMAGE_PATH = "EXTRA_CAPTURED_IMAGE_PATH";

    /**
     * The caller gets RESULT_OK with EXTRA_CAPTURED_IMAGE_PATH only if the adjustment step
     * returned OK.
     */
    public static void start(Activity activity ,int requestCode) {
        activity.startActivityForResult(new Intent(activity, SignatureCaptureActivity.class), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the camera preview is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mCloseView = findViewById(R.id.signature_capture_iv_close_view);

        mCaptureView = findViewById(R.id.signature_capture_iv_take_picture_view);

        mCameraView = findViewById(R.id.camera_view);

        // The source is only built here; it is opened later by startCamera from onResume.
        createCameraSource();
    }

    private void createCameraSource() {
        mCameraSource = new CameraSource.Builder(getApplicationContext())
                .setFacing(0)
                .build();
    }

    private void startCamera() {
        if (mCameraView.getVisibility() != View.VISIBLE) {
            mCameraView.setVisibility(View.VISIBLE);
        }

        // An already opened source is left alone, so repeated resumes do not restart it. If start
        // throws, a toast is shown and the camera stays closed.
        if (mCameraSource != null && !mCameraSource.isOpened()) {
            try {
                mCameraView.start(mCameraSource);
            } catch (IOException | RuntimeException e) {
                Toast.makeText(this, R.string.start_camera_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void stopCamera() {
        if (mCameraSource != null && mCameraSource.isOpened()) {
            mCameraView.stop();
        }
    }

    /**
     * Called from onDestroy. It is guarded on the preview view, not on the camera source.
     */
    public void releaseCamera() {
        if (mCameraView != null) {
            mCameraView.release();
        }
    }

    @Override
    public void onPause() {
        // Stops the camera before the base pause so the device is freed whenever the screen leaves
        // the foreground.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission is requested on every resume. The camera starts in this same call only if
        // permission is already granted at this point.
        requestCameraPermission();

        if (isCameraPermissionGranted() && !isCameraStarted()) {
            startCamera();
        }
    }

    public boolean isCameraStarted() {
        return mCameraStarted;
    }

    /**
     * Returns true once a capture is requested. The image itself arrives later through
     * mPictureCallback, and the loading dialog stays up until the save step hides it.
     */
    public boolean takePicture() {
        if (mCameraView == null) {
            return false;
        }

        showLoadingDialog();

        mCameraSource.takePicture(null, mPictureCallback);

        return true;
    }

    @Override
    public void bindEvents() {
        mCloseView.setOnClickListener(this);
        mCaptureView.setOnClickListener(this);
    }

    @Override
    public void onPostCreate() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signature_capture_iv_close_view:
                onBackPressed();
                break;
            case R.id.signature_capture_iv_take_picture_view:
                takePicture();
                break;
        }
    }

    /**
     * Runs on the background thread. If the bytes cannot be decoded, the dialog is hidden and
     * nothing is saved or launched.
     */
    public void saveCapturedImage(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            hideLoadingDialog();
            return;
        }

        float bitmapAspect = (float) bitmap.getWidth() / bitmap.getHeight();

        // Rotates the bitmap only on an exact float match with the width and height swapped. For
        // example, a picture aspect of 4000/3000 = 1.333 and a decoded 3000x4000 bitmap give 0.75
        // against 1.333, then 1.333 after the swap, so the bitmap is rotated left. Any other
        // mismatch leaves the bitmap as decoded.
        if (bitmapAspect != mCameraSource.getPictureAspect()) {
            float rotatedBitmapAspect = (float) bitmap.getHeight() / bitmap.getWidth();

            if (rotatedBitmapAspect == mCameraSource.getPictureAspect()) {
                bitmap = ImageEditor.rotateLeft(bitmap);
            }
        }

        LocalStorageManager storageManager = LocalStorageManager.get();

        String path = storageManager.saveImageToFolder(LocalStorageManager.Folder.TMP, bitmap, new LocalStorageManager.Config(Bitmap.CompressFormat.PNG, true));

        // The posted runnable calls hideLoadingDialog again after this method returns.
        hideLoadingDialog();

        SignatureRegionAdjustmentActivity.startActivityForResult(this, path, REQUEST_CODE_START_SIGNATURE_REGION_ADJUSTMENT_ACTIVITY);
    }

    /**
     * Only records the result. The activity is finished by onActivityResult right after this call.
     */
    private void returnResult(String path) {
        stopCamera();

        Intent data = new Intent();
        data.putExtra(EXTRA_CAPTURED_IMAGE_PATH, path);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any answer for this request code finishes the screen, including a cancel, so the user
        // goes back to the caller rather than to the camera.
        if (requestCode == REQUEST_CODE_START_SIGNATURE_REGION_ADJUSTMENT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                returnResult(data.getStringExtra(SignatureRegionAdjustmentActivity.SIGNATURE_PATH_KEY));
            }
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("SignatureCaptureActivity background");
            thread.start();

            mBackgroundHandler = new Handler(thread.getLooper());
        }

        return mBackgroundHandler;
    }

    @Override
    public void showLoadingDialog() {
        super.showLoadingDialog();
    }

    @Override
    public void hideLoadingDialog() {
        super.hideLoadingDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();

        if (mBackgroundHandler != null) {
            // On API 18 and later, quitSafely still delivers messages that are already due. Plain
            // quit drops every pending message.
            if (Build.VERSION.SDK_INT >= 18) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_signature_capture;
    }
}
