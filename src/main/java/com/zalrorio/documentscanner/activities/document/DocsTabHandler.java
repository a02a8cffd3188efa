/*
 * Runs the document tab of the document creator screen: it switches between single and batch
 * capture, shows the batch thumbnail and page count, and starts the preview, gallery chooser and
 * save flows. Taps arrive in onClick, which hands camera, save and gallery work to the presenter
 * on the activity's background handler and brings results back through the presenter callbacks and
 * onActivityResult. Shared state is the waiting flags, the presenter's current mode and page list,
 * and the tab lock driven by updateThumbnail. The tab must be selected before clicks act and
 * before onModeChanged uses the fragment.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchDocsPreviewActivity;
import com.zalrorio.documentscanner.activities.pageeditor.SinglePageRegionAdjustmentActivity;
import com.zalrorio.documentscanner.model.entities.Document;
import com.zalrorio.documentscanner.presenters.document.DocsTabHandlerPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.DocBuilder;
import com.zalrorio.documentscanner.ui.common.AnimationImageView;
import com.zalrorio.documentscanner.ui.common.AnimationTextView;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.viewcallbacks.document.DocsTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.document.fragments.DocsTabFragment;

import java.util.ArrayList;

/**
 * Listens for the tab's buttons, takes view updates from the presenter, and receives picture
 * results from the presenter as well.
 */
class DocsTabHandler extends TabHandler
        implements View.OnClickListener, DocsTabHandlerViewCallback, DocsTabHandlerPresenter.onPictureTakenListener {
    private AnimationImageView mPagePreview;
    private AnimationTextView mPageCountView;
    /**
     * Set when the shutter is tapped and cleared in onPictureTaken. While it is set, onClick
     * ignores every button.
     */
    private boolean mWaitingForTakingPicture = false;
    /**
     * Assigned only in onTabSelected. It stays null until the tab has been selected once.
     */
    private DocsTabFragment mDocsTabFragment;

    public DocsTabHandler(DocCreatorActivity docCreatorActivity) {
        super(docCreatorActivity, DocsTabHandler.class.getSimpleName());
    }

    /**
     * A field initializer runs after the super(...) call returns, so the presenter receives the
     * mDocCreatorActivity value that exists at that point.
     */
    public DocsTabHandlerPresenter mDocsTabHandlerPresenter = new DocsTabHandlerPresenter(mDocCreatorActivity, this);

    @Override
    public void onResume() {
        super.onResume();
        // Only single mode unlocks here. In batch mode the lock follows the page count set in
        // updateThumbnail, so captured pages keep the tabs locked across a resume.
        if (mDocsTabHandlerPresenter.getCurrentMode() == DocsTabHandlerPresenter.Mode.SINGLE) {
            mDocCreatorActivity.unLockTab();
        }
    }

    @Override
    public void initViews() {
        // The inherited views such as mImportGalleryView and mDocPreview are only used after
        // super.initViews(), so this call must come first.
        super.initViews();
        mPagePreview = mDocCreatorActivity.findViewById(R.id.document_creator_iv_page_preview);
        mPageCountView = mDocCreatorActivity.findViewById(R.id.document_creator_iv_page_count_view);
        mPagePreview.setType(AnimationImageView.Type.CENTER);
        mPageCountView.setType(AnimationTextView.Type.CENTER);
        mImportGalleryView.setVisibility(View.VISIBLE);
        bindEvents();
        mDocPreview.setVisibility(View.VISIBLE);

    }

    /**
     * setOnClickListener replaces any earlier listener, so calling this again from onTabSelected
     * does not add a second one.
     */
    public void bindEvents() {
        mSingleModeView.setOnClickListener(this);
        mBatchModeView.setOnClickListener(this);
        mDocPreview.setOnClickListener(this);
        mTakePictureView.setOnClickListener(this);
        mImportGalleryView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
    }

    /**
     * Mirrors bindEvents button for button. Any button added there must also be cleared here, or
     * it keeps firing after the tab is unselected.
     */
    public void unbindEvents() {
        mSingleModeView.setOnClickListener(null);
        mBatchModeView.setOnClickListener(null);
        mDocPreview.setOnClickListener(null);
        mTakePictureView.setOnClickListener(null);
        mImportGalleryView.setOnClickListener(null);
        mSaveView.setOnClickListener(null);
    }

    @Override
    public void onModeChanged(DocsTabHandlerPresenter.Mode mode) {
      // The mode toast is shown only when the fragment is visible. The button tints below change
      // either way.
      if (mDocsTabFragment.isVisible()){
          mDocsTabFragment.showToastMode(mode);
      }
        switch (mode) {
            case SINGLE:
                // The chosen mode's button gets the "#FF6B03" tint and the other gets white.
                mBatchModeView.setColorFilter(Color.parseColor("#FFFFFF"));
                mSingleModeView.setColorFilter(Color.parseColor("#FF6B03"));
                // Single mode never saves from this screen, so Save is hidden. In batch mode its
                // visibility is left to updateThumbnail and onPictureTakenSuccess.
                mSaveView.setVisibility(View.INVISIBLE);
                break;
            case BATCH:
                mBatchModeView.setColorFilter(Color.parseColor("#FF6B03"));
                mSingleModeView.setColorFilter(Color.parseColor("#FFFFFF"));
                break;

        }
    }

    @Override
    public void onTabSelected(int tabIndex) {
        super.onTabSelected(tabIndex);
        // Tab index 1 is cast to DocsTabFragment, so that tab position must hold this fragment
        // type.
        mDocsTabFragment = (DocsTabFragment) mDocCreatorActivity.getTab(1);
        mDocsTabFragment.hiddenCameraFocusView();
        // Clears the presenter's state each time the tab is selected. The updateThumbnail(null, 0)
        // call below then redraws the empty state and unlocks the tabs.
        mDocsTabHandlerPresenter.reset();
        mSingleModeView.setVisibility(View.VISIBLE);
        mBatchModeView.setVisibility(View.VISIBLE);
        updateThumbnail(null, 0);
        mTakePictureView.setVisibility(View.VISIBLE);
        bindEvents();
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        mSingleModeView.setVisibility(View.INVISIBLE);
        mBatchModeView.setVisibility(View.INVISIBLE);
        mImportGalleryView.setVisibility(View.INVISIBLE);
        unbindEvents();
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while a shutter capture is pending, while another window is being
        // opened, or when this tab is not the selected one.
        if (mWaitingForTakingPicture || mDocCreatorActivity.isWaitingForShowingWindow() || !isTabSelected())
            return;
        switch (v.getId()) {
            case R.id.document_creator_single_mode_view:
                mDocsTabHandlerPresenter.changeMode(DocsTabHandlerPresenter.Mode.SINGLE);
                break;
            case R.id.document_creator_batch_mode_view:
                mDocsTabHandlerPresenter.changeMode(DocsTabHandlerPresenter.Mode.BATCH);
                break;
            case R.id.document_creator_doc_preview:
                // The batch preview opens only when batch pages exist. In every other case the
                // preview button falls through to the gallery chooser, the same as the import
                // button.
                if (mDocsTabHandlerPresenter.getCurrentMode() == DocsTabHandlerPresenter.Mode.BATCH && mDocsTabHandlerPresenter.getDocPictureList().size() > 0) {
                    // These request codes must match the cases in onActivityResult(). The
                    // waiting flag blocks further taps until the launched screen takes over.
                    mDocCreatorActivity.setWaitingForShowingWindow(true);
                    Intent intent = new Intent(mDocCreatorActivity, BatchDocsPreviewActivity.class);
                    intent.putParcelableArrayListExtra("DOC_PICTURE_LIST_KEY", mDocsTabHandlerPresenter.getDocPictureList());
                    // Opens the previewer on the newest page. For example, three pages give
                    // position 2.
                    intent.putExtra("CURRENT_POSITION_KEY", mDocsTabHandlerPresenter.getDocPictureList().size() - 1);
                    intent.putExtra("DOC_NAME_KEY", mDocsTabHandlerPresenter.getDocumentName());

                    mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER);
                } else {
                    mDocCreatorActivity.setWaitingForShowingWindow(true);
                    Intent intent = new Intent(mDocCreatorActivity, ImageChooserActivity.class);
                    mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY);
                }
                break;
            case R.id.document_creator_iv_import_gallery_view:
                mDocCreatorActivity.setWaitingForShowingWindow(true);
                Intent intent = new Intent(mDocCreatorActivity, ImageChooserActivity.class);
                mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY);
                break;
            case R.id.document_creator_iv_save_view:
                mDocCreatorActivity.setWaitingForShowingWindow(true);
                mDocCreatorActivity.showLoadingDialog();
                // The save runs on the background handler. hideLoadingDialog() and the save
                // callbacks below are posted back to the UI thread.
                mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // save() runs on the background handler. Its boolean result is captured as
                        // final so the UI-thread runnable can read it.
                        final boolean success = mDocsTabHandlerPresenter.save();
                        mDocCreatorActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDocCreatorActivity.hideLoadingDialog();
                                if (success) {
                                    onSaveActionDone();
                                } else {
                                    onSaveFailed();
                                }
                            }
                        });
                    }
                });
                break;
            case R.id.document_creator_iv_take_picture_view:
                // Set before takePicture() so that a second tap cannot start another capture
                // before onPictureTaken clears the flag.
                mWaitingForTakingPicture = true;
                mDocCreatorActivity.takePicture();
                break;
        }
    }

    public void onSaveActionDone() {
        // Where to go after a successful save depends on the global creator state. A new document
        // returns to MainActivity with the stack above it cleared. A new page reopens
        // DocumentViewActivity for the stored document id. Other state types start nothing.
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            Intent mainActivity = new Intent(mDocCreatorActivity, MainActivity.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mDocCreatorActivity.startActivity(mainActivity);
        }
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            Intent intent = DocumentViewActivity.buildIntentToStartActivity(mDocCreatorActivity, DocCreatorCurrentState.getDocId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mDocCreatorActivity.startActivity(intent);
        }
    }

    public void onSaveFailed() {
        // Clears the waiting flag that was set when Save was tapped, so taps are accepted again
        // after a failure.
        mDocCreatorActivity.setWaitingForShowingWindow(false);
        Toast.makeText(mDocCreatorActivity, "save document failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNewDocumentTaken(PictureTaken pictureTaken) {
        mDocCreatorActivity.hideLoadingDialog();
        // Sets the waiting flag before opening the region adjustment screen. It uses
        // startActivity, not startActivityForResult, so onActivityResult gets no result from that
        // screen.
        mDocCreatorActivity.setWaitingForShowingWindow(true);
        Intent intent = new Intent(mDocCreatorActivity, SinglePageRegionAdjustmentActivity.class);
        intent.putExtra("PICTURE_TAKEN_KEY", pictureTaken);
        mDocCreatorActivity.startActivity(intent);
    }


    @Override
    public void onPictureTakenSuccess(PictureTaken pictureTaken) {
        mDocCreatorActivity.hideLoadingDialog();
        // In batch mode with a picture, Save is shown only while the presenter's list has at least
        // one page.
        if (pictureTaken != null && mDocsTabHandlerPresenter.getCurrentMode() == DocsTabHandlerPresenter.Mode.BATCH) {
            if (mDocsTabHandlerPresenter.getDocPictureList().size() > 0) {
                mSaveView.setVisibility(View.VISIBLE);
            } else  {
                mSaveView.setVisibility(View.INVISIBLE);
            }
        }
        // In single mode every result is forwarded to region adjustment. The null check above does
        // not apply to this branch.
        if (mDocsTabHandlerPresenter.getCurrentMode() == DocsTabHandlerPresenter.Mode.SINGLE) {
            onNewDocumentTaken(pictureTaken);
        }
    }

    @Override
    public void onPictureTakenFailed() {
        mDocCreatorActivity.hideLoadingDialog();
        Toast.makeText(mDocCreatorActivity, "onPictureTakenFailed" , Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPictureTaken(final byte[] data) {
        // super.onPictureTaken runs before the loading dialog and the background processing. The
        // presenter gets this handler as its listener, so it answers through onPictureTakenSuccess
        // or onPictureTakenFailed.
        super.onPictureTaken(data);
        mDocCreatorActivity.showLoadingDialog();
        mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mDocsTabHandlerPresenter.onPictureTaken(data, DocsTabHandler.this);
            }
        });
        // The flag is cleared once the processing has been queued, not when it finishes. The
        // loading dialog is what covers the processing time.
        mWaitingForTakingPicture = false;
    }

    @Override
    public void updateThumbnail(final Bitmap bitmap, final int countImage) {
        // Any captured page locks tab switching, and a count of zero unlocks it. onTabSelected
        // relies on the zero case to reset the lock.
        if (countImage > 0) {
            mDocCreatorActivity.lockTab();
        } else {
            mDocCreatorActivity.unLockTab();
        }

        if (mDocsTabHandlerPresenter.getCurrentMode() == DocsTabHandlerPresenter.Mode.BATCH) {
            // In batch mode the mode buttons are always hidden, so the mode cannot change here.
            mBatchModeView.setVisibility(View.INVISIBLE);
            mSingleModeView.setVisibility(View.INVISIBLE);
            if (countImage > 0) {
                mPageCountView.setVisibility(View.VISIBLE);
                mPagePreview.setVisibility(View.VISIBLE);
                mImportGalleryView.setVisibility(View.INVISIBLE);
                mDocPreview.setVisibility(View.VISIBLE);
                mSaveView.setVisibility(View.VISIBLE);
                mPagePreview.setImageBitmap(bitmap);
                // The count text comes from the presenter's list size, not from countImage. For
                // example, countImage 1 with a three-page list shows "3".
                mPageCountView.setText(String.valueOf(mDocsTabHandlerPresenter.getDocPictureList().size()));
                // load() runs on the preview and the count only in the non-empty branch, after
                // their image and text are set.
                mPagePreview.load();
                mPageCountView.load();
            } else {
                mPageCountView.setVisibility(View.INVISIBLE);
                mPagePreview.setVisibility(View.INVISIBLE);
                mDocPreview.setVisibility(View.INVISIBLE);
                mSaveView.setVisibility(View.INVISIBLE);
                mImportGalleryView.setVisibility(View.VISIBLE);
            }
        } else {
            mImportGalleryView.setVisibility(View.VISIBLE);
            mBatchModeView.setVisibility(View.VISIBLE);
            mSingleModeView.setVisibility(View.VISIBLE);
            mDocPreview.setVisibility(View.INVISIBLE);
            mPageCountView.setVisibility(View.INVISIBLE);
            mPagePreview.setVisibility(View.INVISIBLE);
            mSaveView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returning from the batch preview screen
            case DocCreatorActivity.REQUEST_CODE_PAGE_BATCH_PREVIEWER:
                // The previewer's edits are applied only when it returns RESULT_CANCELED. They are
                // read back from the same keys the onClick intent used for the list and the name.
                // Other result codes keep the presenter's current pages.
                if (resultCode == Activity.RESULT_CANCELED) {
                    ArrayList docPictureList = data.getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY");
                    String newDocName = data.getStringExtra("DOC_NAME_KEY");
                    mDocsTabHandlerPresenter.editDoc(newDocName, docPictureList);
                }
                break;
            // returning from the gallery image chooser
            case DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> imagePathList = data.getStringArrayListExtra("KEY_IMAGE_PATH_LIST");
                    final boolean autoCrop = data.getBooleanExtra("KEY_AUTO_CROP", false);
                    String pageColorModeSelectedValue = data.getStringExtra("KEY_PAGE_COLOR_MODE");
                    // The page colour mode defaults to ORIGINAL when the extra is missing or
                    // empty. Any other string goes to Enum.valueOf, which throws
                    // IllegalArgumentException for a name that is not a PageColorMode constant.
                    PreferencesConstants.PageColorMode tempPageColorModeSelected = PreferencesConstants.PageColorMode.ORIGINAL;
                    if (pageColorModeSelectedValue != null && !pageColorModeSelectedValue.isEmpty()) {
                        tempPageColorModeSelected = PreferencesConstants.PageColorMode.valueOf(pageColorModeSelectedValue);
                    }
                    final PreferencesConstants.PageColorMode pageColorModeSelected = tempPageColorModeSelected;
                    // Exactly one path goes through the single-image builder, which is not given
                    // autoCrop or the colour mode. Every other list size, including an empty one,
                    // goes to CreateDocFromGalleryHandler.
                    if (imagePathList.size() == 1) {
                        mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // View.post runs the runnable on the UI thread, so the loading
                                // dialog is shown and hidden from there while the build itself
                                // runs on the background handler.
                                mCameraView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDocCreatorActivity.showLoadingDialog();
                                    }
                                });
                                mDocsTabHandlerPresenter.buildDocFromImportGallery(imagePathList.get(0));
                                mCameraView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDocCreatorActivity.hideLoadingDialog();
                                    }
                                });
                            }
                        });
                    } else {
                        mDocCreatorActivity.getBackgroundHandler().post(new CreateDocFromGalleryHandler(imagePathList, autoCrop, pageColorModeSelected));
                    }


                }
                break;
        }
    }

    /**
     * Builds a document from several gallery paths on the background handler. A
     * DocumentCreatorProcessingDialog reports progress, and the builder's callbacks open, update
     * and dismiss it.
     */
    class CreateDocFromGalleryHandler implements Runnable {
        /**
         * Created in onPrepared. onProcess and isCancelled read it, and onDone, onFailed and
         * onCancelled dismiss it.
         */
        public DocumentCreatorProcessingDialog mWaitingForCreatingDocFromGalleryDialog;
        private ArrayList<String> mImagePathList;
        private boolean mAutoCrop;
        private PreferencesConstants.PageColorMode mPageColorModeSelected;

        public CreateDocFromGalleryHandler(ArrayList<String> imagePathList, boolean autoCrop, PreferencesConstants.PageColorMode pageColorModeSelected) {
            mPageColorModeSelected = pageColorModeSelected;
            mImagePathList = imagePathList;
            mAutoCrop = autoCrop;
        }

        @Override
        public void run() {
            mDocsTabHandlerPresenter.buildDocFromImportGallery(mImagePathList, mAutoCrop, mPageColorModeSelected, new DocBuilder.BuildDocFromListImagePathCallback() {
                @Override
                public void onPrepared(int sizeList) {
                    // A dialog still visible from an earlier onPrepared is dismissed before a new
                    // one is created for sizeList files.
                    if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible()) {
                        mWaitingForCreatingDocFromGalleryDialog.dismiss();
                    }
                    mWaitingForCreatingDocFromGalleryDialog = DocumentCreatorProcessingDialog.newInstance(sizeList);
                    mWaitingForCreatingDocFromGalleryDialog.show(mDocCreatorActivity.getSupportFragmentManager(), DocumentCreatorProcessingDialog.class.getSimpleName());
                }

                @Override
                public void onDone(Document doc) {
                    // A new document finishes the creator activity. A new page reopens
                    // DocumentViewActivity for the stored document id with the stack above it
                    // cleared. Only the new-document case dismisses the dialog.
                    if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
                        if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible())
                            mWaitingForCreatingDocFromGalleryDialog.dismiss();
                        mDocCreatorActivity.finish();
                    }
                    if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
                        Intent intent = DocumentViewActivity.buildIntentToStartActivity(mDocCreatorActivity, DocCreatorCurrentState.getDocId());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mDocCreatorActivity.startActivity(intent);
                    }
                }

                @Override
                public void onFailed() {
                    Toast.makeText(mDocCreatorActivity.getApplicationContext(), "onPictureTakenFailed ", Toast.LENGTH_SHORT).show();
                    // On failure the creator activity finishes first. The dialog is dismissed
                    // afterwards, and only if it is still visible.
                    mDocCreatorActivity.finish();
                    if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible())
                        mWaitingForCreatingDocFromGalleryDialog.dismiss();
                }

                @Override
                public void onProcess(int index, int size) {
                    // Reports the index as the count of finished files. There is no null check, so
                    // this depends on onPrepared having created the dialog.
                    mWaitingForCreatingDocFromGalleryDialog.setCountFileDone(index);
                }

                @Override
                public boolean isCancelled() {
                    // The cancel button dismisses the dialog, so its flag is read whether or not
                    // the dialog is still visible. A missing dialog reads as not cancelled.
                    return mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isCancelled();
                }

                @Override
                public void onCancelled() {
                    // On cancellation only the dialog is dismissed. The creator activity stays
                    // open.
                    if (mWaitingForCreatingDocFromGalleryDialog != null && mWaitingForCreatingDocFromGalleryDialog.isVisible())
                        mWaitingForCreatingDocFromGalleryDialog.dismiss();
                }
            });
        }
    }
}
