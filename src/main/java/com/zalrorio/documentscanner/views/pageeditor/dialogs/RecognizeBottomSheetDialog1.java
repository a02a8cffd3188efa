/*
 * Shows a full-screen bottom sheet asking whether to recognize the full page or a selected area,
 * and forwards the choice to an ActionListener. initViews finds the three buttons and bindEvents
 * makes this class their click handler, so they must run in that order. Every tap, Cancel
 * included, closes the sheet.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class RecognizeBottomSheetDialog1 extends BaseBottomSheetDialog implements View.OnClickListener {

    public interface ActionListener {
        void onSelectAnArea();

        void onRecognizeFullPage();
    }

    private TextView mFullPageBtn;
    private TextView mSelectArea;
    private TextView mCancel;
    private ActionListener mActionListener;

    /**
     * Creates the dialog with its listener already attached.
     */
    public static RecognizeBottomSheetDialog1 newInstate(Context context, ActionListener listener) {
        RecognizeBottomSheetDialog1 dialog = new RecognizeBottomSheetDialog1(context);
        dialog.setActionListener(listener);
        return dialog;
    }

    public RecognizeBottomSheetDialog1(Context context) {
        super(context);
    }

    public RecognizeBottomSheetDialog1(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Resizes to full screen only when a window exists.
        if (getWindow()!=null)
            getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mFullPageBtn = findViewById(R.id.recognize_bottom_sheet1_option_all_page);
        mSelectArea = findViewById(R.id.recognize_bottom_sheet1_option_select_area);
        // The Cancel button uses the same id name as in the other recognize sheet's layout.
        mCancel = findViewById(R.id.recognize_bottom_sheet_option_cancel);
    }

    public void bindEvents() {
        mFullPageBtn.setOnClickListener(this);
        mSelectArea.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    /**
     * Turns the tapped id into a listener call. Cancel and unmatched ids skip the switch, and a
     * null listener skips it too.
     */
    public void onClick(View v) {
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.recognize_bottom_sheet1_option_all_page:
                    mActionListener.onRecognizeFullPage();
                    break;
                case R.id.recognize_bottom_sheet1_option_select_area:
                    mActionListener.onSelectAnArea();
                    break;
            }
        }
        // Closes the sheet after any tap, so each choice is one-shot.
        dismiss();
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_recignize_bottom_sheet1;
    }
}
