/*
 * Shows a text given at creation together with copy and cancel buttons. newInstance stores the
 * text in the arguments under CONTENT_KEY and puts the listener straight into the field. initViews
 * reads the text back into the content view, and onClick reports copy with that text or reports
 * close, then dismisses.
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class QRCodeResultDialog extends BaseDialog implements View.OnClickListener {
    public static final String CONTENT_KEY = "CONTENT_KEY";
    private String mQrCodeContent;
    private TextView mCopyViews;
    private TextView mCancelView;
    private TextView mContentView;
    private ActionListener mActionListener;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids other than the two buttons report nothing but still dismiss.
        if (id == R.id.qrcode_result_dialog_cancel_btn) {
            if (this.mActionListener != null) {
                this.mActionListener.onCloseClicked();
            }
        } else if (id == R.id.qrcode_result_dialog_copy_btn) {
            if (this.mActionListener != null) {
                this.mActionListener.onCopyClicked(mQrCodeContent);
            }
        }
        dismiss();
    }

    public static QRCodeResultDialog newInstance(String content, ActionListener actionListener) {
        QRCodeResultDialog dialog = new QRCodeResultDialog();
        Bundle bundle = new Bundle();
        bundle.putString(CONTENT_KEY, content);
        dialog.setArguments(bundle);
        // The listener lives only in this field, not in the arguments, so when it is null the
        // buttons just dismiss.
        dialog.mActionListener = actionListener;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        this.mCopyViews.setOnClickListener(this);
        this.mCancelView.setOnClickListener(this);
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        mContentView = (TextView) view.findViewById(R.id.qrcode_result_dialog_content_txt);
        mCopyViews = (TextView) view.findViewById(R.id.qrcode_result_dialog_copy_btn);
        mCancelView = (TextView) view.findViewById(R.id.qrcode_result_dialog_cancel_btn);
        // Defaults to an empty string when the dialog has no arguments.
        mQrCodeContent = "";
        if (getArguments() != null) {
            mQrCodeContent = getArguments().getString(CONTENT_KEY);

        }
        mContentView.setText(mQrCodeContent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_qrcode_result;
    }

    public interface ActionListener {
        void onCopyClicked(String content);

        void onCloseClicked();
    }
}
