/*
 * Shows a bottom sheet with one toggle option and a cancel option for a page's anti-counterfeit
 * mark. The factory records whether a mark already exists, initViews labels the option as add or
 * delete from that flag, and onClick reads the same flag to choose the listener method, so the
 * label and the action always agree. Every click, cancel included, dismisses the sheet.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class AntiCounterfeitBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    /**
     * Optional; while it is null, a click only dismisses the sheet.
     */
    private ActionListener mActionListener;
    public interface ActionListener {
        void onAddAntiCounterfeit();

        void onDeleteAntiCounterfeit();
    }
    private TextView mAntiCounterfeitOptionView;
    private TextView mCancelOptionView;

    /**
     * Set once by newInstance, right after construction and before the sheet is shown, then read
     * by requestUI and onClick.
     */
    private boolean mIsAntiCounterfeited = false;
    public static AntiCounterfeitBottomSheetDialog newInstance(Context context, boolean mIsAntiCounterfeited) {
        AntiCounterfeitBottomSheetDialog bottomSheetDialog = new AntiCounterfeitBottomSheetDialog(context);
        bottomSheetDialog.mIsAntiCounterfeited = mIsAntiCounterfeited;
        return bottomSheetDialog;
    }

    private AntiCounterfeitBottomSheetDialog(Context context) {
        super(context);
    }

    private AntiCounterfeitBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_anti_counterfeit_bottom_sheet;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Stretches the dialog window to the full screen size in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mAntiCounterfeitOptionView = findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option);
        mCancelOptionView = findViewById(R.id.watermark_bottom_sheet_cancel_option);
        requestUI();
    }
    /**
     * With the flag true the option reads as delete, otherwise as add.
     */
    private void requestUI() {
        if (mIsAntiCounterfeited) {
            mAntiCounterfeitOptionView.setText(R.string.mark_bottom_sheet_delete_anti_counterfeit);
        } else {
            mAntiCounterfeitOptionView.setText(R.string.mark_bottom_sheet_add_anti_counterfeit);
        }
    }

    @Override
    public void bindEvents() {
        // Both views are looked up in initViews, so this must run after initViews.
        mAntiCounterfeitOptionView.setOnClickListener(this);
        mCancelOptionView.setOnClickListener(this);
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }
    @Override
    public void onClick(View v) {
        if (mActionListener != null) {
            // The cancel view has no case of its own and falls to default, so it calls nothing.
            switch (v.getId()) {
                case R.id.watermark_bottom_sheet_anti_counterfeit_option:
                    if (mIsAntiCounterfeited) {
                        mActionListener.onDeleteAntiCounterfeit();
                    } else {
                        mActionListener.onAddAntiCounterfeit();
                    }
                    break;
                default:
                    break;
            }
        }
        // Sits outside the null check, so the sheet closes whether or not a listener is set.
        this.dismiss();
    }
}
