/*
 * Runs a single-page editing screen: it builds a presenter for the captured page on a lazily
 * created background HandlerThread, then shows the preview, a horizontal list of color modes and
 * three effect sliders, and lets the user rotate, reset, rename, delete or save the page. Slow
 * presenter work (load, rotateLeft, reset, selectMode, save and the slider adjustments) is posted
 * to that single background thread, usually behind a loading dialog. This activity is handed to
 * the presenter and receives results through onReady, onRefreshPreview and onLoadingFailed, which
 * hide the dialog. The color-mode list and the effect-modification group share one area; the
 * modify button and back toggle between them.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.presenters.pageeditor.SinglePageColorSelectorPresenter;
import com.zalrorio.documentscanner.ui.common.RangeSeekBarView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PageColorModeItem;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.SinglePageModeSelectorCallback;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.common.base.LoadingActivity;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.pageeditor.adapters.PageColorModeListAdapter;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeletePageConfirmDialog;

import java.util.List;

/**
 * Acts as its own click listener, color-mode item listener, dialog state listener and slider
 * listener, so every user event on this screen lands in one of the methods below.
 */
public class SinglePageModeSelectorActivity
        extends LoadingActivity
        implements SinglePageModeSelectorCallback,
                   View.OnClickListener,
                   PageColorModeListAdapter.OnItemListener,
                   BaseDialog.DialogStateListener,
                   RangeSeekBarView.OnProgressRangeSeekChanged {

    /**
     * Log tag; the only use here is the message logged when a click arrives before the presenter
     * exists.
     */
    private static final String TAG                       = "DocColorAdjustment";
    /**
     * Callers must put a PictureTaken parcelable under this extra key; initViews reads it when it
     * builds the presenter.
     */
    public static final  String DOC_PICTURE_KEY = "PICTURE_TAKEN_KEY";

    private LinearLayout            mCropView;
    private LinearLayout            mRotateView;
    private LinearLayout            mModifyView;
    private LinearLayout            mDeleteView;
    private RecyclerView            mColorModeRecyclerView;
    private ImageView               mPreviewImage;
    private TextView                mEffectNameView, mEffectValueView;
    private PageColorModeListAdapter mPageColorModeListAdapter;
    /**
     * The three sliders are given a maximum of 100 in onReady, and their current progress is read
     * when the matching adjust runnable runs.
     */
    public  RangeSeekBarView        mSeekBarBrightness;
    public  RangeSeekBarView        mSeekBarContrast;
    public  RangeSeekBarView        mSeekBarDetails;
    /**
     * Its visibility is the screen's mode flag: GONE means the color-mode list is shown.
     * onBackPressed and onProgressRangeSeekChanged both branch on it.
     */
    private ConstraintLayout        mEffectModificationGroupView;
    public  ImageView               mResetView;
    private ImageView               mBackView;
    private ImageView               mEditDocNameView, mSaveView;
    public  TextView                mDocumentNameView;
    private ImageView               mModifyIconView;
    private TextView                mModifyTitleView;
    /**
     * Created on the first getBackgroundHandler call and quit and cleared in onDestroy. Because it
     * wraps one thread, posted tasks run one at a time in the order they were posted.
     */
    private Handler mBackgroundHandler;

    private ImageView mImgContrast, mImgBrightness, mImgDetails;
    /**
     * Text label beside the reset icon. Clicking it forwards to the icon, and both are disabled
     * while the reset animation and reset run.
     */
    public TextView mTxtRefesh;

    //presenter.
    public SinglePageColorSelectorPresenter mPageColorAdjustmentPresenter;

    @Override
    public int getLayoutId() {
        // Layout resource this activity inflates; the views looked up in initViews must exist in
        // it.
        return R.layout.activity_single_mode_selector;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Below API 26 the screen is locked to portrait; from 26 on, whatever orientation the
        // manifest or system gives is kept.
        super.onCreate(savedInstanceState);
		//set orientation for android smaller than O
			 //O=API26
			 if(Build.VERSION.SDK_INT < 26) {
			   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 }
    }

    /**
     * Intentionally left empty; all setup happens in initViews and bindEvents.
     */
    @Override
    public void onPostCreate() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Only views are looked up here. Most listeners are attached in bindEvents, but the reset
        // label gets its click listener immediately below.
        mCropView = (LinearLayout) findViewById(R.id.page_color_adjustment_crop_view);
        mRotateView = (LinearLayout) findViewById(R.id.page_color_adjustment_rotate_view);
        mModifyView = (LinearLayout) findViewById(R.id.page_color_adjustment_modify_view);
        mDeleteView = (LinearLayout) findViewById(R.id.page_color_adjustment_delete_view);

        mTxtRefesh= (TextView) findViewById(R.id.page_color_adjustment_txt_reset);
        mTxtRefesh.setOnClickListener(this);
        mColorModeRecyclerView = (RecyclerView) findViewById(R.id.page_color_adjustment_color_mode_list_view);
        mPreviewImage = (ImageView) findViewById(R.id.page_color_adjustment_image_preview);
        mResetView = (ImageView) findViewById(R.id.page_color_adjustment_iv_reset);
        mEffectNameView = (TextView) findViewById(R.id.page_color_adjustment_tv_effect_name);
        mEffectValueView = (TextView) findViewById(R.id.page_color_adjustment_tv_effect_value);
        mSeekBarContrast = (RangeSeekBarView) findViewById(R.id.page_color_adjustment_contrast_seekbar);
        mSeekBarContrast.setAnimated(true, 1000);
        mSeekBarBrightness = (RangeSeekBarView) findViewById(R.id.page_color_adjustment_brightness_seekbar);
        mSeekBarBrightness.setAnimated(true, 1000);
        mSeekBarDetails = (RangeSeekBarView) findViewById(R.id.page_color_adjustment_details_seekbar);
        mSeekBarDetails.setAnimated(true, 1000);
        mEffectModificationGroupView = (ConstraintLayout) findViewById(R.id.page_color_adjustment_effect_modification_group_view);
        mBackView = (ImageView) findViewById(R.id.abs_batch_pages_back_view);
        mEditDocNameView = (ImageView) findViewById(R.id.abs_batch_pages_doc_name_view);
        mSaveView = (ImageView) findViewById(R.id.abs_batch_pages_save_all_view);
        mDocumentNameView = (TextView) findViewById(R.id.abs_batch_pages_document_name);
        mModifyIconView = (ImageView) findViewById(R.id.page_color_adjustment_modify_icon_view);
        mModifyTitleView = (TextView) findViewById(R.id.page_color_adjustment_modify_title_view);
        mImgContrast= (ImageView) findViewById(R.id.page_color_adjustment_img_contrast);
        mImgBrightness= (ImageView) findViewById(R.id.page_color_adjustment_img_brightness);
        mImgDetails= (ImageView) findViewById(R.id.page_color_adjustment_img_details);
        // The loading dialog shown here is dismissed by onReady or onLoadingFailed once the
        // presenter reports back.
        showLoadingDialog();
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // The presenter is built off the main thread from the PictureTaken extra, and this
                // activity is passed in both the first and the third argument positions. Until
                // this runs, mPageColorAdjustmentPresenter is null.
                mPageColorAdjustmentPresenter = new SinglePageColorSelectorPresenter(SinglePageModeSelectorActivity.this,
                        (PictureTaken) getIntent().getParcelableExtra(DOC_PICTURE_KEY),
                        SinglePageModeSelectorActivity.this);
                mPageColorAdjustmentPresenter.load();
            }
        });

    }

    @Override
    public void bindEvents() {
        mCropView.setOnClickListener(this);
        mRotateView.setOnClickListener(this);
        mModifyView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
        mResetView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mEditDocNameView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mSeekBarContrast.setOnProgressRangeSeekChanged(this);
        mSeekBarBrightness.setOnProgressRangeSeekChanged(this);
        mSeekBarDetails.setOnProgressRangeSeekChanged(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the background load has created the presenter are logged and
        // dropped. Later branches skip clicks while a dialog is pending.
        if (mPageColorAdjustmentPresenter == null) {
            Log.d(TAG, "unable to handle click event cause the presenter is null");
        } else if (isWaitingForShowingWindow()) {
            //disable all event
        } else {
            // Dispatch is by view id, so one handler serves the tool bar, the header buttons and
            // both reset controls.
            switch (v.getId()) {
                case R.id.page_color_adjustment_crop_view: {
                    // Crop only finishes this activity, which returns the user to whatever screen
                    // started it.
                    this.finish();
                    break;
                }
                case R.id.page_color_adjustment_rotate_view: {
                    // Rotation runs on the background thread behind the loading dialog, and the
                    // dialog is hidden once rotateLeft returns.
                    showLoadingDialog();
                    getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mPageColorAdjustmentPresenter.rotateLeft();
                                hideLoadingDialog();
                            }
                        });

                    break;
                }

                case R.id.abs_batch_pages_back_view: {
                    // Goes through onBackPressed so that an open effect panel is closed before the
                    // screen is left.
                    onBackPressed();
                    break;
                }
                case R.id.page_color_adjustment_modify_view: {
                    // Opening the effect panel hides the mode list, turns the modify button white,
                    // labels the value with Brightness and loads all three sliders from the
                    // presenter. getConstantValue feeds the contrast slider.
                    if (mEffectModificationGroupView.getVisibility() == View.GONE) {
                        mModifyIconView.setColorFilter(Color.parseColor("#FFFFFF"));
                        mModifyTitleView.setTextColor(Color.parseColor("#FFFFFF"));

                        mColorModeRecyclerView.setVisibility(View.GONE);
                        mEffectNameView.setText(
                                this.getString(R.string.page_color_adjustment_effect_name_brightness) + " :");
                        mEffectValueView.setText(String.valueOf(mPageColorAdjustmentPresenter.getBrightnessValue()));
                        // Progress is set while the group is still GONE.
                        // onProgressRangeSeekChanged ignores calls while GONE, so any callback
                        // these calls fire posts no adjustment.
                        mSeekBarBrightness.setProgress(mPageColorAdjustmentPresenter.getBrightnessValue());
                        mSeekBarContrast.setProgress(mPageColorAdjustmentPresenter.getConstantValue());
                        mSeekBarDetails.setProgress(mPageColorAdjustmentPresenter.getSharpenedValue());
                        mEffectModificationGroupView.setVisibility(View.VISIBLE);

                    } else {

                        // Closing the panel does the reverse: the modify button goes back to gray
                        // and the mode list is shown again.
                        mModifyIconView.setColorFilter(Color.parseColor("#AAAAAA"));
                        mModifyTitleView.setTextColor(Color.parseColor("#AAAAAA"));

                        mColorModeRecyclerView.setVisibility(View.VISIBLE);
                        mEffectModificationGroupView.setVisibility(View.GONE);
                    }
                    break;
                }
                case R.id.page_color_adjustment_iv_reset: {
                    // Reset first plays a rotation on the reset icon. Its listener disables both
                    // reset controls when the animation starts and does the actual reset only
                    // after it ends.
                    Animation rotation = AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.rotate_view);
                    rotation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mResetView.setEnabled(false);
                            mTxtRefesh.setEnabled(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The presenter reset runs on the background thread. The sliders are
                            // then refreshed by posting to a view, which runs on the main thread
                            // where views may be touched.
                            getBackgroundHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mPageColorAdjustmentPresenter.reset();
                                    mSeekBarBrightness.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSeekBarBrightness.setProgress(mPageColorAdjustmentPresenter.getBrightnessValue());
                                            mSeekBarContrast.setProgress(mPageColorAdjustmentPresenter.getConstantValue());
                                            mSeekBarDetails.setProgress(mPageColorAdjustmentPresenter.getSharpenedValue());

                                            // The reset controls are re-enabled only after the
                                            // sliders show the reset values, so a second reset
                                            // cannot start halfway through.
                                            mResetView.setEnabled(true);
                                            mTxtRefesh.setEnabled(true);

                                        }
                                    });
                                }
                            });

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Starting the animation is what triggers the listener above; nothing is reset
                    // until it finishes.
                    mResetView.startAnimation(rotation);

                    break;
                }
                case R.id.abs_batch_pages_save_all_view: {
                    // Saving runs on the background thread using the current folder id. On success
                    // it navigates according to DocCreatorCurrentState.getType(); on failure it
                    // only hides the dialog and stays here.
                    showLoadingDialog();
                    getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPageColorAdjustmentPresenter.save(DocCreatorCurrentState.getCurrentFolderId())) {
                                Intent intent = null;
                                switch (DocCreatorCurrentState.getType()) {
                                    // A new page in an existing document opens that document's
                                    // view. NEW_TASK with CLEAR_TOP finishes any activities above
                                    // an existing instance of the target in its task.
                                    case INSERT_NEW_PAGE:
                                        intent = DocumentViewActivity.buildIntentToStartActivity(
                                                SinglePageModeSelectorActivity.this,
                                                DocCreatorCurrentState.getDocId());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        break;

                                    // An updated page returns to the page list editor. The
                                    // document and page ids of the presenter's picture are passed
                                    // under literal string keys that the receiver must read.
                                    case UPDATE_PAGE:
                                        intent = new Intent(
                                                SinglePageModeSelectorActivity.this,
                                                PageListEditorActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("DOC_ID_KEY",
                                                mPageColorAdjustmentPresenter.getDocPicture().getDocId());
                                        intent.putExtra("PAGE_ID_KEY",
                                                mPageColorAdjustmentPresenter.getDocPicture().getPageId());
                                        startActivity(intent);
                                        break;

                                    // A new document goes back to the main screen. Any other type
                                    // leaves intent null and starts nothing.
                                    case INSERT_NEW_DOC:
                                        intent = new Intent(
                                                SinglePageModeSelectorActivity.this,
                                                MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        break;
                                }
                            }
                            // Runs whether or not the save succeeded, so the dialog never stays
                            // open after a failed save.
                            hideLoadingDialog();
                        }
                    });
                    break;
                }
                case R.id.abs_batch_pages_doc_name_view: {
                    // Setting the waiting flag makes onClick ignore further clicks while the
                    // rename dialog is pending. The dialog is non-cancelable and reports its state
                    // to this activity.
                    setWaitingForShowingWindow(true);
                    EnterNameDialog dialog = EnterNameDialog.newInstance(
                            getString(R.string.dialog_enter_name_title_rename),
                            mPageColorAdjustmentPresenter.getDocumentName());
                    dialog.setCancelable(false);
                    dialog.setDialogStateListener(this);
                    dialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
                        @Override
                        public void onDialogNameConfirmed(EnterNameDialog dialog, String name) {
                            // A confirmed name is sent to the presenter and shown in the header
                            // right away. The header is not refreshed from the presenter.
                            mPageColorAdjustmentPresenter.editDocumentName(name);
                            mDocumentNameView.setText(name);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "EnterNameDialog");
                    break;
                }

                case R.id.page_color_adjustment_delete_view: {
                    // Delete asks for confirmation in a non-cancelable dialog, with the same
                    // waiting flag and state listener as rename.
                    setWaitingForShowingWindow(true);
                    DeletePageConfirmDialog dialog = DeletePageConfirmDialog.newInstance(SinglePageModeSelectorActivity.this);
                    dialog.setCancelable(false);
                    dialog.setDialogStateListener(this);
                    dialog.setActionListener(new DeletePageConfirmDialog.ActionListener() {
                        @Override
                        public void onOkButtonClicked() {
                            // A result of 0 from delete sends the user to the main screen. Any
                            // other result opens the page list editor for the presenter's document
                            // and page ids.
                            if (mPageColorAdjustmentPresenter.delete() == 0) {
                                Intent intent = new Intent(
                                        SinglePageModeSelectorActivity.this,
                                        MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(
                                        SinglePageModeSelectorActivity.this,
                                        PageListEditorActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("DOC_ID_KEY",
                                        mPageColorAdjustmentPresenter.getDocPicture().getDocId());
                                intent.putExtra("PAGE_ID_KEY",
                                        mPageColorAdjustmentPresenter.getDocPicture().getPageId());
                                startActivity(intent);
                            }

                            // This screen is finished after either navigation, so back does not
                            // return to the deleted page.
                            finish();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), DeletePageConfirmDialog.class.getSimpleName());

                    break;
                }
                case R.id.page_color_adjustment_txt_reset: {
                    // Forwards to the reset icon, so the label runs through the same onClick
                    // guards, animation and disabling as the icon itself.
                    mResetView.performClick();
                    break;
                }
            }
        }

    }
	
    /**
     * Turns all three effect icons gray. Each slider branch then turns its own icon white, so only
     * the last-moved effect is highlighted.
     */
    private void refreshImgChooiseType() {
        mImgContrast.setImageResource(R.drawable.page_color_adjustment_ic_contrast_gray);
        mImgBrightness.setImageResource(R.drawable.page_color_adjustment_ic_brightness_gray);
        mImgDetails.setImageResource(R.drawable.page_color_adjustment_ic_details_gray);
    }

    @Override
    public void onRefreshPreview(Bitmap image) {
        // Relies on onReady having created the adapter; a refresh arriving before it would find
        // mPageColorModeListAdapter null.
        mPreviewImage.setImageBitmap(image);
        mPageColorModeListAdapter.notifyDataSetChanged();
        List<PageColorModeItem> pageColorModeItemList = mPageColorAdjustmentPresenter.getPageColorModeItemList();
        int index = 0;
        // Finds the first selected mode, defaulting to 0 when none is selected. For example, items
        // [A, B selected, C] give index 1, and the list scrolls to B.
        for (int i = 0, l = pageColorModeItemList.size(); i < l; i++) {
            if (pageColorModeItemList.get(i).isSelected()) {
                index = i;
                break;
            }
        }
        mColorModeRecyclerView.scrollToPosition(index);
        // Also ends the loading dialog shown by rotate or mode selection.
        hideLoadingDialog();
    }

    @Override
    public void onLoadingFailed() {
        // Only hides the dialog and shows a short toast. The activity stays open with whatever was
        // displayed before.
        hideLoadingDialog();
        Toast.makeText(this, "onLoadingFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReady(List<PageColorModeItem> pageColorModeItemList, Bitmap previewImage) {
        // Builds the horizontal mode list with a custom divider, shows the first preview and the
        // document name, and sets the slider ranges. It must run before onRefreshPreview, which
        // uses the adapter created here.
        hideLoadingDialog();
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false);
        mPageColorModeListAdapter = new PageColorModeListAdapter(this, pageColorModeItemList);
        mPageColorModeListAdapter.setOnItemListener(this);
        mColorModeRecyclerView.setAdapter(mPageColorModeListAdapter);
        mColorModeRecyclerView.setLayoutManager(layoutManager);
        mColorModeRecyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration
                = new DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_page_color_mode_recyclerview));
        mColorModeRecyclerView.addItemDecoration(itemDecoration);
        mPreviewImage.setImageBitmap(previewImage);
        mDocumentNameView.setText(mPageColorAdjustmentPresenter.getDocumentName());

        // All three sliders run from 0 up to 100, and the adjust runnables pass getProgress() in
        // that range to the presenter.
        mSeekBarContrast.setMax(100);
        mSeekBarBrightness.setMax(100);
        mSeekBarDetails.setMax(100);
    }

    @Override
    public void onModeItemClicked(final PageColorModeItem pageColorModeItem) {
        // The comparison is by reference. Tapping the mode that is already selected does nothing
        // and shows no dialog. Otherwise the dialog stays up until a callback such as
        // onRefreshPreview hides it.
        if (mPageColorAdjustmentPresenter.getModeItemSelected() != pageColorModeItem) {
            showLoadingDialog();
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    mPageColorAdjustmentPresenter.selectMode(pageColorModeItem);
                }
            });
        }
    }

    /**
     * Creates the HandlerThread and its Handler on first use, and later calls reuse them. After
     * onDestroy clears the field, a further call would start a new thread.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread("SinglePageModeSelectorActivity background");
            handlerThread.start();
            mBackgroundHandler = new Handler(handlerThread.getLooper());
        }

        return mBackgroundHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely lets messages that are already due finish and drops later ones; before
            // API 18 only quit exists, which drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open effect panel and restores the mode list and gray modify button; only
        // when the panel is already GONE does it leave the screen.
        if (mEffectModificationGroupView.getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            mModifyIconView.setColorFilter(Color.parseColor("#AAAAAA"));
            mModifyTitleView.setTextColor(Color.parseColor("#AAAAAA"));
            mColorModeRecyclerView.setVisibility(View.VISIBLE);
            mEffectModificationGroupView.setVisibility(View.GONE);
        }
    }

    /**
     * Each adjust runnable reads its slider's progress when it runs, not when it is posted, so a
     * delayed run still applies the latest value. They are fixed instances so removeCallbacks can
     * find them.
     */
    private final Runnable mAdjustBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            mPageColorAdjustmentPresenter.adjustBrightness(mSeekBarBrightness.getProgress());
        }
    };

    private final Runnable mAdjustContrastRunnable = new Runnable() {
        @Override
        public void run() {
            mPageColorAdjustmentPresenter.adjustContrast(mSeekBarContrast.getProgress());
        }
    };

    private final Runnable mAdjustSharpenRunnable = new Runnable() {
        @Override
        public void run() {
            mPageColorAdjustmentPresenter.adjustDetails(mSeekBarDetails.getProgress());
        }
    };

    @Override
    public void onProgressRangeSeekChanged(SeekBar seekBar, int progress) {
        String effectName = "";
        if (mEffectModificationGroupView.getVisibility() != View.GONE) {
            switch (seekBar.getId()) {
                case R.id.page_color_adjustment_brightness_seekbar: {
                    getBackgroundHandler().removeCallbacks(mAdjustBrightnessRunnable);
                    getBackgroundHandler().post(mAdjustBrightnessRunnable);
                    effectName = this.getString(R.string.page_color_adjustment_effect_name_brightness) + " :";

                    refreshImgChooiseType();
                    mImgBrightness.setImageResource(R.drawable.page_color_adjustment_ic_brightness_white);
                    break;
                }
                case R.id.page_color_adjustment_contrast_seekbar: {
                    getBackgroundHandler().removeCallbacks(mAdjustContrastRunnable);
                    getBackgroundHandler().post(mAdjustContrastRunnable);
                    effectName = this.getString(R.string.page_color_adjustment_effect_name_contrast) + " :";
                    refreshImgChooiseType();
                    mImgContrast.setImageResource(R.drawable.page_color_adjustment_ic_contrast_white);
                    break;
                }
                case R.id.page_color_adjustment_details_seekbar: {
                    getBackgroundHandler().removeCallbacks(mAdjustSharpenRunnable);
                    getBackgroundHandler().post(mAdjustSharpenRunnable);
                    effectName = this.getString(R.string.page_color_adjustment_effect_name_details) + " :";

                    refreshImgChooiseType();
                    mImgDetails.setImageResource(R.drawable.page_color_adjustment_ic_details_white);
                    break;
                }
            }
            mEffectNameView.setText(effectName);
            // The shown value comes from seekBar.getProgress() rather than the progress argument,
            // and the label is left empty if the id matches none of the three sliders.
            mEffectValueView.setText(String.format("%s", seekBar.getProgress()));
        }

    }

}
