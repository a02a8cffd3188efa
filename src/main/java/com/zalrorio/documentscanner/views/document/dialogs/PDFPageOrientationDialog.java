/*
 * Lets the user pick a PDF page orientation from auto, portrait and landscape, and reports a
 * changed choice. newInstance stores the current orientation's enum name in the arguments, and
 * initData reads it back, falling back to AUTO, then checks the matching checkbox. Taps on an
 * option row reach onClick, and checkbox changes are routed there too by clicking the row. onClick
 * calls onSelected only when the option differs from the initial one and then dismisses. Picking
 * the initial option returns early and leaves the dialog open, while taps on the screen view
 * dismiss without a selection.
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class PDFPageOrientationDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String PAGE_ORIENTATION_KEY = "PAGE_ORIENTATION_KEY";
    /**
     * Set once in initData and only compared in onClick; it is not updated when a new option is
     * chosen.
     */
    private PDFSettings.PageOrientation mInitialPDFPageOrientation;
    private RelativeLayout mOptionAutoGroupView;
    private RelativeLayout mOptionPortraitGroupView;
    private RelativeLayout mOptionLandscapeGroupView;
    private AppCompatCheckBox mCBAuto;
    private AppCompatCheckBox mCBPortrait;
    private AppCompatCheckBox mCBLandscape;
    private ConstraintLayout mScreenView;
    private ActionListener mActionListener;

    /**
     * pageOrientation must not be null, since name() is called on it.
     */
    public static PDFPageOrientationDialog newInstance(PDFSettings.PageOrientation pageOrientation) {
        PDFPageOrientationDialog pdfPageOrientationDialog = new PDFPageOrientationDialog();
        Bundle bundle = new Bundle();
        bundle.putString(PAGE_ORIENTATION_KEY, pageOrientation.name());
        pdfPageOrientationDialog.setArguments(bundle);
        return pdfPageOrientationDialog;
    }

    public PDFPageOrientationDialog() {
    }

    public void setActionListener(ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    @Override
    public void initViews(View mContentView, Bundle savedInstanceState) {
        super.initViews(mContentView, savedInstanceState);
        mOptionAutoGroupView = (RelativeLayout) mContentView.findViewById(R.id.pdf_page_orientation_dialog_option_auto_group_view);
        mOptionPortraitGroupView = (RelativeLayout) mContentView.findViewById(R.id.pdf_page_orientation_dialog_option_portrait_group_view);
        mOptionLandscapeGroupView = (RelativeLayout) mContentView.findViewById(R.id.pdf_page_orientation_dialog_option_landscape_group_view);
        mCBAuto = (AppCompatCheckBox) mContentView.findViewById(R.id.pdf_page_orientation_dialog_cb_option_auto);
        mCBPortrait = (AppCompatCheckBox) mContentView.findViewById(R.id.pdf_page_orientation_dialog_cb_option_portrait);
        mCBLandscape = (AppCompatCheckBox) mContentView.findViewById(R.id.pdf_page_orientation_dialog_cb_option_landscape);
        mScreenView = (ConstraintLayout) mContentView.findViewById(R.id.pdf_page_orientation_dialog_screen);
        View view = mContentView.findViewById(R.id.pdf_page_orientation_dialog_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consumes taps on the dialog body so they don't reach the dismissing screen view
            }
        });
        initData();
    }

    private void initData() {

        try {
            // A null arguments Bundle, a missing key or an unknown name all throw here; the catch
            // turns each case into AUTO.
            mInitialPDFPageOrientation = PDFSettings.PageOrientation.valueOf(getArguments().getString(PAGE_ORIENTATION_KEY));

        } catch (Exception e) {
            mInitialPDFPageOrientation = PDFSettings.PageOrientation.AUTO;
        }
        // Only the matching box is checked; the other two are left as they are.
        switch (mInitialPDFPageOrientation) {
            case LANDSCAPE:
                mCBLandscape.setChecked(true);
                break;
            case PORTRAIT:
                mCBPortrait.setChecked(true);
                break;
            case AUTO:
                mCBAuto.setChecked(true);
                break;

        }
    }

    /**
     * Keeps a box from being unchecked by a tap by checking it again. In every case the matching
     * row is then clicked, so the selection logic in onClick decides what happens.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            // CompoundButton does not re-notify listeners when setChecked is called from inside
            // its own listener, so this does not loop.
            buttonView.setChecked(true);
        }
        // Example: opened with PORTRAIT and the landscape box is tapped, so the landscape row is
        // clicked and onClick reports LANDSCAPE, then dismisses.
        switch (buttonView.getId()) {
            case R.id.pdf_page_orientation_dialog_cb_option_auto:
                mOptionAutoGroupView.performClick();
                break;
            case R.id.pdf_page_orientation_dialog_cb_option_landscape:
                mOptionLandscapeGroupView.performClick();
                break;
            case R.id.pdf_page_orientation_dialog_cb_option_portrait:
                mOptionPortraitGroupView.performClick();
                break;
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mOptionAutoGroupView.setOnClickListener(this);
        mOptionPortraitGroupView.setOnClickListener(this);
        mOptionLandscapeGroupView.setOnClickListener(this);
        // The screen view matches no case in onClick, so tapping it only dismisses.
        mScreenView.setOnClickListener(this);
        mCBAuto.setOnCheckedChangeListener(this);
        mCBPortrait.setOnCheckedChangeListener(this);
        mCBLandscape.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every click skips the switch and dismisses without reporting.
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.pdf_page_orientation_dialog_cb_option_auto:
                case R.id.pdf_page_orientation_dialog_option_auto_group_view:
                    // Example: opened with AUTO, tapping the auto row returns here and the dialog
                    // stays open, while tapping the portrait row reports PORTRAIT and dismisses.
                    if (mInitialPDFPageOrientation != PDFSettings.PageOrientation.AUTO) {
                        mActionListener.onSelected(PDFSettings.PageOrientation.AUTO);
                    } else {
                        return;
                    }
                    break;
                case R.id.pdf_page_orientation_dialog_cb_option_portrait:
                case R.id.pdf_page_orientation_dialog_option_portrait_group_view:
                    if (mInitialPDFPageOrientation != PDFSettings.PageOrientation.PORTRAIT) {
                        mActionListener.onSelected(PDFSettings.PageOrientation.PORTRAIT);
                    } else {
                        return;
                    }
                    break;
                case R.id.pdf_page_orientation_dialog_cb_option_landscape:
                case R.id.pdf_page_orientation_dialog_option_landscape_group_view:
                    if (mInitialPDFPageOrientation != PDFSettings.PageOrientation.LANDSCAPE) {
                        mActionListener.onSelected(PDFSettings.PageOrientation.LANDSCAPE);
                    } else {
                        return;
                    }
                    break;

            }
        }
        // Reached after a changed selection, for the screen view, or whenever no listener is set.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pdf_page_orientation;
    }

    public interface ActionListener {
        void onSelected(PDFSettings.PageOrientation pageOrientation);
    }
}
