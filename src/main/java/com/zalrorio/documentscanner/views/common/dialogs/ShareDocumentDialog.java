/*
 * Bottom sheet that offers PDF or JPG sharing for a document. The arguments carry a display
 * string, shown in a text view, and an int share type. Either button reports the chosen format and
 * that share type to the host activity through OnShareAction, then closes the sheet.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrorio.documentscanner.R;

/**
 * For share each document
 */

public class ShareDocumentDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final int ACTION_SHARE_PDF = 1;
    public static final int ACTION_SHARE_JPG = 2;
    public static final String DATA_SHARE_DIALOG = "DATA_SHARE_DIALOG";
    public static final String DATA_SHARE_DIALOG_TYPE = "DATA_SHARE_DIALOG_TYPE";
    private TextView txtSizeImage;
    public static final int MORE_ITEM = 3;
    private OnShareAction onShareAction;
    private String sizeImage = "";
    private int typeShare;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement OnShareAction, or this cast throws ClassCastException.
        onShareAction = (OnShareAction) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share_document_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // Missing keys give null text and a share type of 0.
            sizeImage = bundle.getString(DATA_SHARE_DIALOG);
            typeShare = bundle.getInt(DATA_SHARE_DIALOG_TYPE);
        }
        findViewById(view);
    }

    private void findViewById(View view) {
        view.findViewById(R.id.share_dialog_btn_pdf).setOnClickListener(this);
        view.findViewById(R.id.share_dialog_btn_jpg).setOnClickListener(this);
        txtSizeImage = view.findViewById(R.id.textView17);

        // Shows the string from DATA_SHARE_DIALOG, which stays empty when no arguments were set.
        txtSizeImage.setText(sizeImage);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_dialog_btn_pdf:
                // The first argument picks the format (1 for PDF, 2 for JPG); the second passes
                // the share type from the arguments through unchanged.
                onShareAction.onShareAction(ACTION_SHARE_PDF, typeShare);
                break;
            case R.id.share_dialog_btn_jpg:
                onShareAction.onShareAction(ACTION_SHARE_JPG, typeShare);
                break;
        }
        // Runs after any click, so both buttons close the sheet after reporting.
        dismiss();
    }

    public interface OnShareAction {
        void onShareAction(int type, int shareType);
    }
}
