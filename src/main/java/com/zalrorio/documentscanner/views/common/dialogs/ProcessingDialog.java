/*
 * Shows a non-cancelable progress dialog with a message and a cancel button, sized to the full
 * width of the window. The static getDialog factory stores the message and listener in plain
 * fields, and onViewCreated reads them. A null message falls back to a default string. Pressing
 * cancel notifies the listener first and then dismisses the dialog.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class ProcessingDialog extends BaseDialog {
    public static final String TAG = "ProcessingDialog";

    /**
     * These are kept in fields rather than in arguments, so an instance the system rebuilds
     * through the empty constructor has a null message and no listener.
     */
    public ProcessingDialogListener listener;
    private String message;
    private TextView textMessage;
    private AppCompatButton buttonCancel;

    public ProcessingDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches don't dismiss the dialog, which leaves the cancel
        // button to close it.
        setCancelable(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textMessage = view.findViewById(R.id.dialog_processing_message);
        textMessage.setText(message == null ? getString(R.string.dialog_saving_signature) : message);

        buttonCancel = view.findViewById(R.id.dialog_processing_button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog closes whether or not anyone is told.
                if (listener != null) {
                    listener.onProcessingDialogCancelRequested();
                }

                dismiss();
            }
        });
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(ProcessingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // getDialog can return null when no dialog window exists, and the width override is
        // skipped in that case.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            Log.d(tag, "Exception", ignored);
        }
    }

    /**
     * Overloads the framework's no-argument getDialog by its parameters; this static version
     * builds a new instance rather than returning the current window.
     */
    public static ProcessingDialog getDialog(String message, ProcessingDialogListener listener) {
        ProcessingDialog dialog = new ProcessingDialog();
        dialog.setMessage(message);
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_processing;
    }

    public interface ProcessingDialogListener {
        void onProcessingDialogCancelRequested();
    }
}
