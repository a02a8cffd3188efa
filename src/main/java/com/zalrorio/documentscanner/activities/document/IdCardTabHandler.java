/*
 * Drives the ID card and passport tab of the document creator: it wires the take-picture and
 * gallery buttons, passes photos and gallery paths to a presenter, and reacts to the presenter's
 * state changes. Selecting the tab resets the presenter and shows an introduction; choosing a mode
 * there shows the buttons and sets the presenter's type. Photos reach the presenter on the
 * activity's background thread, and each state change updates the fragment's focus view. FONT_CARD
 * locks the tabs, and DONE unlocks them and opens IDCardPreviewCollageActivity with the collected
 * pictures. A cancelled collage re-initializes the presenter so capture can start again.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.document.IDCardTabHandlerPresenter;
import com.zalrorio.documentscanner.viewcallbacks.document.IDCardTabHandlerViewCallback;
import com.zalrorio.documentscanner.views.document.fragments.IDCardScannerTabFragment;

import java.util.ArrayList;

class IdCardTabHandler extends TabHandler implements IDCardTabHandlerViewCallback, View.OnClickListener {
    public IDCardTabHandlerPresenter mIDCardTabHandlerPresenter;
    public IDCardScannerTabFragment mIDCardScannerTabFragment;
    /**
     * True from a take-picture click until onPictureTaken runs; while it is set, every click on
     * this tab is ignored.
     */
    private boolean mWaitingForTakingPicture = false;

    public IdCardTabHandler(DocCreatorActivity docCreatorActivity) {
        super(docCreatorActivity, IdCardTabHandler.class.getSimpleName());
        // The presenter gets this handler as its callback, which is how onStateChanged and the
        // take-picture callbacks are reached.
        this.mIDCardTabHandlerPresenter = new IDCardTabHandlerPresenter(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        bindEvents();
    }

    private void bindEvents() {
        mTakePictureView.setOnClickListener(this);
        mImportGalleryView.setOnClickListener(this);
    }

    /**
     * Called when the tab is unselected, so its buttons stop answering; onTabSelected binds them
     * again.
     */
    private void unbindEvents() {
        mTakePictureView.setOnClickListener(null);
        mImportGalleryView.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        if (mWaitingForTakingPicture) {
            return;
        }
        // A click counts only while this tab is selected and the activity is not already opening a
        // window.
        if (!mDocCreatorActivity.isWaitingForShowingWindow() && isTabSelected()) {
            switch (v.getId()) {
                case R.id.document_creator_iv_import_gallery_view:
                    mDocCreatorActivity.setWaitingForShowingWindow(true);
                    Intent pickFromGalleryIntent = new Intent(mDocCreatorActivity, ImageChooserActivity.class);
                    pickFromGalleryIntent.putExtra("KEY_PAGE_COLOR_CHOOSER_VIEW_VISIBILITY", false);
                    // The gallery chooser is capped at two pages for an ID card and one for a
                    // passport; the same counts are checked again when the result comes back.
                    if (mIDCardTabHandlerPresenter.getType() == Type.ID_CARD) {
                        pickFromGalleryIntent.putExtra("KEY_MAX_PAGE", 2);
                    } else {
                        pickFromGalleryIntent.putExtra("KEY_MAX_PAGE", 1);
                    }
                    // The result is handled by the matching case in onActivityResult.
                    mDocCreatorActivity.startActivityForResult(pickFromGalleryIntent, DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY);
                    break;
                case R.id.document_creator_iv_take_picture_view:
                    // The gallery button is hidden, and further clicks are blocked until the photo
                    // arrives.
                    mImportGalleryView.setVisibility(View.INVISIBLE);
                    mWaitingForTakingPicture = true;
                    mDocCreatorActivity.takePicture();
                    break;
            }
        }
    }

    @Override
    public void onPictureTaken(final byte[] bytes) {
        super.onPictureTaken(bytes);
        mDocCreatorActivity.showLoadingDialog();
        // The presenter handles the bytes on the activity's background thread, and the focus text
        // is shown only after that call returns.
        mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mIDCardTabHandlerPresenter.onPictureTaken(bytes);
                mIDCardScannerTabFragment.showFocusTextView();
            }
        });
        // Cleared as soon as the work is queued, not when it finishes, while the loading dialog
        // stays up during processing.
        mWaitingForTakingPicture = false;
    }

    @Override
    public void onStateChanged(State currentState) {
        mDocCreatorActivity.hideLoadingDialog();
        // The state is read from the presenter rather than from the currentState argument.
        if (mIDCardTabHandlerPresenter.getCurrentState() == State.INIT) {
            if (mIDCardTabHandlerPresenter.getType() == Type.ID_CARD) {
                // INIT shows the focus frame that fits the chosen type.
                mIDCardScannerTabFragment.showIDCardFocusView(true);
            } else {
                mIDCardScannerTabFragment.showPassportFocusView();
            }
        }
        if (mIDCardTabHandlerPresenter.getCurrentState() == State.FONT_CARD) {
            // Tabs are locked once the first side is captured and unlocked again at DONE.
            mDocCreatorActivity.lockTab();
            mIDCardScannerTabFragment.showIDCardFocusView(false);
        }
        if (mIDCardTabHandlerPresenter.getCurrentState() == State.DONE) {
            mDocCreatorActivity.unLockTab();
            // The pictures go out under the key that the collage activity reads. The result
            // returns to the matching case below.
            Intent intent = new Intent(mDocCreatorActivity, IDCardPreviewCollageActivity.class);
            intent.putParcelableArrayListExtra(IDCardPreviewCollageActivity.PICTURE_TAKEN_LIST_KEY, mIDCardTabHandlerPresenter.getPictureTakenList());
            // Set before the collage starts, so more clicks are ignored while it opens.
            mDocCreatorActivity.setWaitingForShowingWindow(true);
            mDocCreatorActivity.startActivityForResult(intent, DocCreatorActivity.REQUEST_CODE_ID_CARD_PREVIEW);
        }
    }

    @Override
    public void onTabSelected(int position) {
        super.onTabSelected(position);
        // The fragment at tab index 0 is cast to the ID card fragment, so this handler relies on
        // sitting at that index.
        mIDCardScannerTabFragment = (IDCardScannerTabFragment) mDocCreatorActivity.getTab(0);
        // Both buttons stay hidden until a mode is chosen in the introduction view.
        mIDCardTabHandlerPresenter.reset();
        mImportGalleryView.setVisibility(View.INVISIBLE);
        mTakePictureView.setVisibility(View.INVISIBLE);
        bindEvents();
        mIDCardScannerTabFragment.showIntroductionView();
        mIDCardScannerTabFragment.setIDCardFragmentCallback(new IDCardScannerTabFragment.Callback() {
            @Override
            public void onModeSelected(IDCardScannerTabFragment.Mode mode) {
                mImportGalleryView.setVisibility(View.VISIBLE);
                mTakePictureView.setVisibility(View.VISIBLE);
                // init runs before setType, so each mode choice starts a fresh capture with the
                // chosen type.
                mIDCardTabHandlerPresenter.init();
                switch (mode) {
                    case ID_CARD:
                        mIDCardTabHandlerPresenter.setType(Type.ID_CARD);
                        break;
                    case PASSPORT:
                        mIDCardTabHandlerPresenter.setType(Type.PASSPORT);
                        break;
                }
            }
        });
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();
        unbindEvents();
    }

    @Override
    public void onTakePictureFailed() {
        mDocCreatorActivity.hideLoadingDialog();
        Toast.makeText(mDocCreatorActivity, "there are some problems while taking picture", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTakePictureDone() {
        mImportGalleryView.setVisibility(View.INVISIBLE);
        mDocCreatorActivity.hideLoadingDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DocCreatorActivity.REQUEST_CODE_ID_CARD_PREVIEW:
                // Only a cancel is acted on: the gallery button comes back and the presenter is
                // re-initialized, both posted to the UI thread through the view.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mImportGalleryView.post(new Runnable() {
                        @Override
                        public void run() {
                            mImportGalleryView.setVisibility(View.VISIBLE);
                            mIDCardTabHandlerPresenter.init();
                        }
                    });
                }
                // the collage preview result is not passed on to the base handler
                return;
            case DocCreatorActivity.REQUEST_CODE_CREATE_DOCUMENT_FROM_IMPORT_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    final ArrayList<String> pathList = data.getStringArrayListExtra("KEY_IMAGE_PATH_LIST");
                    if (mIDCardTabHandlerPresenter.getType() == Type.ID_CARD) {
                        // A missing list or a wrong count, for example three paths for an ID card,
                        // shows an error and stops before any import.
                        if (pathList == null || pathList.size() != 2) {
                            Toast.makeText(mDocCreatorActivity, R.string.doc_creator_id_card_importing_from_gallery_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        if (pathList == null || pathList.size() != 1) {
                            Toast.makeText(mDocCreatorActivity, R.string.doc_creator_passport_importing_from_gallery_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The dialog is shown through the camera view's queue on the UI thread, the
                    // import runs on the background thread, and hiding the dialog is posted back
                    // to the UI thread when the import ends.
                    mCameraView.post(new Runnable() {
                        @Override
                        public void run() {
                            mDocCreatorActivity.showLoadingDialog();
                        }
                    });
                    mDocCreatorActivity.getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mIDCardTabHandlerPresenter.importPagesFromGallery(pathList);
                            mCameraView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDocCreatorActivity.hideLoadingDialog();
                                }
                            });
                        }
                    });
                }
                break;
        }
        // Gallery import results and any other unmatched codes also reach the base handler.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
