/*
 * Drives the book-capture tab of the document creator screen. It wires the preview, take-picture
 * and save views to click handling, and hands picture processing, editing and saving to
 * BookTabHandlerPresenter, which reports back through callbacks such as updateThumbnail,
 * onProcessingBook and onProcessBookDone. Captured bytes and the save action both run on the
 * activity's background handler, and the save listener drives a progress dialog. The
 * mWaitingForTakingPicture flag and the activity's waiting-for-window flag gate onClick, so taps
 * are ignored while a capture or a window launch is pending. Selecting the tab resets the
 * presenter and binds listeners, and unselecting hides the views and unbinds them.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchBooksPreviewerActivity;
import com.zalrorio.documentscanner.presenters.document.BookTabHandlerPresenter;
import com.zalrorio.documentscanner.ui.common.AnimationImageView;
import com.zalrorio.documentscanner.ui.common.AnimationTextView;
import com.zalrorio.documentscanner.viewcallbacks.document.BookTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.document.fragments.BookTabFragment;

/**
 * Serves as the presenter's view callback, as the click listener for its own action views, and as
 * the book fragment's callback for the introduction view. Fields such as mDocPreview, mSaveView
 * and mTakePictureView are inherited from TabHandler.
 */
class BookTabHandler extends TabHandler implements BookTabHandlerViewCallback, View.OnClickListener,
        BookTabFragment.Callback {
    /**
     * Set true when a capture starts. It is cleared by updateThumbnail, by onTakePictureFailed, by
     * a RuntimeException from takePicture, and after the background processing in onPictureTaken.
     * While it is true, onClick ignores every tap.
     */
    public boolean mWaitingForTakingPicture = false;
    /**
     * Null until the first save reaches onPrepare, and replaced on each later save. It is kept as
     * a field so that onUpdate, onProcessDone and onCancel can reach the dialog that is currently
     * shown.
     */
    public DocumentCreatorProcessingDialog documentProcessingDialog;
    /**
     * Built in a field initializer, so it is created after the TabHandler constructor call
     * returns. It receives this handler as its view callback.
     */
    public final BookTabHandlerPresenter mBookTabHandlerPresenter = new BookTabHandlerPresenter(mDocCreatorActivity,
            this);
    private BookTabFragment mBookTabFragment;
    private AnimationImageView mPagePreview;
    private AnimationTextView mPageCountView;

    /**
     * Visible while the presenter reports that it is processing a book. It is hidden when
     * processing ends or when the tab is unselected.
     */
    private View mLoadingBookView;

    public BookTabHandler(DocCreatorActivity docCreatorActivity) {
        super(docCreatorActivity, BookTabHandler.class.getSimpleName());
    }

    @Override
    public void initViews() {
        super.initViews();
        // Looks up the three views specific to this tab after the base views are initialised. Any
        // callback that touches these views before initViews runs would find them null.
        mPagePreview = (AnimationImageView) mDocCreatorActivity.findViewById(R.id.document_creator_iv_page_preview);
        mPageCountView = (AnimationTextView) mDocCreatorActivity.findViewById(R.id.document_creator_iv_page_count_view);
        mLoadingBookView = mDocCreatorActivity.findViewById(R.id.document_creator_doc_loading_book_view);
        mPagePreview.setType(AnimationImageView.Type.CENTER);
        mPageCountView.setType(AnimationTextView.Type.CENTER);
    }

    @Override
    public void updateThumbnail(Bitmap picture, int pageCount) {
        // Any thumbnail update ends a pending capture, so the take-picture button responds to taps
        // again.
        mWaitingForTakingPicture = false;
        // With at least one page, the preview, count and save views become visible and tab
        // switching is locked. At zero pages, the doc preview and save views are hidden and tabs
        // are unlocked, but the page preview and count views keep whatever visibility they had.
        if (pageCount > 0) {
            mDocPreview.setVisibility(View.VISIBLE);
            mPagePreview.setVisibility(View.VISIBLE);
            mPageCountView.setVisibility(View.VISIBLE);
            mSaveView.setVisibility(View.VISIBLE);
            mDocCreatorActivity.lockTab(); //Avoid user change tab.
        } else {
            mDocPreview.setVisibility(View.INVISIBLE);
            mSaveView.setVisibility(View.INVISIBLE);
            mDocCreatorActivity.unLockTab();
        }
        mDocCreatorActivity.hideLoadingDialog();
        mPagePreview.setImageBitmap(picture);
        mPageCountView.setText(String.valueOf(pageCount));
        mPagePreview.load();
        mPageCountView.load();
    }

    @Override
    public void onTakePictureFailed() {
        mWaitingForTakingPicture = false;
    }

    /**
     * Registers this handler on the three views that onClick switches on. Called from
     * onTabSelected.
     */
    public void bindEvents() {
        mDocPreview.setOnClickListener(this);
        mTakePictureView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
    }

    /**
     * Called from onTabUnselected. It detaches the listeners from the single and batch mode views
     * as well as from the three action views.
     */
    public void unbindEvents() {
        mSingleModeView.setOnClickListener(null);
        mBatchModeView.setOnClickListener(null);
        mDocPreview.setOnClickListener(null);
        mTakePictureView.setOnClickListener(null);
        mSaveView.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The base teardown runs first, then the presenter's onDestroy.
        mBookTabHandlerPresenter.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // A tap is dropped in three cases: a capture is pending, the activity is already opening a
        // window, or this tab is not the selected one.
        if (mWaitingForTakingPicture || mDocCreatorActivity.isWaitingForShowingWindow() || !isTabSelected()) {
            return;
        }
        switch (view.getId()) {
            case R.id.document_creator_doc_preview:
                // The previewer opens only when the presenter is not processing a book. The window
                // flag is set first, so further taps are ignored until the activity clears it.
                if (!mBookTabHandlerPresenter.isProcessingBook()) {
                    mDocCreatorActivity.setWaitingForShowingWindow(true);
                    Intent intent = new Intent(mDocCreatorActivity, BatchBooksPreviewerActivity.class);
                    intent.putParcelableArrayListExtra("DOC_PICTURE_LIST_KEY",
                            mBookTabHandlerPresenter.getPictureTakenList());
                    // The start position is half the picture count minus one, using integer
                    // division: with 6 pictures it is 2, and with 2 pictures it is 0.
                    intent.putExtra("CURRENT_POSITION_KEY",
                            mBookTabHandlerPresenter.getPictureTakenList().size() / 2 - 1);
                    intent.putExtra("DOC_NAME_KEY", mBookTabHandlerPresenter.getDocumentName());
                    // This request code is the one handled in onActivityResult.
                    mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER);
                }
                break;
            case R.id.document_creator_iv_take_picture_view:
                // The flag is set before takePicture, so that a thrown RuntimeException can reset
                // both it and the window flag.
                try {
                    mWaitingForTakingPicture = true;
                    mDocCreatorActivity.takePicture();
                } catch (RuntimeException e) {
                    mWaitingForTakingPicture = false;
                    mDocCreatorActivity.setWaitingForShowingWindow(false);
                }
                break;
            case R.id.document_creator_iv_save_view:
                // The window flag blocks other taps for the whole save. onSaveFailed clears it,
                // but onSaveActionDone does not.
                mDocCreatorActivity.setWaitingForShowingWindow(true);
                // The presenter's save is posted to the activity's background handler instead of
                // running directly inside the click handler.
                mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mBookTabHandlerPresenter.save(new BookTabHandlerPresenter.PendingSaveActionListener() {
                            @Override
                            public void onProcessDone() {
                                if (documentProcessingDialog != null) {
                                    documentProcessingDialog.dismiss();
                                }
                            }

                            @Override
                            public void onStartSaving() {
                                mDocCreatorActivity.showLoadingDialog();
                            }

                            @Override
                            public void onSaveDone(boolean isSaved) {
                                // The loading dialog shown by onStartSaving is hidden before the
                                // result is checked.
                                mDocCreatorActivity.hideLoadingDialog();
                                if (isSaved) {
                                    onSaveActionDone();
                                } else {
                                    onSaveFailed();
                                }
                            }

                            @Override
                            public void onPrepare(int max) {
                                // Any earlier progress dialog is dismissed before a new one sized
                                // to max is shown, so only one dialog is tracked at a time.
                                // Cancelling that dialog asks the presenter to cancel the save.
                                if (documentProcessingDialog != null) {
                                    documentProcessingDialog.dismiss();
                                }
                                documentProcessingDialog = DocumentCreatorProcessingDialog
                                        .newInstance(max);
                                documentProcessingDialog.setDialogStateListener(mDocCreatorActivity);
                                documentProcessingDialog
                                        .setListener(new DocumentCreatorProcessingDialog.DocumentProcessingDialogListener() {
                                            @Override
                                            public void onDocumentProcessingDialogCancelled() {
                                                mBookTabHandlerPresenter.cancelSaveAction();
                                            }
                                        });
                                documentProcessingDialog.show(
                                        mDocCreatorActivity.getSupportFragmentManager(),
                                        "DocumentProcessingDialo");
                            }

                            @Override
                            public void onUpdate(int countDone, int total) {
                                // Only countDone is forwarded, because the dialog was already
                                // created with the total as its max in onPrepare.
                                if (documentProcessingDialog != null) {
                                    documentProcessingDialog
                                            .setCountFileDone(countDone);
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (documentProcessingDialog != null) {
                                    documentProcessingDialog.dismiss();
                                }
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    public void onProcessingBook() {
        mLoadingBookView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProcessBookDone() {
        mLoadingBookView.setVisibility(View.INVISIBLE);
    }

    /**
     * After a new document is inserted, this returns to MainActivity. After new pages are
     * inserted, it reopens DocumentViewActivity for the stored document id. Both intents clear the
     * activities above the target, and for any other state type nothing is started.
     */
    public void onSaveActionDone() {
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            Intent intent = new Intent(mDocCreatorActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            mDocCreatorActivity.startActivity(intent);
        }
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            Intent intent = DocumentViewActivity
                    .buildIntentToStartActivity(mDocCreatorActivity, DocCreatorCurrentState.getDocId());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            mDocCreatorActivity.startActivity(intent);
        }
    }

    /**
     * Clears the window flag so that taps are accepted again, then shows a short toast saying the
     * save failed.
     */
    public void onSaveFailed() {
        mDocCreatorActivity.setWaitingForShowingWindow(false);
        Toast.makeText(mDocCreatorActivity, R.string.message_save_document_failed,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER: {
                // Only RESULT_CANCELED reaches editDoc; every other code is ignored.
                if (resultCode != Activity.RESULT_CANCELED) {
                    return;
                }
                // The picture list and name are read back under the same extra keys that onClick
                // put into the previewer intent. The presenter then edits the document using
                // whatever the previewer returned.
                mBookTabHandlerPresenter.editDoc(
                        data.getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY"),
                        data.getStringExtra("DOC_NAME_KEY"));
                break;
            }
            default: {
                // Other request codes are left to the base TabHandler.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onPictureTaken(final byte[] bytes) {
        // The base handling runs first. The loading dialog stays up until the presenter has
        // processed the bytes on the background handler, and after that the capture flag is
        // cleared and the dialog hidden.
        super.onPictureTaken(bytes);
        mDocCreatorActivity.showLoadingDialog();
        mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mBookTabHandlerPresenter.onPictureTaken(bytes);
                mWaitingForTakingPicture = false;
                mDocCreatorActivity.hideLoadingDialog();
            }
        });
    }

    @Override
    public void onIntroductionViewHidden() {
        // The take-picture button is hidden when the tab is selected and becomes visible here,
        // once the fragment's introduction view is hidden.
        mTakePictureView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabSelected(int position) {
        super.onTabSelected(position);
        // The book fragment is fetched from tab index 2 on every selection and given this handler
        // as its callback, so onIntroductionViewHidden reaches it. The presenter is reset before
        // the listeners are bound.
        mBookTabFragment = (BookTabFragment) mDocCreatorActivity.getTab(2);
        mTakePictureView.setVisibility(View.INVISIBLE);
        mDocPreview.setVisibility(View.INVISIBLE);
        mBookTabFragment.setCallback(this);
        mBookTabFragment.showIntroductionView();
        mBookTabHandlerPresenter.reset();
        bindEvents();
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        mTakePictureView.setVisibility(View.INVISIBLE);
        mDocPreview.setVisibility(View.INVISIBLE);
        // mBookTabFragment is assigned only in onTabSelected, so it is still null if the tab was
        // never selected.
        if (mBookTabFragment != null) {
            mBookTabFragment.setCallback(null);
        }
        mLoadingBookView.setVisibility(View.INVISIBLE);
        unbindEvents();
    }
}
