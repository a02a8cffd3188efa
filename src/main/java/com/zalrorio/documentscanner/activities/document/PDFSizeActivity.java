/*
 * Lists a document's PDF page sizes and lets the user add or delete sizes, working through
 * PdfSizePresenter. The presenter loads from the document id in the intent and calls back into
 * this screen through PdfSizeViewCallback: onPdfSizeListReady gets the list and onError gets error
 * codes. Adds and deletes go to the presenter first, and then the adapter is told to redraw.
 * Leaving by the save button or by back both save and return RESULT_OK, which makes
 * PDFSettingActivity reload its settings.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.document.PdfSizePresenter;
import com.zalrorio.documentscanner.viewcallbacks.document.PdfSizeViewCallback;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;
import com.zalrorio.documentscanner.views.document.adapters.PdfSizeListAdapter;
import com.zalrorio.documentscanner.views.document.dialogs.AddNewPdfPageSizeDialog;
import com.zalrorio.documentscanner.views.document.dialogs.DeletePageSizeDialog;

import java.util.List;

public class PDFSizeActivity extends BaseActivity implements View.OnClickListener, PdfSizeViewCallback {

    /**
     * Same string as PDFSettingActivity's key, so the id it forwards is found here.
     */
    private static final String DOC_ID_KEY = "DOC_ID_KEY";
    private ImageView mBackView;
    private ImageView mSaveView;
    private RecyclerView mPdfSizeListView;
    private TextView mBtnAddNewPdfPageSize;
    public PdfSizePresenter mPdfSizePresenter;
    public PdfSizeListAdapter mPdfSizeListAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdf_size;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mPdfSizeListView = findViewById(R.id.pdf_size_rv_pdf_size_list);
        mBackView = findViewById(R.id.pdf_size_back_view);
        mSaveView = findViewById(R.id.pdf_size_save_all_view);
        mBtnAddNewPdfPageSize = findViewById(R.id.pdf_page_size_btn_add_new_pdf_page_size);
        // The presenter gets this activity twice and reports back through the PdfSizeViewCallback
        // methods below.
        mPdfSizePresenter = new PdfSizePresenter(this, this);
        // As on the settings screen, a missing extra becomes -1, and a false load closes the
        // screen with a toast.
        boolean isIntentDataLegal = mPdfSizePresenter.load(getIntent().getLongExtra(DOC_ID_KEY, -1));
        if (!isIntentDataLegal) {
            Toast.makeText(this, R.string.pdf_setting_this_document_is_not_existed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mBackView.setOnClickListener(PDFSizeActivity.this);
        mSaveView.setOnClickListener(PDFSizeActivity.this);
        mBtnAddNewPdfPageSize.setOnClickListener(PDFSizeActivity.this);

    }

    /**
     * Starts this screen for a result, so the caller's onActivityResult receives the RESULT_OK set
     * when this screen closes.
     */
    public static void startActivityForResult(Activity activity, long docId, int requestCode) {
        Intent intent = new Intent(activity, PDFSizeActivity.class);
        intent.putExtra(DOC_ID_KEY, docId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPdfSizeListReady(List<PdfSizeViewCallback.Item> lst) {
        mPdfSizeListAdapter = new PdfSizeListAdapter(this, lst);
        mPdfSizeListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mPdfSizeListView.setAdapter(mPdfSizeListAdapter);
        mPdfSizeListAdapter.setOnItemDeletedListener(new PdfSizeListAdapter.OnItemDeletedListener() {
            @Override
            public void onItemSelected(final PdfSizeViewCallback.Item item, final List<PdfSizeViewCallback.Item> lst) {
                // A delete confirmation appears only when more than one size is listed; with
                // exactly one, the tap does nothing.
                if (lst.size() > 1) {
                    DeletePageSizeDialog mDeletePageSizeDialog = DeletePageSizeDialog.newInstance(PDFSizeActivity.this);
                    mDeletePageSizeDialog.setActionListener(new ConfirmDialog.ActionListener() {
                        @Override
                        public void onOkButtonClicked() {
                            // The presenter removes the item first, then the adapter redraws.
                            mPdfSizePresenter.delete(item);
                            mPdfSizeListAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelButtonClicked() {
                        }
                    });
                    mDeletePageSizeDialog.show(getSupportFragmentManager(), DeletePageSizeDialog.class.getSimpleName());
                }
            }
        });
        // Draws a divider between rows, using the app's own drawable.
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.divider_pdf_page_size));
        mPdfSizeListView.addItemDecoration(dividerItemDecoration);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pdf_size_back_view:
                onBackPressed();
                break;
            case R.id.pdf_size_save_all_view:
                // Saved before setResult so the caller reloads the stored sizes when it gets
                // RESULT_OK.
                mPdfSizePresenter.save();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.pdf_page_size_btn_add_new_pdf_page_size:
                // Marks a dialog as pending; the dialog reports its state back to this activity
                // through setDialogStateListener.
                setWaitingForShowingWindow(true);
                AddNewPdfPageSizeDialog addNewPdfPageSizeDialog = AddNewPdfPageSizeDialog.newInstance();
                addNewPdfPageSizeDialog.setDialogStateListener(this);
                addNewPdfPageSizeDialog.setActionListener(new AddNewPdfPageSizeDialog.ActionListener() {
                    @Override
                    public void onCreateNewPdfPageSize(String pageSizeName, float mPageWidth, float mPageHeight) {
                        // The list redraws only when addItem returns true.
                        if (mPdfSizePresenter.addItem(pageSizeName, mPageWidth, mPageHeight)) {
                            mPdfSizeListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                addNewPdfPageSizeDialog.show(getSupportFragmentManager(), AddNewPdfPageSizeDialog.class.getSimpleName());
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(PdfSizeViewCallback.ErrorCode errorCode) {
        switch (errorCode) {
            case ITEM_NAME_EXISTED:
                Toast.makeText(this, R.string.activity_pdf_size_item_name_existed, Toast.LENGTH_SHORT).show();
                break;
            case DELETE_FAILED_CAUSE_SIZE_OF_PAGE_LIST_MUST_MORE_THAN_ONE:
                Toast.makeText(this, R.string.activity_pdf_size_item_list_must_be_more_than_one_item, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        mPdfSizePresenter.save();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

}
