/*
 * Shows a collage preview of scanned ID card or passport pictures and lets the user save it, edit
 * its pages, or add and remove a watermark. The pictures arrive as a parcelable list in the
 * launching intent. A presenter, built on a lazily created background thread, receives this
 * activity as its callback. The activity's onRefreshPreview, onSaveDone and onSaveFailed methods
 * hide the loading dialog and update the screen. Loading, saving, watermark changes and card
 * updates are all posted to that one background thread, so they run one at a time in posting
 * order, while clicks and dialogs stay on the UI thread.
 */
package com.zalrorio.documentscanner.activities.document;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.pageeditor.BatchCardIdPreviewActivity;
import com.zalrorio.documentscanner.presenters.document.IDCardPreviewCollagePresenter;
import com.zalrorio.documentscanner.viewcallbacks.document.IDCardTabHandlerViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.document.PreviewCollageViewCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.AntiCounterfeitBottomSheetDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeleteAntiCounterfeitDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.EditAntiConterfeitDialog;

import java.util.ArrayList;

public class IDCardPreviewCollageActivity extends LoadingActivity implements View.OnClickListener, PreviewCollageViewCallback {
    /**
     * Intent extra key under which the launching screen puts the list of pictures; loadData reads
     * it back.
     */
    public static final String PICTURE_TAKEN_LIST_KEY = "PICTURE_TAKEN_LIST_KEY";
    /**
     * Request code for the page editor started from the edit button; onActivityResult handles only
     * results carrying this code.
     */
    private static final int REQUEST_CODE_ID_CARD_PREVIEW = 3;
    /**
     * Created on the background thread in loadData, so it is still null for a short time after
     * initViews; the edit and mark clicks check for that.
     */
    public IDCardPreviewCollagePresenter mIDCardTabHandlerPresenter;
    private ImageView mIdCardPreview;
    private ImageView mSaveView;
    private ImageView mBackView;
    private LinearLayout mEditIDCardView;
    private LinearLayout mMarkIDCardView;

    /**
     * Created on first use by getBackgroundHandler and cleared in onDestroy.
     */
    private Handler mBackgroundHandler;

    @Override
    public int getLayoutId() {
        return R.layout.activity_id_card_preview_collage;
    }

    @Override
    public void onPostCreate() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mIdCardPreview = (ImageView) findViewById(R.id.id_card_preview_collage_id_card_preview);
        mSaveView = (ImageView) findViewById(R.id.id_card_preview_collage_save_view);
        mBackView = (ImageView) findViewById(R.id.id_card_preview_collage_back_view);
        mEditIDCardView = (LinearLayout) findViewById(R.id.id_card_preview_collage_edit_view);
        mMarkIDCardView = (LinearLayout) findViewById(R.id.id_card_preview_collage_mark_view);
        // Called only after every view is found, because presenter callbacks such as
        // onRefreshPreview write to mIdCardPreview.
        loadData();
    }

    private void loadData() {
        if (getIntent() != null) {
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The presenter is built and loaded inside the posted Runnable, so load runs
                    // off the UI thread.
                    mIDCardTabHandlerPresenter = new IDCardPreviewCollagePresenter(IDCardPreviewCollageActivity.this, IDCardPreviewCollageActivity.this);
                    ArrayList<PictureTaken> pictureTakenList = getIntent().getParcelableArrayListExtra(PICTURE_TAKEN_LIST_KEY);
                    if (pictureTakenList != null) {
                        // A list of three goes to the three-argument load and a list of two to the
                        // two-argument load; any other size, or a missing extra, leaves the
                        // presenter created with nothing loaded.
                        if (pictureTakenList.size() == 3) {
                            mIDCardTabHandlerPresenter.load(pictureTakenList.get(0), pictureTakenList.get(1), pictureTakenList.get(2));
                        }
                        if (pictureTakenList.size() == 2) {
                            mIDCardTabHandlerPresenter.load(pictureTakenList.get(0), pictureTakenList.get(1));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mIdCardPreview.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mEditIDCardView.setOnClickListener(this);
        mMarkIDCardView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // While a window is about to open, every click is ignored, so a quick double tap cannot
        // open two screens or dialogs.
        if (!isWaitingForShowingWindow()) {
            switch (v.getId()) {
                case R.id.id_card_preview_collage_save_view:
                    // The loading dialog stays up until onSaveDone or onSaveFailed hides it.
                    showLoadingDialog();
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mIDCardTabHandlerPresenter.save();
                        }
                    });
                    break;
                case R.id.id_card_preview_collage_back_view:
                    // RESULT_CANCELED tells the caller that nothing was saved; IdCardTabHandler
                    // answers it by re-initializing its presenter.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.id_card_preview_collage_edit_view:
                    if (mIDCardTabHandlerPresenter == null) {
                        break;
                    }
                    // Set before the page editor starts, so further clicks are ignored while it
                    // opens.
                    setWaitingForShowingWindow(true);
                    Intent intent = new Intent(this, BatchCardIdPreviewActivity.class);
                    ArrayList<PictureTaken> batchCardList = new ArrayList<>();
                    // An ID card sends front and back, in that order, while any other type sends
                    // only the front; onActivityResult reads the returned list in the same shape.
                    if (mIDCardTabHandlerPresenter.getType() == IDCardTabHandlerViewCallback.Type.ID_CARD) {
                        batchCardList.add(mIDCardTabHandlerPresenter.getFontCard());
                        batchCardList.add(mIDCardTabHandlerPresenter.getBackCard());
                    } else {
                        batchCardList.add(mIDCardTabHandlerPresenter.getFontCard());
                    }
                    // These keys match the ones onActivityResult reads back from the editor's
                    // result.
                    intent.putParcelableArrayListExtra("DOC_PICTURE_LIST_KEY", batchCardList);
                    intent.putExtra("DOC_NAME_KEY", mIDCardTabHandlerPresenter.getDocumentName());
                    startActivityForResult(intent, REQUEST_CODE_ID_CARD_PREVIEW);
                    break;
                case R.id.id_card_preview_collage_mark_view:
                    if (mIDCardTabHandlerPresenter == null) {
                        break;
                    }
                    // The watermark flag lets the sheet offer removal or addition, and each choice
                    // opens its own dialog below.
                    AntiCounterfeitBottomSheetDialog dialog = AntiCounterfeitBottomSheetDialog.newInstance(this, mIDCardTabHandlerPresenter.isWatermarkSet());
                    dialog.setDialogStateListener(this);
                    dialog.setActionListener(new AntiCounterfeitBottomSheetDialog.ActionListener() {
                        @Override
                        public void onDeleteAntiCounterfeit() {
                            showDeleteWatermarkDialog();
                        }

                        @Override
                        public void onAddAntiCounterfeit() {
                            // Adding starts the edit dialog with no prefilled watermark text.
                            showEditWatermarkDialog("");
                        }


                    });
                    dialog.show();
                    break;
            }
        }

    }


    public void showDeleteWatermarkDialog() {
        DeleteAntiCounterfeitDialog deleteAntiConterfeitDialog = DeleteAntiCounterfeitDialog.newInstance(this);
        deleteAntiConterfeitDialog.setDialogStateListener(this);
        deleteAntiConterfeitDialog.setActionListener(new DeleteAntiCounterfeitDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                // On confirmation the watermark is removed on the background thread, and the
                // loading dialog is hidden once the presenter call returns.
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mIDCardTabHandlerPresenter.removeWaterMarkToIDCard();
                        hideLoadingDialog();
                    }
                });
            }
        });
        deleteAntiConterfeitDialog.show(getSupportFragmentManager(), DeleteAntiCounterfeitDialog.class.getSimpleName());
    }

    public void showEditWatermarkDialog(String watermark) {
        // Set before the dialog opens, so other clicks are blocked while it is shown.
        setWaitingForShowingWindow(true);
        EditAntiConterfeitDialog editAntiConterfeitDialog = EditAntiConterfeitDialog.newInstance(watermark);
        editAntiConterfeitDialog.setDialogStateListener(this);
        editAntiConterfeitDialog.setActionListener(new EditAntiConterfeitDialog.ActionListener() {

            @Override
            public void onEditMarkName(final String watermark) {
                showLoadingDialog();
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The text entered in the dialog goes to the presenter on the background
                        // thread, followed by hiding the loading dialog.
                        mIDCardTabHandlerPresenter.addWaterMarkToIDCard(watermark);
                        hideLoadingDialog();
                    }
                });
            }
        });
        editAntiConterfeitDialog.show(getSupportFragmentManager(), "EditAntiConterfeitDialog");
    }

    /**
     * Starts one HandlerThread on the first call and reuses it afterwards; every posted Runnable
     * runs on that thread, one after another, in posting order.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("IDCardPreviewCollageActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }
        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely, available from API 18, lets messages that are already due run before the
            // loop stops; older versions fall back to quit, which drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            // Cleared so that a later getBackgroundHandler call starts a new thread rather than
            // posting to a stopped looper.
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onSaveDone() {
        hideLoadingDialog();
        // The creation mode picks the next screen: a new document returns to MainActivity and a
        // new page opens the document's view; any other mode only hides the dialog and stays here.
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the screens stacked above an existing instance of the target
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {
            Intent intent = DocumentViewActivity.buildIntentToStartActivity(IDCardPreviewCollageActivity.this, DocCreatorCurrentState.getDocId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onSaveFailed() {
        hideLoadingDialog();
        // Cleared so the user can press save again after the failure message.
        setWaitingForShowingWindow(false);
        Toast.makeText(IDCardPreviewCollageActivity.this, R.string.message_save_document_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefreshPreview(Bitmap previewBitmap) {
        hideLoadingDialog();
        mIdCardPreview.setImageBitmap(previewBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ID_CARD_PREVIEW && resultCode == RESULT_OK) {
            // The editor returns the page list and the possibly renamed document under the same
            // keys this activity sent.
            final ArrayList<PictureTaken> currentBatchCardList = data.getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY");
            mIDCardTabHandlerPresenter.setDocumentName(data.getStringExtra("DOC_NAME_KEY"));
            boolean isChanged = false;
            // ID_CARD compares two entries and PASSPORT compares one, matching the list built in
            // onClick; any other type leaves isChanged false.
            switch (mIDCardTabHandlerPresenter.getType()) {
                case ID_CARD:
                    isChanged = mIDCardTabHandlerPresenter.isChanged(currentBatchCardList.get(0), currentBatchCardList.get(1));
                    break;
                case PASSPORT:
                    isChanged = mIDCardTabHandlerPresenter.isChanged(currentBatchCardList.get(0));
                    break;
            }
            if (isChanged) {
                // Posted through the preview view, so the dialog is shown on the UI thread once
                // this callback has returned.
                mIdCardPreview.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                });
                // Only changed cards trigger an update; an unchanged result just keeps the new
                // name.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mIDCardTabHandlerPresenter.updateCard(currentBatchCardList);
                    }
                });
            }
        } else {
            // Other request codes, and a cancelled editor, go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
