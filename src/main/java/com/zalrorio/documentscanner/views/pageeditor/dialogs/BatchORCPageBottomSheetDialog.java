/*
 * Shows a bottom sheet for OCR on a page, with options to view an earlier recognition result, run
 * recognition, or cancel. The factory supplies the callback and a first-time flag; when the flag
 * is set, the view-result option is hidden and only recognize and cancel remain. onClick sends the
 * chosen option to the callback, then always dismisses.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class BatchORCPageBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {
    private TextView mViewRecognitionResultOption;
    private TextView mRecognizeORCOption;
    private TextView mCancelOption;
    /**
     * Set only through newInstate; a null value makes every option just dismiss.
     */
    private BatchORCPageDialogCallback mBatchORCPageDialogCallback;
    /**
     * True hides the view-result option, so a page with no earlier result offers only recognition.
     */
    private boolean mIsFirstTime = false;

    public interface BatchORCPageDialogCallback {
        void onViewRecognitionResultSelected();
        void onRecognizeORCSelected();
    }

    public static BatchORCPageBottomSheetDialog newInstate(Context context, BatchORCPageDialogCallback orcPageDialogCallback, boolean isFirstTime) {
        BatchORCPageBottomSheetDialog dialog = new BatchORCPageBottomSheetDialog(context);
        dialog.mBatchORCPageDialogCallback = orcPageDialogCallback;
        dialog.mIsFirstTime = isFirstTime;
        return dialog;
    }
    public BatchORCPageBottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_batch_orc_page_bottom_sheet;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The window may be null here, so it is checked before being resized to the full screen.
        if (getWindow() != null ) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mViewRecognitionResultOption = findViewById(R.id.batch_orc_page_bottom_sheet_view_recognition_result);
        mRecognizeORCOption = findViewById(R.id.batch_orc_page_bottom_sheet_recognize_orc);
        mCancelOption = findViewById(R.id.batch_orc_page_bottom_sheet_cancel);
        // GONE removes the option from the layout, so the remaining rows close the gap.
        if (mIsFirstTime) mViewRecognitionResultOption.setVisibility(View.GONE);
    }

    @Override
    public void bindEvents() {
        // Uses the views found in initViews, so it relies on initViews having run first.
        mViewRecognitionResultOption.setOnClickListener(this);
        mRecognizeORCOption.setOnClickListener(this);
        mCancelOption.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if (mBatchORCPageDialogCallback != null) {
            // The cancel id reaches default and calls nothing.
            switch (v.getId()) {
                case R.id.batch_orc_page_bottom_sheet_recognize_orc:
                    mBatchORCPageDialogCallback.onRecognizeORCSelected();
                    break;
                case R.id.batch_orc_page_bottom_sheet_view_recognition_result:
                    mBatchORCPageDialogCallback.onViewRecognitionResultSelected();
                    break;
                default:
                    break;
            }
        }
        // Runs after any click, with or without a callback.
        this.dismiss();
    }
}
