/*
 * Tracks and requests the camera and write-external-storage runtime permissions for the activities
 * built on it. On each resume it waits 500 ms on the main thread and, if no explanation dialog is
 * pending, checks storage. A denied storage request comes back through onRequestPermissionsResult
 * and opens a non-dismissable explanation dialog. That dialog's OK button opens the app's system
 * settings page when PermissionUtils.clickedOnNeverAskAgain reports true, and otherwise asks
 * again. Camera is asked for only when a subclass calls a camera method, and a grant is reported
 * through the onCameraPermissionIsGranted hook; mPendingRequestPermission keeps a second
 * explanation dialog from being stacked on the first.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.PermissionUtils;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public abstract class PermissionsActivity extends LoadingActivity {

    /**
     * Request codes passed to startActivityForResult when the storage (102) and camera (103)
     * explanation dialogs open the system settings page.
     */
    public static final int SETTING_APP_RESULT_CODE = 102;
    public static final int SETTING_APP_RESULT_CAMERA_CODE = 103;
    /**
     * The one explanation dialog shared by the camera and storage flows; each showExplanation call
     * builds a new one and stores it here.
     */
    private ConfirmDialog mPermissionDialog;
    private boolean mCameraPermissionGranted = false;
    /**
     * Its only posted task is the delayed storage check from onResume, which onPause removes.
     */
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Which explanation dialog is open; only hidePermissionDialog sets it back to NONE, and while
     * it is not NONE, onResume and both showExplanation methods do nothing.
     */
    public PendingRequestPermission mPendingRequestPermission = PendingRequestPermission.NONE;
    /**
     * Cached storage result, refreshed by requestRequiredPermissionStorage and
     * onRequestPermissionsResult; isRequiredPermissionGranted reads this field rather than asking
     * the system.
     */
    private boolean mRequiredPermissionGranted = false;

    /**
     * Have write external storage permission
     *
     * @return boolean
     */
    public boolean checkPermissionsStorage() {
        return PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void hidePermissionDialog() {
        // Reset before dismissing so that the next onResume check or explanation call is allowed
        // to run.
        mPendingRequestPermission = PendingRequestPermission.NONE;
        if (mPermissionDialog != null) {
            mPermissionDialog.dismiss();
        }
    }

    /**
     * Have camera permission
     *
     * @return boolean
     */
    public boolean checkPermissionsCamera() {
        return PermissionUtils.hasPermission(this, Manifest.permission.CAMERA);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check also runs after returning from the settings screen: OK has already reset the
        // pending flag to NONE, so a storage grant made there takes the else branch and sets
        // mRequiredPermissionGranted to true.
        mMainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPendingRequestPermission == PendingRequestPermission.NONE) {
                    requestRequiredPermissionStorage();
                }
            }
        }, 500);
    }

    public void requestRequiredPermissionStorage() {
        // Three outcomes: granted closes any explanation dialog; denied with never-ask-again shows
        // the explanation; otherwise the system prompt opens with request code 2, answered in case
        // 2 of onRequestPermissionsResult.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mRequiredPermissionGranted = false;
            if (PermissionUtils.clickedOnNeverAskAgain(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                showExplanationToGrantStoragePermission();
            } else {
                PermissionUtils.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            hidePermissionDialog();
            mRequiredPermissionGranted = true;
        }
    }

    public void requestRequiredPermissionCamera() {
        // Same three outcomes as the storage flow, using request code 1, which is answered in case
        // 1 of onRequestPermissionsResult.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            mCameraPermissionGranted = false;
            if (PermissionUtils.clickedOnNeverAskAgain(this, new String[]{Manifest.permission.CAMERA})) {
                showExplanationToGrantCameraPermission();
            } else {
                PermissionUtils.requestPermission(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        } else {
            hidePermissionDialog();
            mCameraPermissionGranted = true;
        }
    }

    /**
     * start intent to request camera permission
     */
    public void requestCameraPermission() {
        // Unlike requestRequiredPermissionCamera, the granted branch leaves any open explanation
        // dialog and the pending flag as they are.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            mCameraPermissionGranted = false;
            if (PermissionUtils.clickedOnNeverAskAgain(this, new String[]{Manifest.permission.CAMERA})) {
                showExplanationToGrantCameraPermission();
            } else {
                PermissionUtils.requestPermission(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        } else {
            mCameraPermissionGranted = true;
        }
    }

    /**
     * show confirm dialog to explain the reason of request permission
     */
    public void showExplanationToGrantCameraPermission() {
        Log.d("PERMISSION", "showExplanationToGrantCameraPermission");
        // Any pending dialog blocks this one, including a storage explanation, so a camera
        // explanation never replaces it.
        if (mPendingRequestPermission == PendingRequestPermission.NONE) {
            // Order matters: hidePermissionDialog resets the flag to NONE, so CAMERA must be set
            // after it.
            hidePermissionDialog();
            mPendingRequestPermission = PendingRequestPermission.CAMERA;
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
            builder.setNoTitle(true);
            builder.setContent(getResources().getString(R.string.camera_permission_confirmation));
            builder.setHideCancel(true);
            mPermissionDialog = builder.build();
            // With both set, neither a back press nor ConfirmDialog's own click handling closes
            // it; only hidePermissionDialog in the OK listener does.
            mPermissionDialog.setCancelable(false);
            mPermissionDialog.setDissmissDialog(false);
            mPermissionDialog.setActionListener(new ConfirmDialog.ActionListener() {
                @Override
                public void onOkButtonClicked() {
                    hidePermissionDialog();
                    // Checked again at click time: when it reports true the system prompt would
                    // not appear, so the user is sent to the app's settings page instead.
                    if (PermissionUtils.clickedOnNeverAskAgain(PermissionsActivity.this, new String[]{Manifest.permission.CAMERA})) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, SETTING_APP_RESULT_CAMERA_CODE);
                    } else {
                        PermissionUtils.requestPermission(PermissionsActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                    }
                }

                // The cancel button is hidden by setHideCancel(true), so this callback has nothing
                // to do.
                @Override
                public void onCancelButtonClicked() {

                }
            });
            mPermissionDialog.show(getSupportFragmentManager(), mPermissionDialog.getTag());
            Log.d("PERMISSION", " end showExplanationToGrantCameraPermission");
        }
    }

    public void showExplanationToGrantStoragePermission() {
        Log.d("PERMISSION", "showExplanationToGrantStoragePermission");
        // Storage counterpart of the camera explanation; it differs only in its message, result
        // code 102 and request code 2.
        if (mPendingRequestPermission == PendingRequestPermission.NONE) {
            hidePermissionDialog();
            mPendingRequestPermission = PendingRequestPermission.STORAGE;
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
            builder.setNoTitle(true);
            builder.setContent(getResources().getString(R.string.write_external_storage_permission_confirmation));
            builder.setHideCancel(true);
            mPermissionDialog = builder.build();
            mPermissionDialog.setCancelable(false);
            mPermissionDialog.setDissmissDialog(false);
            mPermissionDialog.setActionListener(new ConfirmDialog.ActionListener() {
                @Override
                public void onOkButtonClicked() {
                    hidePermissionDialog();
                    if (PermissionUtils.clickedOnNeverAskAgain(PermissionsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, SETTING_APP_RESULT_CODE);
                    } else {
                        PermissionUtils.requestPermission(PermissionsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                }

                @Override
                public void onCancelButtonClicked() {
                }
            });
            mPermissionDialog.show(getSupportFragmentManager(), mPermissionDialog.getTag());
            Log.d("PERMISSION", " end showExplanationToGrantStoragePermission");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The actual permission state is read back after forwarding, rather than trusting
                // grantResults.
                PermissionUtils.onRequestPermissionsResult(this, permissions, grantResults);
                if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                    mCameraPermissionGranted = true;
                    onCameraPermissionIsGranted();
                } else {
                    // A camera denial shows no explanation and leaves it to the next camera
                    // request.
                    mCameraPermissionGranted = false;
                }
                break;
            }
            case 2: {
                PermissionUtils.onRequestPermissionsResult(this, permissions, grantResults);
                if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mRequiredPermissionGranted = false;
                    // A storage denial reopens the explanation straight away, so the user keeps
                    // getting the dialog until storage is granted.
                    showExplanationToGrantStoragePermission();
                } else {
                    mRequiredPermissionGranted = true;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default:
                // Only storage results and unknown codes reach the superclass; camera results stop
                // here.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean isRequiredPermissionGranted() {
        return mRequiredPermissionGranted;
    }

    public boolean isCameraPermissionGranted() {
        return mCameraPermissionGranted;
    }

    @Override
    public void onPause() {
        // Null clears every callback and message on this handler, so the 500 ms storage check
        // cannot fire after the activity leaves the foreground.
        mMainThread.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Subclass hook with an empty default; it is called only from the camera branch of
     * onRequestPermissionsResult, not when a camera request finds the permission already held.
     */
    public void onCameraPermissionIsGranted() {

    }

    enum PendingRequestPermission {
        NONE, CAMERA, STORAGE
    }

}
