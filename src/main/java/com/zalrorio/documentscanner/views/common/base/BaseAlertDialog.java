/*
 * Wraps an AlertDialog supplied by the subclass and forwards its show and dismiss events to a
 * DialogStateListener, then to optional plain listeners. show() attaches this object as both
 * listeners just before showing, so the forwarding covers every display started through it.
 */
package com.zalrorio.documentscanner.views.common.base;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class BaseAlertDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    private BaseDialog.DialogStateListener mDialogStateListener;
    private DialogInterface.OnShowListener mOnShowListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    abstract public AlertDialog getAlertDialog();

    @Override
    public void onShow(DialogInterface dialog) {
        // The state listener is told first, then the plain listener; either may be null and is
        // then skipped.
        if (mDialogStateListener != null) {
            mDialogStateListener.onDialogShowing();
        }
        if (mOnShowListener != null) {
            mOnShowListener.onShow(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialogStateListener != null) {
            mDialogStateListener.onDialogDismiss();
        }
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void show() {
        AlertDialog alertDialog = getAlertDialog();
        // A null dialog from getAlertDialog makes show do nothing.
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(this);
            alertDialog.setOnShowListener(this);
            alertDialog.show();
        }
    }

    public void dismiss() {
        AlertDialog alertDialog = getAlertDialog();
        // Acts only on a dialog that is showing, so repeated calls are harmless.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void setDialogStateListener(BaseDialog.DialogStateListener dialogStateListener) {
        mDialogStateListener = dialogStateListener;
    }

}
