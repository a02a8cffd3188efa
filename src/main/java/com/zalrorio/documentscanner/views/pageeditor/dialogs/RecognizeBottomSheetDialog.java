/*
 * Shows a full-screen bottom sheet of text-recognition choices: view an existing result, fast
 * local recognition, or the cloud option. While building its views it reads the remaining OCR
 * credit count from the Authentication singleton and shows either that count or a VIP mark in the
 * same place. The hasResult flag decides whether the view-result option is shown, and it may be
 * set before or after initViews. Any tap, including Cancel, closes the sheet after the matching
 * listener call.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class RecognizeBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    public interface ActionListener {
        void onViewRecognizeResult();

        void onLocalFastRecognition();

        void onCloudORC();
    }

    private TextView mViewRecognizeResult;

    private TextView mLocalFastRecognition;

    private TextView mCloudORC;

    private TextView mCancel;

    private TextView mTVRemainingUsingOCRTime;

    private ImageView mVipMark;

    private RelativeLayout mCloudORCItem;

    private String namePage = "";

    private ActionListener mActionListener;
    /**
     * Defaults to false, so the view-result option stays hidden unless setHasResult(true) is
     * called before initViews.
     */
    private boolean hasResult;

    /**
     * Builds the dialog and attaches the listener in one step.
     */
    public static RecognizeBottomSheetDialog newInstate(Context context, ActionListener actionListener) {
        RecognizeBottomSheetDialog dialog = new RecognizeBottomSheetDialog(context);
        dialog.setActionListener(actionListener);
        return dialog;
    }

    /**
     * Before initViews the view field is still null, so only the flag is stored and initViews
     * applies it later. Passing true never makes an already hidden option visible again.
     */
    public void setHasResult(boolean hasResult){
        this.hasResult = hasResult;
        if(!hasResult){
            if(mViewRecognizeResult!=null)
                mViewRecognizeResult.setVisibility(View.GONE);
        }
    }

    public RecognizeBottomSheetDialog(Context context) {
        super(context);
    }

    public RecognizeBottomSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Guards against a missing window before resizing it to full screen.
        if (getWindow()!=null)
            getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mTVRemainingUsingOCRTime = (TextView) findViewById(R.id.recognize_bottom_sheet_tv_remaining_using_ocr_time);
        mViewRecognizeResult = (TextView) findViewById(R.id.recognize_bottom_sheet_option_view);
        mLocalFastRecognition = (TextView) findViewById(R.id.recognize_bottom_sheet_option_local);
        mCloudORC = (TextView) findViewById(R.id.recognize_bottom_sheet_option_cloud);
        mCancel = (TextView) findViewById(R.id.recognize_bottom_sheet_option_cancel);
        mVipMark = findViewById(R.id.recognize_bottom_sheet_iv_vip_mark);
        mCloudORCItem = findViewById(R.id.recognize_bottom_sheet_option_cloud_item);
        if(!hasResult)
            mViewRecognizeResult.setVisibility(View.GONE);
        // With 3 credits left, the count text is shown with 3 formatted into the string resource
        // and the VIP mark is made INVISIBLE. With 0 the text is INVISIBLE and the mark is shown.
        // INVISIBLE keeps each view's space, so the row keeps its layout in both cases.
        if (Authentication.getInstance().getRemainingOCRUsingTime() > 0) {
            mTVRemainingUsingOCRTime.setVisibility(View.VISIBLE);
            mVipMark.setVisibility(View.INVISIBLE);
            mTVRemainingUsingOCRTime.setText(getContext().getResources().getString(R.string.recognize_bottom_sheet_1_free_credits, Authentication.getInstance().getRemainingOCRUsingTime()));
        } else {
            mTVRemainingUsingOCRTime.setVisibility(View.INVISIBLE);
            mVipMark.setVisibility(View.VISIBLE);
        }
    }

    public void bindEvents() {
        mViewRecognizeResult.setOnClickListener(this);
        mLocalFastRecognition.setOnClickListener(this);
        mCloudORC.setOnClickListener(this);
        // The whole cloud row is clickable as well as its label, and both lead to the same action.
        mCloudORCItem.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.recognize_bottom_sheet_option_view:
                    mActionListener.onViewRecognizeResult();
                    break;

                case R.id.recognize_bottom_sheet_option_local:
                    mActionListener.onLocalFastRecognition();
                    break;

                case R.id.recognize_bottom_sheet_option_cloud:
                // Both ids fall through to the same cloud call.
                case R.id.recognize_bottom_sheet_option_cloud_item:
                    mActionListener.onCloudORC();
                    break;
            }
        }
        // Cancel has no case above, so it reaches only this dismiss.
        dismiss();
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_recignize_bottom_sheet;
    }
}
