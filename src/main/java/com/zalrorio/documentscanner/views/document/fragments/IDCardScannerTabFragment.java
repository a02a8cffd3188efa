/*
 * Runs the ID-card tab: a tutorial where the user picks ID card or passport, then a focus frame
 * over the camera with an optional front or back caption. The click handler keeps mCurrentMode,
 * the two selection markers and the tutorial image in step. The make-it-now button hides the
 * tutorial and reports the chosen mode through Callback. showIntroductionView resets the tutorial
 * to ID-card mode; if the fragment is not yet visible, a flag defers it and onResume replays it.
 * getCameraFocusView returns null, so the base class's tap-to-focus indicator never appears on
 * this tab.
 */
package com.zalrorio.documentscanner.views.document.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.ui.common.CameraFocusView;
import com.zalrorio.documentscanner.ui.common.camera.CameraSourcePreview;

public class IDCardScannerTabFragment extends DocCreatorFragment implements
        View.OnClickListener {

    private TextView mBtnMakeitNow;
    private ConstraintLayout mBtnIdcard;
    private ConstraintLayout mBtnPassport;
    private View mViewSelect1;
    private View mViewSelect2;
    private ImageView mImgTutorial;
    private Callback mIDCardFragmentCallback;

    public ConstraintLayout mFocusView;
    public TextView mFocusTextView;
    private ConstraintLayout mLayoutTutorial;
    /**
     * Set when showIntroductionView is called while the fragment is not visible; cleared once the
     * tutorial is actually shown.
     */
    private boolean mWaitingForShowingIntroductionView = false;

    private CameraFocusView mCameraFocusView;
    /**
     * Reported by the make-it-now button. Only the two choice buttons change it, and
     * showIntroductionView resets it to ID_CARD.
     */
    private Mode mCurrentMode = Mode.ID_CARD;

    public enum Mode {
        PASSPORT,
        ID_CARD
    }

    public interface Callback {
        void onModeSelected(Mode mode);
    }

    public IDCardScannerTabFragment() {
    }

    private IDCardScannerTabFragment(CameraSourcePreview cameraSourcePreview) {
        super(cameraSourcePreview);
    }

    public static IDCardScannerTabFragment getInstance(CameraSourcePreview cameraSourcePreview) {
        Bundle args = new Bundle();


        IDCardScannerTabFragment fragment = new IDCardScannerTabFragment(cameraSourcePreview);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        findViewById(view);
    }

    private void findViewById(View view) {
        mBtnIdcard = view.findViewById(R.id.trash_idcard_btn);
        mBtnPassport = view.findViewById(R.id.trash_passport_btn);
        mBtnMakeitNow = view.findViewById(R.id.trash_makeitnow_btn);
        mViewSelect1 = view.findViewById(R.id.view_select1);
        mViewSelect2 = view.findViewById(R.id.view_select2);
        mImgTutorial = view.findViewById(R.id.imageView4);
        mFocusTextView = view.findViewById(R.id.id_card_focus_text_view);
        mFocusView = view.findViewById(R.id.id_card_focus_view);
        mLayoutTutorial = view.findViewById(R.id.trash_tutorial_parent_layout);
        mCameraFocusView = view.findViewById(R.id.pdf_scanner_camera_focus_view);
        mBtnIdcard.setOnClickListener(this);
        mBtnPassport.setOnClickListener(this);
        mBtnMakeitNow.setOnClickListener(this);
        // The focus frame starts invisible until one of the show methods is called.
        hiddenFocusView();
    }

    public void setIDCardFragmentCallback(Callback callback) {
        this.mIDCardFragmentCallback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trash_idcard_btn:
                // Each choice leaves exactly one selection marker visible: mViewSelect1 for ID
                // card, mViewSelect2 for passport.
                mImgTutorial.setImageResource(R.drawable.idcard_tutorial_img);
                mViewSelect1.setVisibility(View.VISIBLE);
                mViewSelect2.setVisibility(View.GONE);
                mCurrentMode = Mode.ID_CARD;
                break;
            case R.id.trash_passport_btn:
                mImgTutorial.setImageResource(R.drawable.book_tab_ic_passport_tutorial);
                mViewSelect1.setVisibility(View.GONE);
                mViewSelect2.setVisibility(View.VISIBLE);
                mCurrentMode = Mode.PASSPORT;
                break;
            case R.id.trash_makeitnow_btn:
                // The tutorial is hidden even without a callback; the mode is reported only if a
                // callback is set.
                mLayoutTutorial.setVisibility(View.GONE);
                if (mIDCardFragmentCallback != null) {
                    mIDCardFragmentCallback.onModeSelected(mCurrentMode);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a request made while the fragment was not visible. showIntroductionView checks
        // visibility again, so a request that still cannot be shown stays pending.
        if (mWaitingForShowingIntroductionView) {
            showIntroductionView();
        }
    }

    public void showIntroductionView() {
        // isVisible is false until the fragment is added and its view is shown, so the request
        // waits for onResume.
        if (!isVisible()) {
            mWaitingForShowingIntroductionView = true;
            return;
        }

        mWaitingForShowingIntroductionView = false;
        // Each view is null-checked, so a missing view is skipped instead of throwing.
        if (mLayoutTutorial != null) {
            mLayoutTutorial.setVisibility(View.VISIBLE);
        }
        if (mFocusView != null) {
            mFocusView.setVisibility(View.INVISIBLE);
        }
        if (mViewSelect1 != null) {
            mViewSelect1.setVisibility(View.VISIBLE);
        }
        if (mViewSelect2 != null) {
            mViewSelect2.setVisibility(View.GONE);
        }
        if (mImgTutorial != null) {
            mImgTutorial.setImageResource(R.drawable.idcard_tutorial_img);
        }
        // Matches the markers and image just set, so the tutorial always reopens on ID card,
        // whatever was chosen before.
        mCurrentMode = Mode.ID_CARD;
    }


    /**
     * Passport shows the frame without the front or back caption.
     */
    public void showPassportFocusView() {
        mFocusView.setVisibility(View.VISIBLE);
        mFocusTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * The caption names the side of the card to present: front when isFrontCard is true, back
     * otherwise.
     */
    public void showIDCardFocusView(boolean isFrontCard) {
        mFocusTextView.setVisibility(View.VISIBLE);
        if (isFrontCard) {
            mFocusTextView.setText(R.string.id_card_front_card);
        } else {
            mFocusTextView.setText(R.string.id_card_back_card);
        }
        mFocusView.setVisibility(View.VISIBLE);
    }

    public void hiddenFocusView() {
        mFocusView.setVisibility(View.INVISIBLE);
    }

    public void hiddenFocusTextView() {
        // post queues the change to run on the UI thread, so this method and showFocusTextView may
        // be called from other threads. Both leave the frame visible and differ only in whether
        // the caption shows.
        mFocusTextView.post(new Runnable() {
            @Override
            public void run() {
                mFocusView.setVisibility(View.VISIBLE);
                mFocusTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showFocusTextView() {
        mFocusTextView.post(new Runnable() {
            @Override
            public void run() {
                mFocusView.setVisibility(View.VISIBLE);
                mFocusTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.fragment_id_card_scanner_layout;
    }

    @Override
    public CameraFocusView getCameraFocusView() {
        return null;
    }
}
