/*
 * Shows a saved document's pages as a scrollable PDF preview and lets the user share, save,
 * watermark or password-protect the exported PDF. The document id arrives as an intent extra.
 * onPreCreate builds the presenter, and onPostCreate then runs initData, which loads the document
 * before viewDocument builds the page list from the presenter's page items. The watermark text
 * lives in the watermark field: it is pushed to the adapter for display and passed to the
 * presenter whenever sharing or saving. Share and save run their presenter calls on one lazily
 * started HandlerThread, and each export progress callback posts back to the main looper to drive
 * the processing dialog.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.PdfExporter;
import com.zalrorio.documentscanner.presenters.document.DocumentViewPresenter;
import com.zalrorio.documentscanner.ui.common.PdfPreview;
import com.zalrorio.documentscanner.viewcallbacks.IDocumentListViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.DocumentViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.ShareFileCallback;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.common.dialogs.RestrictedPermissionDialog;
import com.zalrorio.documentscanner.views.document.adapters.PdfPreviewAdapter;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.AntiCounterfeitBottomSheetDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeleteAntiCounterfeitDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeletePageSignedDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.EditAntiConterfeitDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.PdfPasswordBottomSheetDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.PdfPasswordCreateDialog;
import com.zalrorio.documentscanner.views.security.dialogs.PasswordCreateDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PdfPreviewActivity extends BaseActivity implements View.OnClickListener, DocumentViewCallback, IDocumentListViewCallback, DocumentCreatorProcessingDialog.DocumentProcessingDialogListener {
    /**
     * Intent extra key for the document id; start() writes it as a long and initData reads it with
     * -1 as the missing-value default.
     */
    public static final String EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID";
    private static final String TAG = "PdfPreviewActivity";
    /**
     * Current watermark text, passed as-is to shareAllPages and savePdfFile; null until one is
     * set, and "" after it is deleted.
     */
    public String watermark;
    /**
     * Tracks whether the page-number label was last asked to fade in, so the scroll listener
     * starts an animation only when the state actually changes rather than on every scroll event.
     */
    public boolean isShowingTextPageNumber = false;
    public ImageView mBackView;
    public DocumentViewPresenter presenter;
    public DocumentCreatorProcessingDialog processingDialog;
    public TextView textPageNumber;
    private RecyclerView recyclerView;
    private View buttonShare;
    private View buttonSave;
    private View buttonMark;
    private View buttonPdfPassword;
    private PdfPreviewAdapter adapter;
    private TextView mTitleView;
    public ImageView mLockMark;
    /**
     * Created on first use by getBackgroundHandler and quit in onDestroy; stays null if share and
     * save are never pressed.
     */
    private Handler mBackgroundHandler;
    /**
     * True only while watermark is non-null and non-empty; kept in step by setWatermark and handed
     * to the watermark bottom sheet.
     */
    private boolean isWatermarkAdded = false;

    /**
     * Launches the preview for one document id; any id of -1 or lower makes initData show an error
     * and finish.
     */
    public static void start(Activity context, long id) {
        Intent starter = new Intent(context, PdfPreviewActivity.class);
        starter.putExtra(EXTRA_DOCUMENT_ID, id);
        context.startActivity(starter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.acitivty_pdf_preview;
    }

    @Override
    public void onPreCreate() {
        super.onPreCreate();
        // Built before any view exists, because initData and onPostCreate call into it without a
        // null check.
        presenter = new DocumentViewPresenter(this, this);

        // A builder with no detections enabled replaces the VM policy, which removes the
        // platform's file-URI exposure check so the Uri.fromFile intents used by share and save
        // are not rejected.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.pdf_preview_rv_list_page);
        buttonShare = findViewById(R.id.pdf_preview_button_share);
        buttonMark = findViewById(R.id.pdf_preview_button_mark);
        buttonSave = findViewById(R.id.pdf_preview_save_btn);
        buttonPdfPassword = findViewById(R.id.pdf_preview_pdf_password);
        textPageNumber = findViewById(R.id.pdf_preview_text_page_no);
        mTitleView = findViewById(R.id.pdf_preview_title);
        mBackView = findViewById(R.id.pdf_preview_back_view);
        mLockMark = findViewById(R.id.pdf_preview_iv_lock_mark);

    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        buttonShare.setOnClickListener(this);
        buttonMark.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        buttonPdfPassword.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onValidateData() {

    }

    /**
     * initData runs first so the presenter has a current document before the title is read; the
     * null check skips the title when no document is current.
     */
    @Override
    public void onPostCreate() {
        initData();
        if (presenter.getCurrentDocument() != null) {
            mTitleView.setText(presenter.getCurrentDocument().getName());
        }
    }

    private void initData() {

        Intent intent = getIntent();
        if (intent != null) {
            // Only ids greater than -1 are loaded, so 0 is accepted; a missing extra yields -1 and
            // takes the error branch.
            long id = getIntent().getLongExtra(EXTRA_DOCUMENT_ID, -1);
            if (id > -1) {
                presenter.load(id);
                // The lock icon reflects the loaded document's password state. INVISIBLE rather
                // than GONE keeps its space in the layout, so toggling it later does not shift the
                // toolbar.
                if (presenter.isPdfPasswordSet()) {
                    mLockMark.setVisibility(View.VISIBLE);
                } else {
                    mLockMark.setVisibility(View.INVISIBLE);
                }
            } else {
                Toast.makeText(this, R.string.pdf_preview_error, Toast.LENGTH_SHORT).show();
                PdfPreviewActivity.this.finish();
                return;
            }
        } else {
            Toast.makeText(this, R.string.pdf_preview_error, Toast.LENGTH_SHORT).show();
            PdfPreviewActivity.this.finish();
            return;
        }
        // Reached only after a successful load, since both error branches return after finish().
        viewDocument();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(presenter.getCurrentDocument().getName());
        }
    }

    private void viewDocument() {
        // The adapter and the page-number label both read presenter.getListPageItems(), so the
        // "page x of N" total always matches the number of rows.
        adapter = new PdfPreviewAdapter(this, presenter.getListPageItems(), presenter.getCurrentDocument().getPDFSettings());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_pdf_page));
        recyclerView.addItemDecoration(divider);

        // Any non-idle state (dragging or settling) fades the page label in; returning to idle
        // fades it out after the delay set in hideTextPageNumber.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (isShowingTextPageNumber)
                            hideTextPageNumber();
                        break;
                    default:
                        if (!isShowingTextPageNumber)
                            showTextPageNumber();
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null) {
                    // Shows the first visible row as a 1-based page number; e.g. with 12 pages and
                    // row index 4 at the top, the format string receives 5 and 12.
                    textPageNumber.setText(String.format(getString(R.string.pdf_preview_page_number), ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() + 1, presenter.getListPageItems().size()));
                }

            }
        });
        // Seeds the label with page 1 before any scroll happens, so it is correct the first time
        // it fades in.
        textPageNumber.setText(String.format(getString(R.string.pdf_preview_page_number), 1, presenter.getListPageItems().size()));
        adapter.setAuthorMarkClickedListener(new PdfPreview.OnAuthorMarkClickedListener() {
            @Override
            public void onWatermarkClicked(PdfPreview.AuthorDisplay from) {
                // Only author-mark displays other than NONE and TEXT react to a tap. The waiting
                // flag drops repeated taps while a dialog is already on its way, and the dialog's
                // state listener is expected to clear it.
                if (from != PdfPreview.AuthorDisplay.NONE && from != PdfPreview.AuthorDisplay.TEXT) {
                    if (isWaitingForShowingWindow()) {
                        return;
                    }
                    setWaitingForShowingWindow(true);
                    ConfirmDialog restrictedAccessDialog = RestrictedPermissionDialog.newInstance();
                    restrictedAccessDialog.setDialogStateListener(PdfPreviewActivity.this);
                    restrictedAccessDialog.show(getSupportFragmentManager(), RestrictedPermissionDialog.class.getSimpleName());
                }
            }
        });
        // Starts the label fading out right after setup, so the label appears only while the list
        // is scrolling.
        hideTextPageNumber();
    }

    /**
     * Fades the label to transparent over 300 ms after a 500 ms delay. The flag is set immediately
     * rather than when the fade ends, so a scroll that starts during the delay still triggers
     * showTextPageNumber.
     */
    public void hideTextPageNumber() {
        textPageNumber.clearAnimation();
        textPageNumber.animate().alpha(0).setDuration(300).setStartDelay(500).start();
        isShowingTextPageNumber = false;
    }

    /**
     * Fades the label fully in over 300 ms with no delay, so it appears as soon as scrolling
     * starts.
     */
    public void showTextPageNumber() {
        textPageNumber.clearAnimation();
        textPageNumber.animate().alpha(1).setDuration(300).setStartDelay(0).start();
        isShowingTextPageNumber = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pdf_preview_back_view: {
                onBackPressed();
                break;
            }
            case R.id.pdf_preview_button_mark: {
                // Marks a window as pending before the bottom sheet opens; the activity is its
                // state listener.
                setWaitingForShowingWindow(true);
                AntiCounterfeitBottomSheetDialog dialog = AntiCounterfeitBottomSheetDialog.newInstance(this, isWatermarkAdded);
                dialog.setDialogStateListener(this);
                dialog.setActionListener(new AntiCounterfeitBottomSheetDialog.ActionListener() {
                    @Override
                    public void onDeleteAntiCounterfeit() {
                        showDeleteWatermarkDialog();
                    }

                    @Override
                    public void onAddAntiCounterfeit() {
                        showEditWatermarkDialog();
                    }
                });
                dialog.show();
                break;
            }

            case R.id.pdf_preview_button_share: {
                // The export work is posted to the background thread so it does not block the UI;
                // progress reaches the screen through the onPdfExport* callbacks, which post back
                // to the main looper.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            presenter.shareAllPages(new ShareFileCallback() {
                                @Override
                                public void onSharingFile(List<File> files, Type type) {
                                    // Only the first returned file is shared, sent as
                                    // application/pdf through a file Uri inside a chooser.
                                    if (files.size() > 0) {
                                        File from = new File(files.get(0).getPath());
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        Uri u = Uri.fromFile(from);
                                        intent.setType("application/pdf");
                                        intent.putExtra(Intent.EXTRA_STREAM, u);
                                        startActivity(Intent.createChooser(intent, "Share File"));
                                    }
                                }
                            }, ShareFileCallback.Type.PDF, watermark);
                        } catch (IOException e) {
                        }
                    }
                });


                break;
            }
            case R.id.pdf_preview_pdf_password: {
                // Set before the permission check, so the restricted-permission dialog path also
                // counts as a pending window.
                setWaitingForShowingWindow(true);


                // Without PDF-password permission the restricted dialog is shown and the method
                // returns before any password dialog can appear.
                if (!Authentication.getInstance().isUsablePdfPassword()) {
                    ConfirmDialog restrictedAccessDialog = RestrictedPermissionDialog.newInstance();
                    restrictedAccessDialog.setDialogStateListener(this);
                    restrictedAccessDialog.show(getSupportFragmentManager(), RestrictedPermissionDialog.class.getSimpleName());
                    return;
                }
                // With a password already set, a bottom sheet offers reset or remove; otherwise
                // the create dialog opens directly.
                if (presenter.isPdfPasswordSet()) {
                    PdfPasswordBottomSheetDialog bottomSheetDialog = new PdfPasswordBottomSheetDialog(this);
                    bottomSheetDialog.setDialogStateListener(this);
                    bottomSheetDialog.setActionListener(new PdfPasswordBottomSheetDialog.ActionListener() {
                        @Override
                        public void onResetButtonClicked() {
                            PdfPasswordCreateDialog dialog = PdfPasswordCreateDialog.newInstance();
                            dialog.setDialogStateListener(PdfPreviewActivity.this);
                            // Non-cancelable, so the dialog closes only through its own buttons.
                            dialog.setCancelable(false);
                            dialog.setOnDialogCreatePasswordLister(new PasswordCreateDialog.OnDialogCreatePasswordLister() {
                                @Override
                                public void onSavePasswordComplete(String password) {

                                    // The lock icon and confirmation appear only when the
                                    // presenter reports that the save succeeded; on failure the
                                    // icon is left as it was.
                                    if (presenter.savePdfPassword(password)) {
                                        mLockMark.setVisibility(View.VISIBLE);
                                        Snackbar.make(mBackView, getString(R.string.pdf_preview_reset_pdf_passsword_completed), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            dialog.show(getSupportFragmentManager(), PdfPasswordCreateDialog.class.getSimpleName());
                        }

                        @Override
                        public void onRemoveButtonClicked() {
                            // The lock icon is hidden only if the presenter reports that the
                            // password was actually cleared.
                            if (presenter.clearPdfPassword()) {
                                mLockMark.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    bottomSheetDialog.show();
                } else {
                    PdfPasswordCreateDialog dialog = PdfPasswordCreateDialog.newInstance();
                    dialog.setDialogStateListener(this);
                    dialog.setCancelable(false);
                    dialog.setOnDialogCreatePasswordLister(new PasswordCreateDialog.OnDialogCreatePasswordLister() {
                        @Override
                        public void onSavePasswordComplete(String password) {

                            if (presenter.savePdfPassword(password)) {
                                mLockMark.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    dialog.show(getSupportFragmentManager(), PdfPasswordCreateDialog.class.getSimpleName());
                }
                break;
            }
            case R.id.pdf_preview_save_btn: {
                // Saving runs on the same background thread as sharing, so a save and a share that
                // are both queued run one after the other in tap order.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        presenter.savePdfFile(new ShareFileCallback() {
                            @Override
                            public void onSharingFile(List<File> files, Type type) {

                                // Shows the saved path, then offers an app to open the first file.
                                // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack.
                                Snackbar.make(mBackView, files.get(0).getAbsolutePath(), Snackbar.LENGTH_LONG).show();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(files.get(0)), "application/pdf");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                try {
                                    startActivity(Intent.createChooser(intent, "Open File"));
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        }, watermark);
                    }
                });


                break;
            }
        }
    }

    /**
     * Treats both null and "" as no watermark; the adapter gets the raw value so it can redraw or
     * clear the mark.
     */
    public void setWatermark(String watermark) {
        if (watermark != null && !watermark.isEmpty()) {
            isWatermarkAdded = true;
        } else {
            isWatermarkAdded = false;
        }
        adapter.setWatermark(watermark);
        this.watermark = watermark;
    }

    @Override
    public void onZipSelectedDocumentList(List<File> files) {

    }


    @Override
    public void onPdfExportStarted(final int progress) {
        // Export callbacks may arrive off the main thread, so each UI change is posted to the main
        // looper. The dialog's total is the page count, and it has no cancel button.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                processingDialog = new DocumentCreatorProcessingDialog.Builder(presenter.getListPageItems().size())
                        .setShowCancelButton(false)
                        .build();
                processingDialog.setListener(PdfPreviewActivity.this);
                processingDialog.show(getSupportFragmentManager(), "DocumentProcessingDialo");
            }
        });

    }

    @Override
    public void onPdfExportingUpdate(final int id) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Forwards the id from the export callback to the dialog as its done count; this
                // relies on onPdfExportStarted having created processingDialog first.
                processingDialog.setCountFileDone(id);
            }
        });

    }

    @Override
    public void onPdfExportSuccess(List<PdfExporter.PdfInfo> pdfFiles) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Success and failure both just close the progress dialog; neither shows a result
                // here.
                processingDialog.dismiss();
            }
        });

    }

    @Override
    public void onPdfExportFailed(String message) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                processingDialog.dismiss();
            }
        });

    }

    @Override
    public void onDocumentProcessingDialogCancelled() {

        // Posted to the main looper like the export callbacks, so dismissal happens on the UI
        // thread whichever thread calls in.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                processingDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Handles the toolbar's up arrow the same way as the custom back view.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public void showEditWatermarkDialog() {
        setWaitingForShowingWindow(true);
        // Opens the edit dialog pre-filled with the current watermark, which may be null; the name
        // it returns goes through setWatermark.
        EditAntiConterfeitDialog dialog = EditAntiConterfeitDialog.newInstance(watermark);
        dialog.setDialogStateListener(this);
        dialog.setActionListener(new EditAntiConterfeitDialog.ActionListener() {
            @Override
            public void onEditMarkName(String name) {
                setWatermark(name);
            }
        });
        dialog.show(getSupportFragmentManager(), "EditAntiConterfeitDialog");
    }

    public void showDeleteWatermarkDialog() {
        DeleteAntiCounterfeitDialog deleteFileConfirmDialog = DeleteAntiCounterfeitDialog.newInstance(this);
        deleteFileConfirmDialog.setDialogStateListener(this);
        deleteFileConfirmDialog.setActionListener(new DeleteAntiCounterfeitDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                // Deleting stores "", which setWatermark treats as no watermark and passes to the
                // adapter to clear the mark.
                setWatermark("");
            }
        });
        deleteFileConfirmDialog.show(this.getSupportFragmentManager(), DeletePageSignedDialog.class.getSimpleName());
    }

    /**
     * One HandlerThread serves every share and save task, so posted tasks run strictly in order,
     * one at a time.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("MainActivity background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        if (mBackgroundHandler != null) {
            // quitSafely lets messages that are already due finish, then stops the thread; nothing
            // happens if the handler was never created.
            mBackgroundHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

}
