/*
 * Adds text recognition to the batch document preview screen. An OCR button, visible only in VIEW
 * mode, opens a bottom sheet that offers local recognition, cloud recognition or viewing existing
 * results. Recognition requests and the building of the result list are posted to the background
 * handler and handled by the OCR presenter. The onOCRStarting, onOCRRecognizing,
 * onOCRRecognizedDone and onOCRFailed callbacks drive a progress dialog and then open the result
 * screen. Cloud recognition is gated by the remaining OCR usage from Authentication. Several
 * actions set the waiting-for-window flag, and onClick drops every click while that flag is set.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.tapi.cam.textrecognizer.TextRecognizer;
import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchDocPreviewerPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchOCRPreviewerPresenter;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchOcrPreviewerCallback;
import com.zalrorio.documentscanner.views.common.dialogs.DocumentCreatorProcessingDialog;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.RecognizeBottomSheetDialog;

import java.util.ArrayList;

public class BatchOCRListPreviewActivity extends BatchDocsPreviewActivity implements BatchOcrPreviewerCallback, RecognizeBottomSheetDialog.ActionListener {

    /**
     * OCR button; its clicks are routed to this activity's onClick by bindEvents.
     */
    private LinearLayout mOcrRecognizerView;
    /**
     * Matched in onActivityResult to pick out the result screen's reply; any other request code
     * goes to the superclass.
     */
    private static final int REQUEST_CODE_FOR_STARTING_OCR_RECOGNITION_RESULT_ACTIVITY = 1;
    /**
     * The same object newPresenter hands to the superclass, kept with its OCR type so recognition
     * calls are available here.
     */
    public BatchOCRPreviewerPresenter mBatchOCRPreviewerPresenter;
    /**
     * Progress dialog for the current recognition run; null until the first onOCRStarting, and
     * replaced on each later one.
     */
    private DocumentCreatorProcessingDialog mOCRProcessingDialog;

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Assigned before super.initViews so the field is already set for changeMode and
        // bindEvents, which both dereference it.
        mOcrRecognizerView = (LinearLayout) findViewById(R.id.doc_candidate_page_list_viewer_ocr_view);
        super.initViews(savedInstanceState);
    }

    @Override
    public void changeMode(Mode mode) {
        // The base class switches mode first; INVISIBLE hides the OCR button but keeps its layout
        // space in other modes.
        super.changeMode(mode);
        if (mode == Mode.VIEW) {
            mOcrRecognizerView.setVisibility(View.VISIBLE);
        } else {
            mOcrRecognizerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // While a window is pending, the click is ignored entirely, superclass handling included.
        if (!isWaitingForShowingWindow()) {
            super.onClick(view);
            switch (view.getId()) {
                case R.id.doc_candidate_page_list_viewer_ocr_view: {
                    // Set before the sheet appears so a second tap cannot open another one; the
                    // sheet reports its state back through this activity.
                    setWaitingForShowingWindow(true);
                    RecognizeBottomSheetDialog recognizeBottomSheetDialog = RecognizeBottomSheetDialog.newInstate(this, this);
                    // Tells the sheet whether the presenter finds recognized text for every taken
                    // picture.
                    recognizeBottomSheetDialog.setHasResult(mBatchOCRPreviewerPresenter.allPictureTakenFilledORCText());
                    recognizeBottomSheetDialog.setDialogStateListener(this);
                    recognizeBottomSheetDialog.show();
                    break;
                }
            }
        }
    }

    @Override
    public void onViewRecognizeResult() {
        // Blocks clicks while the result screen is being prepared and opened.
        setWaitingForShowingWindow(true);
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The presenter builds the result list on the background thread, and the screen is
                // started from there with request code 1.
                OCRRecognitionResultActivity.startActivityForResult(
                        BatchOCRListPreviewActivity.this,
                        mBatchOCRPreviewerPresenter.buildOCRResultList(), REQUEST_CODE_FOR_STARTING_OCR_RECOGNITION_RESULT_ACTIVITY);

            }
        });
    }

    @Override
    public void onLocalFastRecognition() {
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Local recognition runs on the background handler's thread, not the UI thread.
                mBatchOCRPreviewerPresenter.recognizeOCR(TextRecognizer.Type.LOCAL);
            }
        });
    }

    @Override
    public void onCloudORC() {
        // A remaining count of zero or below shows the upgrade dialog instead. For example, 0
        // opens the dialog, and 3 posts recognition with Type.COULD.
        if (Authentication.getInstance().getRemainingOCRUsingTime() <= 0) {
            setWaitingForShowingWindow(true);
            showUpgradeDialog();
        } else {
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    mBatchOCRPreviewerPresenter.recognizeOCR(TextRecognizer.Type.COULD);
                }
            });
        }
    }

    /**
     * Loops the arrow back and forth without end: each animation's end listener starts the other
     * one, giving right, left, right and so on.
     */
    private void setAnimation(final ImageView imageView) {
        final Animation animation_slide_to_right = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_to_right);
        final Animation animation_slide_to_left = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_to_left);
        imageView.startAnimation(animation_slide_to_right);
        animation_slide_to_right.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(animation_slide_to_left);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation_slide_to_left.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(animation_slide_to_right);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Upgrade prompt: a full-screen, untitled dialog with a transparent background around the
     * payment layout.
     */
    private void showUpgradeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_layout_payment_vip);
        ImageView imageViewArrowVip = dialog.findViewById(R.id.iv_vip_member_arrow);
        ImageView imageViewClose = dialog.findViewById(R.id.iv_dialog_close);
        LinearLayout linearLayoutLater = dialog.findViewById(R.id.ll_continue);
        // This row opens the payment screen and leaves the dialog open behind it.
        linearLayoutLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BatchOCRListPreviewActivity.this, TopGrossingPaymentActivity.class));
            }
        });
        setAnimation(imageViewArrowVip);
        // The window animation style is set before show() so it applies when the dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon is the dialog's own way out; it only dismisses the dialog.
                dialog.dismiss();
            }
        });
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        // Adds the OCR button to the listeners the base class binds.
        mOcrRecognizerView.setOnClickListener(this);
    }

    @Override
    public BatchDocPreviewerPresenter newPresenter() {
        // Stored in the field before returning so the OCR handlers in this class can reach the
        // OCR-specific presenter.
        mBatchOCRPreviewerPresenter = new BatchOCRPreviewerPresenter(this, this);
        return mBatchOCRPreviewerPresenter;
    }

    @Override
    public void onOCRRecognizedDone(ArrayList<ArrayList<String>> result) {
        // Guarded because the dialog exists only once onOCRStarting has run.
        if (mOCRProcessingDialog != null) {
            mOCRProcessingDialog.dismiss();
        }
        // The result argument is not read; onViewRecognizeResult asks the presenter to rebuild the
        // list.
        onViewRecognizeResult();
    }

    @Override
    public void onOCRFailed(Exception e) {
        if (mOCRProcessingDialog != null) {
            mOCRProcessingDialog.dismiss();
        }
        // Shows the exception's toString() text to the user.
        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onOCRRecognizing(int count, int totalPage) {
        // Reports the number of finished pages; the total was fixed when the dialog was built.
        mOCRProcessingDialog.setCountFileDone(count);
    }

    @Override
    public void onOCRStarting(int totalPage) {
        // Dismisses any earlier progress dialog so only one is on screen.
        if (mOCRProcessingDialog != null) {
            mOCRProcessingDialog.dismiss();
        }
        mOCRProcessingDialog = new DocumentCreatorProcessingDialog.Builder(totalPage)
                .setTitle(getString(R.string.ocr_recognizing)).build();
        setWaitingForShowingWindow(true);
        mOCRProcessingDialog.setDialogStateListener(this);
        // Back and outside taps cannot close it; cancelling goes through the listener, which asks
        // the presenter to stop.
        mOCRProcessingDialog.setCancelable(false);
        mOCRProcessingDialog.setListener(new DocumentCreatorProcessingDialog.DocumentProcessingDialogListener() {
            @Override
            public void onDocumentProcessingDialogCancelled() {
                mBatchOCRPreviewerPresenter.cancelRecognizingOCR();
            }
        });
        mOCRProcessingDialog.show(getSupportFragmentManager(), "DocumentProcessingDialo");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only replies to request code 1 are handled here.
        if (requestCode == REQUEST_CODE_FOR_STARTING_OCR_RECOGNITION_RESULT_ACTIVITY) {
            // If the user modified ocr text, update the data for presenter
            if (resultCode == RESULT_OK && data != null) {
                // Raw list read from the "ORC_RESULT_KEY" extra. A cancelled result, missing data
                // or a missing extra leaves the presenter's list unchanged.
                ArrayList updatedOrcData = data.getParcelableArrayListExtra("ORC_RESULT_KEY");
                if (updatedOrcData != null) {
                    mBatchOCRPreviewerPresenter.updateOrcResultList(updatedOrcData);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_batch_ocr_list_preview;
    }

}
