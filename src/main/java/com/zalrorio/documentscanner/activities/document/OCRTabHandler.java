/*
 * Drives the OCR tab of DocCreatorActivity and keeps a page thumbnail and counter in step with the
 * pages held by OCRTabHandlerPresenter. While the tab is selected, it shows the take-picture and
 * import-gallery controls and handles their taps. Camera shots and gallery imports both go to the
 * presenter on the activity's background handler, and the loading dialog stays up until the
 * presenter calls back. Gallery picks go out to ImageChooserActivity and return through
 * onActivityResult, and an import ends by opening BatchOCRListPreviewActivity with the page list
 * and document name. A cancelled preview hands its list and name back to the presenter through
 * editDoc. Click listeners are bound when the tab is selected and cleared when it is unselected.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.pageeditor.BatchOCRListPreviewActivity;
import com.zalrorio.documentscanner.presenters.document.DocsTabHandlerPresenter;
import com.zalrorio.documentscanner.presenters.document.OCRTabHandlerPresenter;
import com.zalrorio.documentscanner.ui.common.AnimationImageView;
import com.zalrorio.documentscanner.ui.common.AnimationTextView;
import com.zalrorio.documentscanner.viewcallbacks.document.OCRTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.document.fragments.OCRTabFragment;

import java.util.ArrayList;
import java.util.List;

class OCRTabHandler extends TabHandler implements View.OnClickListener, OCRTabHandlerViewCallback, DocsTabHandlerPresenter.onPictureTakenListener {
    /**
     * Holds the pages and the document name; the constructor fixes its mode to BATCH, and no code
     * here changes it.
     */
    public final OCRTabHandlerPresenter mOCRTabHandlerPresenter;

    /**
     * Set when a capture is requested and cleared in onPictureTaken. While it is true, onClick
     * ignores every tap, so a second capture cannot start before the first returns.
     */
    private boolean mWaitingForTakingPicture = false;
    /**
     * Progress dialog of the current gallery import, replaced in onPrepared for each import.
     */
    public DocumentCreatorProcessingDialog mWaitingForCreatingDocFromGalleryDialog;
    private OCRTabFragment mOCRTabFragment;
    private AnimationImageView mPagePreview;
    private AnimationTextView mPageCountView;


    public OCRTabHandler(DocCreatorActivity activity) {
        super(activity, OCRTabHandler.class.getSimpleName());
        mOCRTabHandlerPresenter = new OCRTabHandlerPresenter(activity, this);
        mOCRTabHandlerPresenter.changeMode(DocsTabHandlerPresenter.Mode.BATCH);
    }


    @Override
    public void onTabSelected(int position) {
        super.onTabSelected(position);

        // Mode views are hidden because this tab stays in BATCH mode and offers no single or batch
        // choice.
        mTakePictureView.setVisibility(View.VISIBLE);
        mImportGalleryView.setVisibility(View.VISIBLE);
        mBatchModeView.setVisibility(View.INVISIBLE);
        mSingleModeView.setVisibility(View.INVISIBLE);
        // Requires the activity's tab at index 4 to be an OCRTabFragment, or the cast throws.
        mOCRTabFragment = (OCRTabFragment) mDocCreatorActivity.getTab(4);
        bindEvents();
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        mTakePictureView.setVisibility(View.INVISIBLE);
        mImportGalleryView.setVisibility(View.INVISIBLE);
        // Removing the listeners keeps the shared views from reaching this handler while another
        // tab owns them.
        unBindEvent();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored during a pending capture, while the activity waits for a window, or
        // when this tab is not selected.
        if (mWaitingForTakingPicture || mDocCreatorActivity.isWaitingForShowingWindow() || !isTabSelected()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.document_creator_doc_preview) {
            // Opens the batch preview with the presenter's current page list and document name;
            // onActivityResult handles the result.
            Intent intent = new Intent(mDocCreatorActivity, BatchOCRListPreviewActivity.class);
            intent.putParcelableArrayListExtra("DOC_PICTURE_LIST_KEY", mOCRTabHandlerPresenter.getDocPictureList());
            intent.putExtra("DOC_NAME_KEY", mOCRTabHandlerPresenter.getDocumentName());
            mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER);
            mDocCreatorActivity.hideLoadingDialog();
            return;
        }
        if (id == R.id.document_creator_iv_import_gallery_view) {
            // The activity's waiting flag is raised before launching, so the guard above drops a
            // second tap. Passing false for KEY_ENABLE_CHOOSE_PAGE_COLOR keeps the chooser's color
            // bar hidden.
            mDocCreatorActivity.setWaitingForShowingWindow(true);
            Intent intent = new Intent(mDocCreatorActivity, ImageChooserActivity.class);
            intent.putExtra(ImageChooserActivity.KEY_ENABLE_CHOOSE_PAGE_COLOR, false);
            mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY);
            return;
        }
        if (id == R.id.document_creator_iv_take_picture_view) {
            mWaitingForTakingPicture = true;
            mDocCreatorActivity.takePicture();
        }
    }

    @Override
    public void updateThumbnail(Bitmap b, int count) {
        // Tabs are locked through the activity while any page exists and unlocked at zero.
        if (count > 0) {
            mDocCreatorActivity.lockTab();
        } else {
            mDocCreatorActivity.unLockTab();
        }
        if (count > 0) {
            mImportGalleryView.setVisibility(View.INVISIBLE);
            mDocPreview.setVisibility(View.VISIBLE);
            mPageCountView.setVisibility(View.VISIBLE);
            mPagePreview.setVisibility(View.VISIBLE);
            mPagePreview.setImageBitmap(b);
            // The counter shows the presenter's list size, not count. For example, count 3 hides
            // the import button and shows the bitmap and that list size.
            mPageCountView.setText(String.valueOf(mOCRTabHandlerPresenter.getDocPictureList().size()));
            mPagePreview.load();
            mPageCountView.load();
        } else {
            mPageCountView.setVisibility(View.INVISIBLE);
            mPagePreview.setVisibility(View.INVISIBLE);
            mDocPreview.setVisibility(View.INVISIBLE);
            mImportGalleryView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPictureTaken(final byte[] pictureData) {
        // The base handler sees the data first, and the presenter then processes it on the
        // background handler. The loading dialog shown here is hidden in onPictureTakenSuccess.
        super.onPictureTaken(pictureData);

        mDocCreatorActivity.showLoadingDialog();
        mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mOCRTabHandlerPresenter.onPictureTaken(pictureData, OCRTabHandler.this);
            }
        });
        // Cleared right after posting, so a new capture may start before the previous one finishes
        // processing.
        mWaitingForTakingPicture = false;
    }


    @Override
    public void onNewDocumentTaken(PictureTaken pictureTaken) {

    }

    /**
     * Makes this handler the click listener of the three views it shares with the activity;
     * onTabSelected calls it on each selection.
     */
    public void bindEvents() {
        mTakePictureView.setOnClickListener(this);
        mImportGalleryView.setOnClickListener(this);
        mDocPreview.setOnClickListener(this);
    }

    public void unBindEvent() {
        mTakePictureView.setOnClickListener(null);
        mImportGalleryView.setOnClickListener(null);
        mDocPreview.setOnClickListener(null);
    }

    @Override
    public void onPictureTakenSuccess(PictureTaken pictureTaken) {
        mDocCreatorActivity.hideLoadingDialog();
    }

    @Override
    public void onPictureTakenFailed() {

    }

    @Override
    public void onModeChanged(DocsTabHandlerPresenter.Mode newMode) {

    }

    @Override
    public void initViews() {
        super.initViews();
        // Both views must be the Animation subclasses these casts name, because updateThumbnail
        // calls load on them.
        mPagePreview = (AnimationImageView) mDocCreatorActivity.findViewById(R.id.document_creator_iv_page_preview);
        mPageCountView = (AnimationTextView) mDocCreatorActivity.findViewById(R.id.document_creator_iv_page_count_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                final List<String> imagePathList = data.getStringArrayListExtra(ImageChooserActivity.KEY_IMAGE_PATH_LIST);
                // Posting to mCameraView queues the import on the view's message queue instead of
                // running it inside onActivityResult.
                mCameraView.post(new Runnable() {
                    @Override
                    public void run() {
                        importPageFromGallery(imagePathList);
                    }
                });
            }
        } else if (requestCode == DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // data is read without a null check, so a cancelled preview must return an Intent
                // carrying the edited list and name.
                ArrayList docPictureList = data.getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY");
                String docName = data.getStringExtra("DOC_NAME_KEY");
                mOCRTabHandlerPresenter.editDoc(docName, docPictureList);
            }
        }
    }

    public void importPageFromGallery(final List<String> imagePathList) {
        // The dialog of an earlier import, cancelled or not, must not cancel this one.
        mWaitingForCreatingDocFromGalleryDialog = null;
        mDocCreatorActivity.showLoadingDialog();
        // The presenter runs the import on the background handler and reports back through the
        // callback below.
        mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mOCRTabHandlerPresenter.importOCRPageFromGallery(imagePathList, new OCRTabHandlerPresenter.ImportFromGalleryCallback() {
                    @Override
                    public void onPrepared(int size) {
                        // Any visible dialog is dismissed before a new one sized for this import
                        // is shown.
                        if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                            mWaitingForCreatingDocFromGalleryDialog.dismiss();
                        }

                        mWaitingForCreatingDocFromGalleryDialog = DocumentCreatorProcessingDialog.newInstance(size);
                        mWaitingForCreatingDocFromGalleryDialog.show(mDocCreatorActivity.getSupportFragmentManager(), DocumentCreatorProcessingDialog.class.getSimpleName());
                    }

                    @Override
                    public void onDone(List<PictureTaken> pictureTakenList) {
                        // On success, opens the batch preview with the presenter's page list and
                        // name. The progress dialog is dismissed without a null check, so
                        // onPrepared must have run first.
                        Intent intent = new Intent(mDocCreatorActivity, BatchOCRListPreviewActivity.class);
                        intent.putParcelableArrayListExtra("DOC_PICTURE_LIST_KEY", mOCRTabHandlerPresenter.getDocPictureList());
                        intent.putExtra("DOC_NAME_KEY", mOCRTabHandlerPresenter.getDocumentName());
                        mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER);
                        mDocCreatorActivity.hideLoadingDialog();
                        mWaitingForCreatingDocFromGalleryDialog.dismiss();
                    }

                    @Override
                    public void onFailed() {
                        // A failed import shows a toast and finishes the whole DocCreatorActivity.
                        Toast.makeText(mDocCreatorActivity.getApplicationContext(), "onPictureTakenFailed ", Toast.LENGTH_SHORT).show();
                        mDocCreatorActivity.finish();
                        if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                            mWaitingForCreatingDocFromGalleryDialog.dismiss();
                        }
                    }

                    @Override
                    public void onProcess(int imported, int size) {
                        // For example, imported 3 of size 10 sets the dialog's done count to 3;
                        // onPrepared must have created the dialog.
                        mWaitingForCreatingDocFromGalleryDialog.setCountFileDone(imported);
                    }

                    @Override
                    public boolean isCancelled() {
                        // The cancel button dismisses the dialog, so its flag is read whether or
                        // not the dialog is still visible.
                        return mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isCancelled();
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling hides the loading dialog and dismisses the progress dialog if
                        // it is still visible.
                        mDocCreatorActivity.hideLoadingDialog();
                        if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                            mWaitingForCreatingDocFromGalleryDialog.dismiss();
                        }
                    }
                });
            }
        });
    }
}
