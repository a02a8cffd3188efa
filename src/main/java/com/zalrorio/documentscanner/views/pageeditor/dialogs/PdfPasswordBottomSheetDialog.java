/*
 * Shows a full-screen bottom sheet of PDF password options and passes the tapped option to an
 * ActionListener before closing. initViews looks up the option views and bindEvents attaches this
 * class as their click handler, so initViews must run first or bindEvents hits null fields. The
 * listener may be set at any time before a tap.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseBottomSheetDialog;

public class PdfPasswordBottomSheetDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    public interface ActionListener {
        void onResetButtonClicked();

        void onRemoveButtonClicked();
    }

    private TextView mOption1View;

    private TextView mOption2View;

    private TextView mOption3View;

    private ActionListener mActionListener;

    public PdfPasswordBottomSheetDialog(Context context) {
        super(context);
    }

    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mOption1View = (TextView) findViewById(R.id.pdf_password_bottom_sheet_option1);
        mOption2View = (TextView) findViewById(R.id.pdf_password_bottom_sheet_option2);
        mOption3View = (TextView) findViewById(R.id.pdf_password_bottom_sheet_option3);
    }

    public void bindEvents() {
        mOption1View.setOnClickListener(this);
        mOption2View.setOnClickListener(this);
        // The third option is wired here but has no case in onClick, so tapping it only closes the
        // sheet.
        mOption3View.setOnClickListener(this);
    }

    /**
     * Maps the tapped view's id to a listener call; with no listener set, nothing is called but
     * the sheet still closes.
     */
    public void onClick(View v) {
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.pdf_password_bottom_sheet_option1:
                    mActionListener.onResetButtonClicked();
                    break;

                case R.id.pdf_password_bottom_sheet_option2:
                    mActionListener.onRemoveButtonClicked();
                    break;
            }
        }
        // Runs after every tap, whether or not an id matched or a listener is set.
        dismiss();
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pdf_password_botoom_sheet;
    }
}
