/*
 * Bottom-sheet base whose onCreate runs subclass hooks in a fixed order after super.onCreate:
 * onPreCreate, setContentView with getLayoutId, initViews, bindEvents, loadData and onPostCreate.
 * It then makes itself its own show and dismiss listener. Those events are forwarded to an
 * optional DialogStateListener, such as a BaseActivity.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public abstract class BaseBottomSheetDialog extends BottomSheetDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    private BaseDialog.DialogStateListener mDialogStateListener;

    public BaseBottomSheetDialog(Context context) {
        super(context);
    }

    public BaseBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreCreate();
        setContentView(getLayoutId());
        initViews(savedInstanceState);
        bindEvents();
        loadData();
        onPostCreate();
        // Set after the hooks, so a show or dismiss listener set inside a hook is replaced, and
        // setting one later replaces the forwarding.
        setOnShowListener(this);
        setOnDismissListener(this);
    }

    public void onPreCreate() {
    }

    /**
     * @return the id of the dialog layout.
     */
    public abstract int getLayoutId();

    /**
     * init and prepare views
     */
    public void initViews(Bundle savedInstanceState) {
    }

    /**
     * used with views that need data manipulation like lists
     */
    public void loadData() {
    }


    public void bindEvents() {
    }

    /**
     * do extra stuff after binding events of dialog
     */
    public void onPostCreate() {
    }

    /**
     * act as callbacks listener.
     *
     * @param dialogStateListener the given listener
     */
    public void setDialogStateListener(BaseDialog.DialogStateListener dialogStateListener) {
        mDialogStateListener = dialogStateListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With no state listener, show and dismiss events are dropped.
        if (mDialogStateListener != null) {
            mDialogStateListener.onDialogDismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (mDialogStateListener != null) {
            mDialogStateListener.onDialogShowing();
        }
    }



}
