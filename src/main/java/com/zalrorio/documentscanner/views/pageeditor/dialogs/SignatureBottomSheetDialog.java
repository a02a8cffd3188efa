/*
 * Shows a full-screen bottom sheet whose first option either adds or deletes a signature,
 * depending on mType. requestUI sets that option's label only once, from initViews, so setType
 * must come before initViews for the label to match. onClick reads mType again at tap time, so a
 * later setType changes the action but not the label. Every tap closes the sheet.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class SignatureBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    public interface ActionListener {
        void onAddSignature();

        void onDeleteSignature();
    }

    public enum Type {
        NEW,
        DELETE
    }

    private TextView mOption1View;

    private TextView mOption2View;

    /**
     * Defaults to NEW, so without a setType call the first option adds a signature.
     */
    private Type mType = Type.NEW;

    private ActionListener mActionListener;

    public SignatureBottomSheetDialog(Context context) {
        super(context);
    }

    public SignatureBottomSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mOption1View = (TextView) findViewById(R.id.signature_bottom_sheet_option1);
        mOption2View = (TextView) findViewById(R.id.signature_bottom_sheet_option2);
        requestUI();
    }

    /**
     * Picks the first option's label from mType. The second option's text is left as the layout
     * defines it.
     */
    private void requestUI() {
        switch (mType) {
            case NEW:
                mOption1View.setText(R.string.signature_bottom_sheet_add_signature);
                break;

            case DELETE:
                mOption1View.setText(R.string.signature_bottom_sheet_delete_signature);
                break;
        }
    }

    public void bindEvents() {
        mOption1View.setOnClickListener(this);
        // The second option has no case in onClick, so tapping it only closes the sheet.
        mOption2View.setOnClickListener(this);
    }

    public void setType(Type type) {
        mType = type;
    }

    public void onClick(View v) {
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.signature_bottom_sheet_option1:
                    // Type has only NEW and DELETE, so the else branch runs for DELETE.
                    if (mType == Type.NEW) {
                        mActionListener.onAddSignature();
                    } else {
                        mActionListener.onDeleteSignature();
                    }
                    break;
            }
        }
        dismiss();
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_signature_botoom_sheet;
    }
}
