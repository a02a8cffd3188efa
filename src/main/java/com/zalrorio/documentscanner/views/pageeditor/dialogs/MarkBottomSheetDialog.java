/*
 * Shows a bottom sheet with two toggle options, for the anti-counterfeit mark and the text
 * watermark, plus a cancel option. The factory records whether each mark is present; requestUI
 * labels each option as add or delete from its own flag, and onClick reads the same flags, so each
 * option calls the listener method its label names. Every click dismisses the sheet.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class MarkBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    /**
     * Optional; while it is null, any click only dismisses.
     */
    private ActionListener mActionListener;
    public interface ActionListener {
        void onAddAntiCounterfeit();

        void onDeleteAntiCounterfeit();

        void onAddTextMark();

        void onDeleteTextMark();
    }
    private TextView mAntiCounterfeitOptionView;

    private TextView mWatermarkOptionView;

    private TextView mCancelOptionView;

    /**
     * Set by newInstance before the sheet is shown; it controls both the label and the action of
     * the anti-counterfeit option.
     */
    private boolean mIsAntiCounterfeited = false;
    /**
     * Same role as the flag above, for the text watermark option.
     */
    private boolean mIsTextMarked = false;

    /**
     * The flags are fields, not saved state, so they hold only for this instance; a new sheet
     * needs a new call with current values.
     */
    public static MarkBottomSheetDialog newInstance(Context context, boolean isAntiCounterfeited, boolean isTextMarked) {
        MarkBottomSheetDialog bottomSheetDialog = new MarkBottomSheetDialog(context);
        bottomSheetDialog.mIsAntiCounterfeited = isAntiCounterfeited;
        bottomSheetDialog.mIsTextMarked = isTextMarked;
        return bottomSheetDialog;
    }

    private MarkBottomSheetDialog(Context context) {
        super(context);
    }

    private MarkBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_mark_bottom_sheet;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Makes the window fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mAntiCounterfeitOptionView = findViewById(R.id.watermark_bottom_sheet_anti_counterfeit_option);
        mWatermarkOptionView = findViewById(R.id.watermark_bottom_sheet_watermark_option);
        mCancelOptionView = findViewById(R.id.watermark_bottom_sheet_cancel_option);
        requestUI();
    }
    /**
     * Each option is labeled independently: with only a text watermark present, it reads add
     * anti-counterfeit and delete watermark.
     */
    private void requestUI() {
        if (mIsAntiCounterfeited) {
            mAntiCounterfeitOptionView.setText(R.string.mark_bottom_sheet_delete_anti_counterfeit);
        } else {
            mAntiCounterfeitOptionView.setText(R.string.mark_bottom_sheet_add_anti_counterfeit);
        }
        if (mIsTextMarked) {
            mWatermarkOptionView.setText(R.string.mark_bottom_sheet_delete_watermark);
        } else {
            mWatermarkOptionView.setText(R.string.mark_bottom_sheet_add_watermark);
        }
    }

    @Override
    public void bindEvents() {
        // The views come from initViews, so this must run after it.
        mAntiCounterfeitOptionView.setOnClickListener(this);
        mWatermarkOptionView.setOnClickListener(this);
        mCancelOptionView.setOnClickListener(this);
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }
    @Override
    public void onClick(View v) {
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.watermark_bottom_sheet_anti_counterfeit_option:
                    // Chooses delete when a mark exists and add otherwise, the same rule requestUI
                    // used for the label.
                    if (mIsAntiCounterfeited) {
                        mActionListener.onDeleteAntiCounterfeit();
                    } else {
                        mActionListener.onAddAntiCounterfeit();
                    }
                    break;
                case R.id.watermark_bottom_sheet_watermark_option:
                    // Uses mIsTextMarked the same way for the watermark option.
                    if (mIsTextMarked) {
                        mActionListener.onDeleteTextMark();
                    } else {
                        mActionListener.onAddTextMark();
                    }
                    break;
                // The cancel id has no case and calls nothing.
                default:
                    break;
            }
        }
        // Runs after every click, with or without a listener.
        this.dismiss();
    }
}
