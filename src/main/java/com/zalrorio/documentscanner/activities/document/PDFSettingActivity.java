/*
 * Shows and edits one document's PDF export settings: password, page margin, page orientation and
 * page size, all held by PdfSettingPresenter. initViews loads the presenter from the document id
 * in the intent, and closes the screen with a toast if that load fails. bindEvents wires the
 * controls and then calls initData, which redraws every label from the presenter. Each later
 * change is written to the presenter first and then initData runs again, so the screen always
 * reflects the presenter's state. Page sizes are edited in PDFSizeActivity, started for a result,
 * and the presenter reloads when it returns RESULT_OK.
 */
package com.zalrorio.documentscanner.activities.document;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.PDFSettings;
import com.zalrorio.documentscanner.presenters.document.PdfSettingPresenter;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.document.dialogs.PDFPageOrientationDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.PdfPasswordCreateDialog;
import com.zalrorio.documentscanner.views.security.dialogs.PasswordCreateDialog;

public class PDFSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the document id; PDFSizeActivity declares its own constant with the
     * same string, so the id can be forwarded unchanged.
     */
    private static final String DOC_ID_KEY = "DOC_ID_KEY";
    /**
     * Matched in onActivityResult to recognise the return from PDFSizeActivity.
     */
    private final int REQUEST_CODE_FOR_STARTING_PAGE_SIZE_ACTIVITY = 1;
    public PdfSettingPresenter mPdfSettingPresenter;
    private TextView mTVPageSizeSelected;
    private TextView mPdfPasswordTitle;
    private TextView mTVPageOrientationSelected;
    private SwitchCompat mPdfMarginPageSwitchView;
    private LinearLayout mBtnPdfPageMargin;
    private LinearLayout mBtnPdfPassword;
    private LinearLayout mBtnPdfPageOrientation;
    private LinearLayout mBtnPdfPageSize;
    private ImageView mBackView;

    /**
     * Callers pass the id of the document whose PDF settings are edited; it is read back in
     * initViews and onActivityResult.
     */
    public static void start(Context context, long docId) {
        Intent intent = new Intent(context, PDFSettingActivity.class);
        intent.putExtra(DOC_ID_KEY, docId);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdf_setting;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mBtnPdfPassword = findViewById(R.id.pdf_setting_btn_pdf_password);
        mBtnPdfPageMargin = findViewById(R.id.pdf_setting_btn_pdf_page_margin);
        mPdfPasswordTitle = findViewById(R.id.pdf_setting_pdf_password_title);
        mBtnPdfPageOrientation = findViewById(R.id.pdf_setting_btn_pdf_page_orientation);
        mPdfMarginPageSwitchView = findViewById(R.id.pdf_setting_pdf_margin_page_switch_view);
        mTVPageOrientationSelected = findViewById(R.id.pdf_setting_pdf_txt_page_orientation_selected);
        mBtnPdfPageSize = findViewById(R.id.pdf_setting_btn_pdf_page_size);
        mTVPageSizeSelected = findViewById(R.id.pdf_setting_tv_page_size_selected);
        mBackView = findViewById(R.id.pdf_setting_back_view);
        mPdfSettingPresenter = new PdfSettingPresenter(this);
        // A missing extra yields -1, which is passed to load like any other id; a false result
        // means the document cannot be used here.
        boolean isIntentDataLegal = mPdfSettingPresenter.load(getIntent().getLongExtra(DOC_ID_KEY, -1));
        if (!isIntentDataLegal) {
            Toast.makeText(this, R.string.pdf_setting_this_document_is_not_existed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mBtnPdfPassword.setOnClickListener(PDFSettingActivity.this);
        mBtnPdfPageMargin.setOnClickListener(PDFSettingActivity.this);
        mBtnPdfPageOrientation.setOnClickListener(PDFSettingActivity.this);
        mBtnPdfPageSize.setOnClickListener(PDFSettingActivity.this);
        mBackView.setOnClickListener(PDFSettingActivity.this);
        // The switch writes straight to the presenter. Because initData calls setChecked, this
        // listener also fires whenever a redraw changes the switch state, and then writes back the
        // value just read.
        mPdfMarginPageSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPdfSettingPresenter.enablePdfPageMargin(isChecked);
            }
        });

        // Runs after every listener is attached, so the first redraw already uses the loaded
        // presenter state.
        initData();
    }

    /**
     * Rereads the password, margin, orientation and size from the presenter and updates the
     * labels; called after every change so the screen never shows stale values.
     */
    public void initData() {


        // The title names the action the password row will take on the next tap, matching the two
        // branches in onClick.
        if (mPdfSettingPresenter.isPdfPasswordNotSet()) {
            mPdfPasswordTitle.setText(R.string.pdf_setting_set_pdf_password);
        } else {
            mPdfPasswordTitle.setText(R.string.pdf_setting_clear_pdf_password);
        }
        mPdfMarginPageSwitchView.setChecked(mPdfSettingPresenter.isEnablePdfPageMargin());

        // Every branch sets the size label; only the three named orientations also set the
        // orientation label, and any other value leaves it unchanged.
        switch (mPdfSettingPresenter.getPdfPageOrientation()) {
            default:
                mTVPageSizeSelected.setText(pageSizeFormat(mPdfSettingPresenter.getPdfSizeSelected()));
                break;
            case AUTO:
                mTVPageOrientationSelected.setText(R.string.pdf_setting_page_orientation_auto);
                mTVPageSizeSelected.setText(pageSizeFormat(mPdfSettingPresenter.getPdfSizeSelected()));
                break;
            case LANDSCAPE:
                mTVPageOrientationSelected.setText(R.string.pdf_setting_page_orientation_landscape);
                mTVPageSizeSelected.setText(pageSizeFormat(mPdfSettingPresenter.getPdfSizeSelected()));
                break;
            case PORTRAIT:
                mTVPageOrientationSelected.setText(R.string.pdf_setting_page_orientation_portrait);
                mTVPageSizeSelected.setText(pageSizeFormat(mPdfSettingPresenter.getPdfSizeSelected()));
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // While a dialog or screen opened from here is marked as pending, every tap is ignored, so
        // two taps cannot open it twice.
        if (isWaitingForShowingWindow()) {
            return;
        }
        switch (v.getId()) {
            case R.id.pdf_setting_btn_pdf_password:
                // With no password set, a dialog asks for a new one. With a password set, the tap
                // clears it at once, without a dialog.
                if (mPdfSettingPresenter.isPdfPasswordNotSet()) {
                    setWaitingForShowingWindow(true);
                    PdfPasswordCreateDialog dialog = PdfPasswordCreateDialog.newInstance();
                    dialog.setDialogStateListener(this);
                    // Back or an outside tap cannot close it, so it closes only through its own
                    // controls.
                    dialog.setCancelable(false);

                    dialog.setOnDialogCreatePasswordLister(new PasswordCreateDialog.OnDialogCreatePasswordLister() {
                        @Override
                        public void onSavePasswordComplete(String password) {
                            // Saved before initData, so the title switches to the clear action
                            // right away.
                            mPdfSettingPresenter.savePdfPassword(password);
                            initData();
                            Toast.makeText(getApplicationContext(), R.string.message_save_password_completed, Toast.LENGTH_SHORT).show();
                        }
                    });

                    dialog.show(getSupportFragmentManager(), PdfPasswordCreateDialog.class.getSimpleName());

                } else {
                    mPdfSettingPresenter.clearPdfPassword();
                    initData();
                    Toast.makeText(getApplicationContext(), R.string.pdf_setting_you_have_removed_pdf_password, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.pdf_setting_btn_pdf_page_margin:
                // Tapping the row flips the stored value. initData then calls setChecked, which
                // fires the switch listener with that same value.
                PDFSettingActivity.this.mPdfSettingPresenter.enablePdfPageMargin(!mPdfSettingPresenter.isEnablePdfPageMargin());
                initData();
                break;

            case R.id.pdf_setting_btn_pdf_page_size:
                setWaitingForShowingWindow(true);
                // The same document id goes to the size screen; its result arrives in
                // onActivityResult under this request code.
                PDFSizeActivity.startActivityForResult(PDFSettingActivity.this, getIntent().getLongExtra(DOC_ID_KEY, -1), REQUEST_CODE_FOR_STARTING_PAGE_SIZE_ACTIVITY);
                break;
            case R.id.pdf_setting_btn_pdf_page_orientation:
                setWaitingForShowingWindow(true);
                // The dialog opens with the current orientation, so it can show it as selected.
                PDFPageOrientationDialog pdfPageOrientationDialog = PDFPageOrientationDialog.newInstance(mPdfSettingPresenter.getPdfPageOrientation());
                pdfPageOrientationDialog.setDialogStateListener(this);
                pdfPageOrientationDialog.setCancelable(true);
                pdfPageOrientationDialog.setActionListener(new PDFPageOrientationDialog.ActionListener() {
                    @Override
                    public void onSelected(PDFSettings.PageOrientation pageOrientation) {
                        // Stored first, then redrawn, so the orientation label shows the choice at
                        // once.
                        mPdfSettingPresenter.savePdfPageOrientation(pageOrientation);
                        initData();
                    }
                });

                pdfPageOrientationDialog.show(getSupportFragmentManager(), PDFPageOrientationDialog.class.getSimpleName());
                break;

            case R.id.pdf_setting_back_view:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK means PDFSizeActivity saved its sizes, so the presenter reloads the document
        // before the redraw. The return value of load is not checked here.
        if (requestCode == REQUEST_CODE_FOR_STARTING_PAGE_SIZE_ACTIVITY
                && resultCode == RESULT_OK) {
            mPdfSettingPresenter.load(getIntent().getLongExtra(DOC_ID_KEY, -1));
            initData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the page size label. Null gives an empty string, and a width or height of zero or
     * less shows the name alone. Otherwise both sides are Utils.pointsToMM divided by 10 (cm), shown
     * to two decimals. For example, a pointsToMM result of 210 is printed as 21.00.
     */
    private static String pageSizeFormat(PDFSettings.PageSize pageSize) {
        if (pageSize == null) {
            return "";
        }
        if (pageSize.getWidth() <= 0 || pageSize.getHeight() <= 0) {
            return pageSize.getName();
        } else {
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            return String.format("%s %.2fcm x %.2fcm",
                    pageSize.getName(),
                    Utils.pointsToMM(pageSize.getWidth()) / 10,
                    Utils.pointsToMM(pageSize.getHeight()) / 10);
        }
    }
}
