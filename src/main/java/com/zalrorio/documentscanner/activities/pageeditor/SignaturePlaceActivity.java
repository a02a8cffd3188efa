/*
 * Places a captured signature image onto a document page, recolours it, and saves the result.
 * loadPage reads the page id and signature path from the intent, loads the page through the
 * presenter, and shows the page's mixed image with the signature in SignatureEditView. The colour
 * buttons replace the signature bitmap with a recoloured copy and keep one button marked as
 * selected. On OK the screen first checks Authentication.isUsableSignature. If it passes,
 * placeSignature turns the edit view's crop rectangle into a four-corner FloatingImage on the
 * PageItem, asks the presenter to sign and update the page, and finishes with OK or CANCELED
 * depending on that result. If it fails, an upgrade dialog opens instead, with a link to the
 * payment screen.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.TopGrossingPaymentActivity;
import com.zalrorio.documentscanner.model.core.Authentication;
import com.zalrorio.documentscanner.model.core.ImageEditor;
import com.zalrorio.documentscanner.model.core.LocalStorageManager;
import com.zalrorio.documentscanner.model.entities.FloatingImage;
import com.zalrorio.documentscanner.presenters.pageeditor.SignaturePacePresenter;
import com.zalrorio.documentscanner.ui.common.SignatureEditView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageItem;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;

public class SignaturePlaceActivity extends LoadingActivity implements View.OnClickListener {

    public static final String EXTRA_PAGE_ID = "EXTRA_PAGE_ID";
    public static final String EXTRA_SIGNATURE_PATH = "EXTRA_SIGNATURE_PATH";

    /**
     * Holds -1 when the intent has no page id. loadPage loads a page only for values above -1.
     */
    private long pageId;
    /**
     * Set only when the intent passes the checks in loadPage. It becomes the image path of the
     * placed FloatingImage.
     */
    private String signaturePath;
    private ImageView buttonCancel;
    private ImageView buttonOk;
    private SignatureEditView editView;
    private ImageView buttonBlack;
    private ImageView buttonBlue;
    private ImageView buttonRed;

    /**
     * Created in loadPage. placeSignature reads the page item from it.
     */
    private SignaturePacePresenter presenter;

    private static final String TAG = "SignaturePlaceActivity";

    public static void startActivityForResult(Activity activity, long pageId, String signaturePath, int requestCode) {
        Intent intent = new Intent(activity, SignaturePlaceActivity.class);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_SIGNATURE_PATH, signaturePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Clears all three colour buttons so that the caller can then mark exactly one of them.
     */
    private void deselectColorButton() {
        buttonBlack.setSelected(false);
        buttonBlue.setSelected(false);
        buttonRed.setSelected(false);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        buttonCancel = findViewById(R.id.signature_place_button_cancel);
        buttonOk = findViewById(R.id.signature_place_button_ok);
        editView = findViewById(R.id.signature_place_edit_view);

        buttonBlack = findViewById(R.id.signature_button_black);
        buttonBlue = findViewById(R.id.signature_button_blue);
        buttonRed = findViewById(R.id.signature_button_red);

        // Marks black as selected at start. The signature bitmap is not recoloured here.
        buttonBlack.setSelected(true);
        }

    @Override
    public void bindEvents() {
        super.bindEvents();

        buttonCancel.setOnClickListener(this);
        buttonOk.setOnClickListener(this);
        buttonBlue.setOnClickListener(this);
        buttonBlack.setOnClickListener(this);
        buttonRed.setOnClickListener(this);

    }

    @Override
    public void onPostCreate() {
        // loadPage writes into editView, so it relies on initViews having already assigned that
        // view.
        loadPage();
    }

    private void loadPage() {
        presenter = new SignaturePacePresenter(this);

        if (getIntent() != null) {
            pageId = getIntent().getLongExtra(EXTRA_PAGE_ID, -1);
            String path = getIntent().getStringExtra(EXTRA_SIGNATURE_PATH);

            // Loads the page only with a page id of 0 or more and a non-empty signature path.
            // Otherwise the edit view stays empty and signaturePath stays null.
            if (pageId > -1 && path != null && !path.isEmpty()) {
                presenter.load(pageId);
                signaturePath = path;

                // getPageItem is read straight after load, so the page is expected to be available
                // as soon as load returns.
                editView.setImageBitmap(LocalStorageManager.get().readImage(presenter.getPageItem().getMixedImagePath()));
                editView.setSignatureBitmap(LocalStorageManager.get().readImage(path));
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_signature_place;
    }

    /**
     * Builds a full-screen dialog with a transparent background and a looping arrow animation.
     * "Continue" opens TopGrossingPaymentActivity without dismissing the dialog; only the close
     * icon dismisses it.
     */
    private void showUpgradeDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_layout_payment_vip);
        final ImageView arrow = (ImageView) dialog.findViewById(R.id.iv_vip_member_arrow);

        ImageView close = dialog.findViewById(R.id.iv_dialog_close);

        LinearLayout continueWithPlus = dialog.findViewById(R.id.ll_continue);

        continueWithPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignaturePlaceActivity.this, TopGrossingPaymentActivity.class));
            }
        });

        setAnimation(arrow);

        // The window animation style is set before show so that it applies to the dialog's
        // entrance.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Each animation's end handler starts the other one, so the arrow alternates between sliding
     * right and sliding left with no stop condition in this code.
     */
    private void setAnimation(final ImageView arrow) {

        final Animation outToRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_right);
        final Animation inFromRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_to_left);
        arrow.startAnimation(outToRightAnimation);

        outToRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                arrow.startAnimation(inFromRightAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        inFromRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                arrow.startAnimation(outToRightAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signature_place_button_cancel:
                onBackPressed();
                break;
            case R.id.signature_place_button_ok:
                // Only users for whom isUsableSignature is true get to place the signature.
                // Everyone else sees the upgrade dialog and stays on this screen.
                if (Authentication.getInstance().isUsableSignature()) {
                    if (placeSignature()) {
                        Bundle data = new Bundle();
                        data.putLong(EXTRA_PAGE_ID, pageId);
                        // The OK result carries no intent data.
                        setResult(RESULT_OK);
                    } else {
                        // A failed placement still finishes the screen, with RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                    }

                    finish();
                } else {
                    setWaitingForShowingWindow(true);
                    showUpgradeDialog();

                }
                break;
            case R.id.signature_button_black:
                // Each colour button recolours whatever bitmap the view currently holds, so a new
                // colour is applied to the previously recoloured image rather than to the file on
                // disk.
                editView.setSignatureBitmap(ImageEditor.changeSignatureImage(editView.getSignatureBitmap(), getResources().getColor(R.color.colorSignatureBlack)));
                deselectColorButton();
                buttonBlack.setSelected(true);
                break;
            case R.id.signature_button_blue:
                editView.setSignatureBitmap(ImageEditor.changeSignatureImage(editView.getSignatureBitmap(), getResources().getColor(R.color.colorSignatureBlue)));
                deselectColorButton();
                buttonBlue.setSelected(true);
                break;
            case R.id.signature_button_red:
                editView.setSignatureBitmap(ImageEditor.changeSignatureImage(editView.getSignatureBitmap(), getResources().getColor(R.color.colorSignatureRed)));
                deselectColorButton();
                buttonRed.setSelected(true);

                break;
        }
    }

    /**
     * Builds the four corners from the axis-aligned rectangle returned by crop. For example, rect
     * (10,20,110,70) gives top-left (10,20), top-right (110,20), bottom-left (10,70) and
     * bottom-right (110,70). The parent size is the edit view's bitmap size, so these coordinates
     * are relative to that bitmap. Returns whatever signAndUpdatePage reports, and onClick turns
     * that into the result code.
     */
    private boolean placeSignature() {
        Rect rect = editView.crop();

        PageItem pageItem = presenter.getPageItem();
        FloatingImage floatingImage = new FloatingImage();
        floatingImage.setImagePath(signaturePath);
        floatingImage.setTopLeft(new Point(rect.left, rect.top));
        floatingImage.setBottomRight(new Point(rect.right, rect.bottom));
        floatingImage.setBottomLeft(new Point(rect.left, rect.bottom));
        floatingImage.setTopRight(new Point(rect.right, rect.top));
        floatingImage.setParentWidth(editView.getBitmap().getWidth());
        floatingImage.setParentHeight(editView.getBitmap().getHeight());
        pageItem.setSignatureImage(floatingImage);
        Log.d(TAG, "placeSignature: "+rect.left+"   "+rect.top+
                "  "+ rect.right + "  "+rect.bottom+ " || "+ editView.getBitmap().getWidth()+"  "+editView.getBitmap().getHeight());


        return presenter.signAndUpdatePage(pageItem, editView.getSignatureBitmap());
    }

    @Override
    public void onBackPressed() {
        // Sets CANCELED before the base back handling so that the caller sees a cancel.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
