/*
 * Activity base that owns one non-cancelable LoadingDialog and a desired state, show or hide.
 * showLoadingDialog and hideLoadingDialog record that state and then act on the main thread,
 * posting through a main-looper Handler when called from any other thread. onResume reconciles the
 * dialog with the recorded state, so a request the dialog did not reflect is applied on resume.
 * Visibility is judged by whether the dialog fragment is added.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrorio.documentscanner.views.common.dialogs.LoadingDialog;

public abstract class LoadingActivity extends BaseActivity {
    private static final String TAG = "LoadingActivity";
    public LoadingDialog mLoadingDialog;
    private Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Starts as hide, so a fresh activity shows nothing on its first resume.
     */
    private State mState = State.HIDE_LOADING_DIALOG;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so it already exists when BaseActivity runs initViews and
        // the other hooks.
        mLoadingDialog = LoadingDialog.newInstance();
        mLoadingDialog.setCancelable(false);
        super.onCreate(savedInstanceState);
        // A dialog restored from before a recreation is not the tracked one, so it is dismissed.
        Object restored = getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        if (restored instanceof LoadingDialog && restored != mLoadingDialog) {
            ((LoadingDialog) restored).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows when show is wanted but the dialog is not added, and dismisses when hide is wanted
        // but it is added.
        if (mState == State.SHOW_LOADING_DIALOG) {
            if (!isLoadingDialogVisible()) {
                showLoadingDialog();
            }
        } else {
            if (isLoadingDialogVisible()) {
                hideLoadingDialog();
            }

        }

    }


    public void showLoadingDialog() {
        mState = State.SHOW_LOADING_DIALOG;
        // Off the main thread the work is posted to the main looper; mState changes at once on the
        // calling thread and again when the posted work runs, so it ends as the last action run.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    // hideLoadingDialog just set the state to hide, so show is recorded again
                    // before showing.
                    mState = State.SHOW_LOADING_DIALOG;
                    Log.d(TAG, "show dialog from class " + getClass().getSimpleName());
                    mLoadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
                }
            });
        } else {
            // Dismissing any added dialog first keeps the single instance from being shown twice;
            // the state is then restored to show, which hideLoadingDialog overwrote.
            hideLoadingDialog();
            mState = State.SHOW_LOADING_DIALOG;
            Log.d(TAG, "show dialog from class " + getClass().getSimpleName());
            mLoadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

    }

    public void hideLoadingDialog() {
        mState = State.HIDE_LOADING_DIALOG;
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mState = State.HIDE_LOADING_DIALOG;
                    if (isLoadingDialogVisible()) {
                        Log.d(TAG, "dismiss dialog from class " + getClass().getSimpleName());
                        // dismissAllowingStateLoss does not throw when the activity state has
                        // already been saved.
                        mLoadingDialog.dismissAllowingStateLoss();
                    } else {
                        Log.d(TAG, "dismiss dialog failed cause not visible from class " + getClass().getSimpleName());
                    }
                }
            });
        } else {

            if (isLoadingDialogVisible()) {
                Log.d(TAG, "dismiss dialog from class " + getClass().getSimpleName());
                mLoadingDialog.dismissAllowingStateLoss();
            } else {
                Log.d(TAG, "dismiss dialog failed cause not visible from class " + getClass().getSimpleName());
            }
        }
    }


    public boolean isLoadingDialogVisible() {
        // Added to a fragment manager, not necessarily drawn on screen.
        return mLoadingDialog.isAdded();
    }


    private enum State {
        SHOW_LOADING_DIALOG,
        HIDE_LOADING_DIALOG
    }
}
