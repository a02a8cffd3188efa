/*
 * Builds a dialog that collects a name, a width and a height for a custom PDF page size in one of
 * three units: points, inches or millimetres. The range hints follow whichever unit is checked:
 * initViews sets them once after checking points, and bindEvents makes every unit change redo them
 * through initData. OK runs validateData first, and only if it passes is the dialog dismissed and
 * the listener, when set, given the trimmed name and the two sizes. Inch and millimetre sizes
 * first go through Utils.inchToPoints or Utils.mmToPoints. Cancel only dismisses.
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class AddNewPdfPageSizeDialog extends BaseDialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private EditText mETName;
    private EditText mETWidth;
    private EditText mETHeight;
    private RadioButton mRBPoints;
    private RadioButton mRBInch;
    private RadioButton mRBmm;
    private RadioGroup mRGPdfSizeFormat;
    private TextView mCancelView;
    private TextView mOkView;
    /**
     * May stay null; OK then still validates and dismisses but reports nothing.
     */
    private ActionListener mActionListener;

    public static AddNewPdfPageSizeDialog newInstance() {
        return new AddNewPdfPageSizeDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_add_new_pdf_page_size;
    }

    public AddNewPdfPageSizeDialog() {
    }

    @Override
    public void initViews(View mContentView, Bundle savedInstanceState) {
        super.initViews(mContentView, savedInstanceState);
        mETName = (EditText) mContentView.findViewById(R.id.dialog_add_pdf_page_size_et_name);
        mETWidth = (EditText) mContentView.findViewById(R.id.dialog_add_pdf_page_size_et_width);
        mETHeight = (EditText) mContentView.findViewById(R.id.dialog_add_pdf_page_size_et_height);
        mRBPoints = (RadioButton) mContentView.findViewById(R.id.dialog_add_pdf_page_size_rb_points_option);
        mRBInch = (RadioButton) mContentView.findViewById(R.id.dialog_add_pdf_page_size_rb_inch_option);
        mRBmm = (RadioButton) mContentView.findViewById(R.id.dialog_add_pdf_page_size_rb_mm_option);
        mRGPdfSizeFormat = (RadioGroup) mContentView.findViewById(R.id.dialog_add_pdf_page_size_rg_pdf_size_format);
        mCancelView = (TextView) mContentView.findViewById(R.id.add_new_pdf_page_size_cancel_btn);
        mOkView = (TextView) mContentView.findViewById(R.id.add_new_pdf_page_size_ok_btn);
        // Makes points the default unit, so initData shows the points hints and validateData
        // applies the points range unless the user picks another unit.
        mRBPoints.setChecked(true);
        initData();
    }

    public void setActionListener(ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    /**
     * Puts the accepted range for the checked unit into both hints; the text mirrors the bounds in
     * validateData (for example "3.00 ~ 2048.00" against 3 and 2048), so change the two together.
     */
    private void initData() {
        if (mRBPoints.isChecked()) {
            mETWidth.setHint("3.00 ~ 2048.00");
            mETHeight.setHint("3.00 ~ 2048.00");
        }
        if (mRBInch.isChecked()) {
            mETWidth.setHint("0.04 ~ 28.44");
            mETHeight.setHint("0.04 ~ 28.44");
        }

        if (mRBmm.isChecked()) {
            mETWidth.setHint("1.06 ~ 722.49");
            mETHeight.setHint("1.06 ~ 722.49");
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mCancelView.setOnClickListener(this);
        mOkView.setOnClickListener(this);
        mRGPdfSizeFormat.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // All three unit ids just refresh the hints; any other id is ignored.
        switch (checkedId) {
            case R.id.dialog_add_pdf_page_size_rb_inch_option:
                initData();
                break;
            case R.id.dialog_add_pdf_page_size_rb_mm_option:
                initData();
                break;
            case R.id.dialog_add_pdf_page_size_rb_points_option:
                initData();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_new_pdf_page_size_cancel_btn:
                dismiss();
                break;
            case R.id.add_new_pdf_page_size_ok_btn:
                // On bad input validateData shows a toast and returns false, so the dialog stays
                // open for the user to correct the fields.
                if (validateData()) {
                    dismiss();
                    if (this.mActionListener != null) {
                        // The fields are parsed a second time here; validateData has just shown
                        // they parse, so no NumberFormatException can reach this point.
                        String pageSizeName = this.mETName.getText().toString().trim();
                        float width = Float.parseFloat(this.mETWidth.getText().toString());
                        float height = Float.parseFloat(this.mETHeight.getText().toString());
                        // Points values pass through unchanged; the radio group lets only one unit
                        // be checked, so at most one conversion branch runs.
                        if (this.mRBInch.isChecked()) {
                            width = Utils.inchToPoints(width);
                            height = Utils.inchToPoints(height);
                        }
                        if (this.mRBmm.isChecked()) {
                            width = Utils.mmToPoints(width);
                            height = Utils.mmToPoints(height);
                        }

                        this.mActionListener.onCreateNewPdfPageSize(pageSizeName, width, height);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }

    /**
     * Checks run in a fixed order: both numbers must parse, then the name must be non-empty after
     * trimming, then both sizes must sit inside the inclusive range for the checked unit. Because
     * parsing comes first, an empty name with a bad number shows the size toast. Example:
     * millimetres with width 500 and height 800 gives a width inside 1.06..722.49 but a height
     * above it, so a toast shows and false is returned.
     */
    public boolean validateData() {
        String pageSizeName = this.mETName.getText().toString().trim();
        float width;
        float height;
        try {
            width = Float.parseFloat(this.mETWidth.getText().toString());
            height = Float.parseFloat(this.mETHeight.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (pageSizeName.isEmpty()) {
            Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_page_size_name_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Bounds are inclusive: 3 and 2048 are accepted, while 2.99 is rejected.
        if (this.mRBPoints.isChecked()) {
            if (width < 3 || width > 2048) {
                Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (height < 3 || height > 2048) {
                Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (this.mRBInch.isChecked()) {
            if (width < .04f || width > 28.44f) {
                Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (height < .04f || height > 28.44f) {
                Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (this.mRBmm.isChecked()) {
            if (width < 1.06f || width > 722.49f) {
                Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (height < 1.06f || height > 722.49f) {
                Toast.makeText(getContext(), R.string.dialog_add_new_pdf_page_size_invalid_height_or_width, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Receives the trimmed name and the two sizes; inch and millimetre input arrives already
     * passed through the Utils conversion.
     */
    public interface ActionListener {
        void onCreateNewPdfPageSize(String pageSizeName, float width, float height);
    }
}
