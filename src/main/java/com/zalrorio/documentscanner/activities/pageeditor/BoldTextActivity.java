/*
 * Lets the user paint translucent coloured highlight strokes over one document page and hands the
 * stroke bitmap to BoldTextPresenter to save. initViews creates the presenter, binds the views and
 * then starts loading. Loading and saving are both posted to one lazily created background
 * handler, and the presenter answers a load through onLoaded. The toolbar either sets the pen
 * colour, which also turns drawing on, or switches to hand mode, which lets ZoomView scroll
 * instead. A two-page tutorial overlay can fade in on entry, and the save button stays invisible
 * until that overlay's fade-out ends.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.pageeditor.BoldTextPresenter;
import com.zalrorio.documentscanner.ui.common.RangeSeekBarView;
import com.zalrorio.documentscanner.ui.common.ZoomView;
import com.zalrorio.documentscanner.ui.common.singnaturemodule.HighlightView;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BoldTextViewCallback;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;

public class BoldTextActivity extends LoadingActivity
        implements View.OnClickListener, RangeSeekBarView.OnProgressRangeSeekChanged,
        BoldTextViewCallback {

    /**
     * Intent extra key for the page id; getData reads it with -1 as the fallback when it is
     * absent.
     */
    public static final String PAGE_ID_KEY = "PAGE_ID_KEY";
    public BoldTextPresenter mBoldTextPresenter;
    public HighlightView mHighlightTextBiew;
    ImageView mBtnBack;
    ImageView mBtnCheck;
    private ImageView mBtnBlack;
    private ImageView mBtnBlue;
    private ImageView mBtnRed;
    private ImageView mBtnEsare;
    private ImageView mBtnHand;
    private RangeSeekBarView mSeekbarRanger;
    private ZoomView zoomView;
    /**
     * Created on first use by getBackgroundHandler and reused after that. Load and save share its
     * single thread, so they run one at a time in the order they were posted.
     */
    private Handler mBackgroundHandler;
    public ConstraintLayout mLayouttutorial;
    private ImageView mImageTutorial;
    private TextView mBtnNextTutorial;
    private TextView mDesTutorial;
    /**
     * 0 while the first tutorial page is showing, and 1 once Next has switched to the second page.
     * A Next press while it is 1 fades the overlay out.
     */
    private int tutorialPage;

    @Override
    public int getLayoutId() {
        return R.layout.activity_bold_text;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        mBoldTextPresenter = new BoldTextPresenter(this, this);
        // Views must be bound before getData runs, because getData reads mLayouttutorial and the
        // presenter's callback writes into mHighlightTextBiew.
        funFindViewById();
        getData();
    }

    @Override
    public void onPostCreate() {

    }

    private void getData() {
        // The page loads off the main thread, and the presenter delivers its bitmaps through
        // onLoaded.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                mBoldTextPresenter.load(getIntent().getLongExtra(PAGE_ID_KEY, -1));
                hideLoadingDialog();
            }
        });


        // The tutorial is shown only while the stored flag is false or has never been written,
        // since the default is false.
        if (!PreferencesHelper.get().getBoolean("FIRTS_TIME_BOLD_TEXT", false)) {
            if (mLayouttutorial != null) {
                Animation anim_fade_in = AnimationUtils.loadAnimation(this,
                        R.anim.fade_in);
                anim_fade_in.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // The overlay becomes visible only when the fade-in ends, not when it
                        // starts.
                        mLayouttutorial.setVisibility(View.VISIBLE);
                    }
                });
                mLayouttutorial.startAnimation(anim_fade_in);
                tutorialPage = 0;
            }
        }
    }

    /**
     * Starts the editor for pageId without waiting for a result.
     */
    public static void startActivity(Context mContext, long pageId) {
        Intent intent = new Intent(mContext, BoldTextActivity.class);
        intent.putExtra(PAGE_ID_KEY, pageId);
        mContext.startActivity(intent);
    }


    /**
     * Starts the editor so the caller receives RESULT_OK in onActivityResult when the presenter
     * reports a successful save.
     */
    public static void startActivityForResult(Activity activity, long pageId, int requestCode) {
        Intent intent = new Intent(activity, BoldTextActivity.class);
        intent.putExtra(PAGE_ID_KEY, pageId);
        activity.startActivityForResult(intent, requestCode);
    }

    private void funFindViewById() {
        mHighlightTextBiew = findViewById(R.id.sign_image_view_group);

        mBtnBlack = findViewById(R.id.signature_button_black);
        mBtnBlue = findViewById(R.id.signature_button_blue);
        mBtnRed = findViewById(R.id.signature_button_red);

        mBtnBack = findViewById(R.id.bold_text_back_btn);
        mBtnCheck = findViewById(R.id.bold_text_save_btn);

        mSeekbarRanger = findViewById(R.id.signature_seekbar_line_color);
        mBtnEsare = findViewById(R.id.signature_button_esare);
        mBtnHand = findViewById(R.id.signature_button_hand);
        zoomView = findViewById(R.id.zoom_view);

        mLayouttutorial = findViewById(R.id.bold_text_tutorial_layout);
        mImageTutorial = findViewById(R.id.bold_text_tutorial_img);
        mBtnNextTutorial = findViewById(R.id.bold_text_tutorial_btn_next);
        mDesTutorial = findViewById(R.id.bold_text_tutorial_txt_des);


        // The starting value of 20 matches the starting width of 10, because
        // onProgressRangeSeekChanged halves values above 1 (20 / 2 = 10).
        mSeekbarRanger.setOnProgressRangeSeekChanged(this);
        mSeekbarRanger.setValue(20);
        mHighlightTextBiew.setMinWidth(10);
        mHighlightTextBiew.setHighlightAlpha(100);

        mSeekbarRanger.setAnimated(true, 1000);

        mBtnBack.setOnClickListener(this);
        mBtnEsare.setOnClickListener(this);
        mBtnCheck.setOnClickListener(this);

        mBtnBlack.setOnClickListener(this);
        mBtnBlue.setOnClickListener(this);
        mBtnRed.setOnClickListener(this);
        mBtnHand.setOnClickListener(this);
        mBtnNextTutorial.setOnClickListener(this);

        // The editor opens in black drawing mode, and the save button stays hidden until the
        // tutorial is dismissed.
        mBtnBlack.setSelected(true);
        disableTouchZoomAndScroll();
        mBtnCheck.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears all five tool buttons, including the eraser and hand buttons, so only the button each
     * click case selects next stays marked.
     */
    private void deselectColorButton() {
        mBtnBlack.setSelected(false);
        mBtnBlue.setSelected(false);
        mBtnRed.setSelected(false);
        mBtnEsare.setSelected(false);
        mBtnHand.setSelected(false);
    }

    public void onClick(View v) {
        // Every colour or eraser case turns drawing back on with disableTouchZoomAndScroll, so
        // choosing a colour while in hand mode leaves hand mode.
        switch (v.getId()) {
            case R.id.signature_button_black:
                deselectColorButton();
                disableTouchZoomAndScroll();
                mHighlightTextBiew.setPenColor(ContextCompat.getColor(this, R.color.colorSignatureBlackTrans));
                mBtnBlack.setSelected(true);
                break;
            case R.id.signature_button_blue:
                deselectColorButton();
                disableTouchZoomAndScroll();
                mHighlightTextBiew.setPenColor(ContextCompat.getColor(this, R.color.colorSignatureBlueTrans));
                mBtnBlue.setSelected(true);
                break;
            case R.id.signature_button_red:
                deselectColorButton();
                disableTouchZoomAndScroll();
                mHighlightTextBiew.setPenColor(ContextCompat.getColor(this, R.color.colorSignatureRedTrans));
                mBtnRed.setSelected(true);
                break;
            case R.id.signature_button_esare:
                deselectColorButton();
                disableTouchZoomAndScroll();
                // The eraser sets an opaque white pen rather than one of the translucent colour
                // resources.
                mHighlightTextBiew.setPenColor(Color.WHITE);
                mBtnEsare.setSelected(true);
                break;
            case R.id.signature_button_hand:
                deselectColorButton();
                enableTouchZoomAndScroll();
                mBtnHand.setSelected(true);
                break;
            case R.id.bold_text_tutorial_btn_next:
                // First press: swaps in the second image and text and relabels the button. Second
                // press: fades the overlay out and reveals the save button.
                if (tutorialPage != 1) {
                    mImageTutorial.setImageResource(R.drawable.tutorial_bold_text_img2);
                    mBtnNextTutorial.setText(getResources().getString(R.string.i_got_it));
                    mDesTutorial.setText(getResources().getString(R.string.highlight_text_by_choosing_color));
                    tutorialPage = 1;
                } else {
                    if (mLayouttutorial != null) {
                        Animation anim_fade_out = AnimationUtils.loadAnimation(this,
                                R.anim.fade_out);
                        anim_fade_out.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                mLayouttutorial.setVisibility(View.GONE);
                                mBtnCheck.setVisibility(View.VISIBLE);
                            }
                        });
                        mLayouttutorial.startAnimation(anim_fade_out);
                    }
                }
                break;
            case R.id.bold_text_save_btn:
                // Saving runs on the background thread, after any load still queued there.
                // RESULT_OK is set only when save returns true; otherwise the activity still
                // finishes and leaves the default RESULT_CANCELED.
                getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                        if (mBoldTextPresenter.save(mHighlightTextBiew.getSignatureBitmap())) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        hideLoadingDialog();
                        finish();
                    }
                });
                break;
            case R.id.bold_text_back_btn:
                finish();
                break;
        }
    }


    @Override
    public void onLoaded(Bitmap original, Bitmap pattern) {
        mHighlightTextBiew.setImageBitmap(original);
        // When no stored pattern comes back, only the page image is set and the stroke layer is
        // left as it is.
        if (pattern != null) {
            mHighlightTextBiew.setSignatureBitmap(pattern);
        }
    }

    /**
     * Hand mode: ZoomView may scroll, and the highlight view is disabled so that touches do not
     * draw.
     */
    private void enableTouchZoomAndScroll() {
        zoomView.setCanScroll(true);
        mHighlightTextBiew.setEnabled(false);
    }


    private void disableTouchZoomAndScroll() {
        zoomView.setCanScroll(false);
        mHighlightTextBiew.setEnabled(true);
    }


    /**
     * Starts a HandlerThread on the first call and keeps a Handler on its looper. Every later call
     * returns that same handler.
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
            // quitSafely lets messages that are already due finish and drops the rest, so the
            // thread is stopped only if it was ever created.
            mBackgroundHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onProgressRangeSeekChanged(SeekBar seekBar, int progress) {
        // Halves the pen width for progress above 1, for example 30 gives 15. Progress 0 and 1 are
        // passed through as they are.
        if (progress > 1) {
            mHighlightTextBiew.setMinWidth(progress / 2);
        } else {
            mHighlightTextBiew.setMinWidth(progress);
        }
    }
}
