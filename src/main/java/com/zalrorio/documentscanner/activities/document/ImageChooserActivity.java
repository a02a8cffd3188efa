/*
 * Lets the user pick images through a hosted ImageChooserFragment and returns their file paths as
 * the activity result, together with an auto-crop flag and a page color mode name. initViews calls
 * getData first, so the selection limit and the page color flags from the launching Intent are set
 * before any view is wired. onPostCreate then attaches the fragment, or reuses one already
 * present, and passes it that limit. The fragment reports selection changes to onSelectedImage,
 * which fades the action bar in or out, and reports the final list to onSelectedImageList, which
 * builds the result and finishes. Folder picks go from FolderGalleryDialog back into the fragment,
 * and color picks from PageColorChooserDialog update the label and the mode written into the
 * result.
 */
package com.zalrorio.documentscanner.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.Folder;
import com.zalrorio.documentscanner.viewcallbacks.pagepicker.ImageItem;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.document.dialogs.PageColorChooserDialog;
import com.zalrorio.documentscanner.views.pagepicker.dialogs.FolderGalleryDialog;
import com.zalrorio.documentscanner.views.pagepicker.fragments.ImageChooserFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageChooserActivity extends BaseActivity implements View.OnClickListener, FolderGalleryDialog.CallBackDialogFolderGallery, ImageChooserFragment.OnListSelect, PageColorChooserDialog.OnMagicColor {

    /**
     * Input extra: when false, the action bar is never faded in by onSelectedImage, though a
     * visible bar can still fade out.
     */
    public static final String KEY_PAGE_COLOR_CHOOSER_VIEW_VISIBILITY = "KEY_PAGE_COLOR_CHOOSER_VIEW_VISIBILITY";

    /**
     * Input extra that getData reads and replaceFragmentChooser hands to
     * ImageChooserFragment.newInstance.
     */
    public static final String KEY_MAX_PAGE = "KEY_MAX_PAGE";
    public static final String KEY_ENABLE_CHOOSE_PAGE_COLOR = "KEY_ENABLE_CHOOSE_PAGE_COLOR";
    /**
     * Both flags default to true and are overwritten from the launching Intent in getData. When
     * mEnableChoosePageColor is false, onSelectedImage returns before touching the action bar.
     */
    private boolean mEnableChoosePageColor = true;
    private boolean mPageColorChooserViewVisibility = true;
    /**
     * Result extras written by onSelectedImageList: the absolute file paths, the auto-crop flag,
     * and the PageColorMode constant name, which a receiver can map back with
     * PageColorMode.valueOf.
     */
    public static final String KEY_IMAGE_PATH_LIST = "KEY_IMAGE_PATH_LIST";
    public static final String KEY_AUTO_CROP = "KEY_AUTO_CROP";
    public static final String KEY_PAGE_COLOR_MODE = "KEY_PAGE_COLOR_MODE";

    private ImageView mTitleIcon;

    private TextView txtTitle;
    /**
     * onSelectedImage toggles these two views together: viewAction switches between VISIBLE and
     * INVISIBLE, and viewholder between VISIBLE and GONE.
     */
    public View viewholder;
    public ConstraintLayout viewAction;
    /**
     * Stays -1 unless the Intent carries KEY_MAX_PAGE; this class only passes the value to the
     * fragment.
     */
    private int maxSelect = -1;

    private ImageView imgMagicColorIc, imgAutoCropCheckimg;
    private TextView txtPageColor, txtAutoCrop;

    /**
     * Starts false. Each tap on the auto-crop text or its checkbox flips it and swaps the checkbox
     * image.
     */
    private boolean isAutoCrop;
    /**
     * Set by onPageColorSelected, which initViews also calls with ORIGINAL so the label matches
     * this default.
     */
    private PreferencesConstants.PageColorMode pageColorModeSelected = PreferencesConstants.PageColorMode.ORIGINAL;

    /**
     * Created on the first page color tap and reused by every later tap.
     */
    private PageColorChooserDialog magicColorDialog;

    private FolderGalleryDialog dialogFolderGallery;
    /**
     * Found by tag or created in replaceFragmentChooser. The folder title click and
     * onClickItemFolder both call into it, so it must be set before either runs.
     */
    private ImageChooserFragment imageChooserFragment;

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Runs first so that the flags and the limit are in place before views and the fragment
        // use them.
        getData();

        findViewById(R.id.import_gallery_back_btn).setOnClickListener(this);
        txtTitle = findViewById(R.id.import_gallery_title_txt);
        viewholder = findViewById(R.id.view4);
        viewAction = findViewById(R.id.import_gallery_action_layout);

        txtTitle.setOnClickListener(this);

        mTitleIcon = findViewById(R.id.import_gallery_title_icon);
        mTitleIcon.setOnClickListener(this);

        txtPageColor = findViewById(R.id.import_gallery_magic_color_txt);
        imgMagicColorIc = findViewById(R.id.import_gallery_magic_color_icon);
        txtAutoCrop = findViewById(R.id.import_gallery_auto_crop_txt);
        imgAutoCropCheckimg = findViewById(R.id.import_gallery_auto_crop_check_img);


        txtAutoCrop.setOnClickListener(this);
        txtPageColor.setOnClickListener(this);
        imgMagicColorIc.setOnClickListener(this);
        imgAutoCropCheckimg.setOnClickListener(this);

        // txtPageColor must already be found above, because this callback writes the label into
        // it.
        onPageColorSelected(PreferencesConstants.PageColorMode.ORIGINAL);
    }

    private void getData() {
        if (getIntent() != null) {
            // Missing extras fall back to a limit of -1 and to true for both page color flags.
            maxSelect = getIntent().getIntExtra(KEY_MAX_PAGE, -1);
            mEnableChoosePageColor = getIntent().getBooleanExtra(KEY_ENABLE_CHOOSE_PAGE_COLOR, true);
            mPageColorChooserViewVisibility = getIntent().getBooleanExtra(KEY_PAGE_COLOR_CHOOSER_VIEW_VISIBILITY, true);
        }
    }

    @Override
    public void onPostCreate() {
        replaceFragmentChooser();
    }

    private void replaceFragmentChooser() {
        // After the activity is recreated, the fragment manager may already hold the fragment
        // under its class-name tag. Reusing it avoids adding a second copy to the same container.
        if (getSupportFragmentManager().findFragmentByTag(ImageChooserFragment.class.getSimpleName()) instanceof ImageChooserFragment) {
            imageChooserFragment = (ImageChooserFragment) getSupportFragmentManager().findFragmentByTag(ImageChooserFragment.class.getSimpleName());
            return;
        }
        if (imageChooserFragment == null) {
            imageChooserFragment = ImageChooserFragment.newInstance(maxSelect);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.import_gallery_frame_layout, imageChooserFragment, ImageChooserFragment.class.getSimpleName());
        // commitAllowingStateLoss lets the add go through even after state was saved, but the
        // transaction is then not part of any restored state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_import_gallery_layout;
    }

    @Override
    public void onClick(View v) {
        // Drops every tap while a window is pending; the folder title branch below raises this
        // flag itself before showing its dialog.
        if (isWaitingForShowingWindow()) {
            return;
        }
        switch (v.getId()) {
            // The checkbox, color icon and title icon forward to their text view through
            // performClick, so each pair shares one branch.
            case R.id.import_gallery_auto_crop_check_img:
                txtAutoCrop.performClick();
                break;
            case R.id.import_gallery_auto_crop_txt:
                // The new image reflects the state after the flip: turning auto-crop on shows the
                // checked icon, and turning it off shows the empty checkbox.
                if (isAutoCrop) {
                    imgAutoCropCheckimg.setImageResource(R.drawable.checkbox_rounded);
                } else {
                    imgAutoCropCheckimg.setImageResource(R.drawable.ic_checked_rounded);
                }
                isAutoCrop = !isAutoCrop;
                break;
            case R.id.import_gallery_back_btn:
                // Back sets RESULT_CANCELED and attaches no extras.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.import_gallery_magic_color_icon:
                txtPageColor.performClick();
                break;
            case R.id.import_gallery_magic_color_txt:
                if (magicColorDialog == null) {
                    magicColorDialog = new PageColorChooserDialog();
                }
                // The listener is set on each tap because the same dialog instance is reused.
                magicColorDialog.setDialogStateListener(this);
                // Shows the dialog only when it is not already on screen, so repeated taps do not
                // stack copies.
                if (magicColorDialog.isHidden() || magicColorDialog.isDetached() || !magicColorDialog.isVisible()) {
                    magicColorDialog.show(getSupportFragmentManager(), PageColorChooserDialog.class.getSimpleName());
                }
                break;
            case R.id.import_gallery_title_icon:
                txtTitle.performClick();
                break;
            case R.id.import_gallery_title_txt:
                // Both title views stop taking clicks while the dialog is built and shown, and the
                // waiting flag makes onClick drop further taps until it is cleared.
                mTitleIcon.setClickable(false);
                txtTitle.setClickable(false);
                setWaitingForShowingWindow(true);
                // A new dialog is built on each tap from the fragment's current folder list.
                dialogFolderGallery = FolderGalleryDialog.newInstance(imageChooserFragment.getAllFolders());
                dialogFolderGallery.setDialogStateListener(this);
                dialogFolderGallery.setCallBackDialogFolderGallery(this);
                dialogFolderGallery.setCancelable(true);
                dialogFolderGallery.show(getSupportFragmentManager(), FolderGalleryDialog.class.getSimpleName());
                mTitleIcon.setClickable(true);
                txtTitle.setClickable(true);
                break;
        }
    }

    @Override
    public void onClickItemFolder(Folder folder) {
        imageChooserFragment.onClickItemFolder(folder);
    }

    @Override
    public void onSelectedImageList(List<ImageItem> imageItemList) {

        Intent intent = new Intent();
        if (imageItemList.size() > 0) {
            ArrayList<String> imagePathList = new ArrayList<>();

            for (ImageItem imageItem : imageItemList) {
                imagePathList.add(imageItem.getFile().getAbsolutePath());
            }

            intent.putStringArrayListExtra(KEY_IMAGE_PATH_LIST, imagePathList);
            intent.putExtra(KEY_AUTO_CROP, isAutoCrop);
            intent.putExtra(KEY_PAGE_COLOR_MODE, pageColorModeSelected.name());
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }


    @Override
    public void onPageColorSelected(PreferencesConstants.PageColorMode pageColorMode) {
        this.pageColorModeSelected = pageColorMode;
        if (pageColorMode != null) {
            switch (pageColorMode) {
                case ORIGINAL:
                    txtPageColor.setText(getString(R.string.page_color_adjustment_mode_title_original));
                    break;
                case LIGHTEN:
                    txtPageColor.setText(getString(R.string.page_color_adjustment_mode_title_lighten));
                    break;
                case MAGIC_COLOR:
                    txtPageColor.setText(pageColorMode.name());
                    break;
                case GRAY_MODE:
                    txtPageColor.setText(getString(R.string.page_color_adjustment_mode_title_gray_mode));
                    break;
                case BW1:
                    txtPageColor.setText(getString(R.string.page_color_adjustment_mode_title_black_white1));
                    break;
                case BW2:
                    txtPageColor.setText(getString(R.string.page_color_adjustment_mode_title_black_white2));
                    break;
            }
        }
    }

    @Override
    public void onFolderSelected(Folder folder) {
        // Only the title text changes here; the fragment learns of the folder through
        // onClickItemFolder.
        txtTitle.setText(folder.getFolderName());
    }

    @Override
    public void onSelectedImage(List<ImageItem> selectedLst) {
        if (!mEnableChoosePageColor) {
            return;
        }
        if (selectedLst.size() > 1 && mPageColorChooserViewVisibility) {
            if (viewAction.getVisibility() == View.INVISIBLE) {
                final Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        viewholder.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the fade-in ends, both views are set again from the size of
                        // selectedLst read at that moment. Above one, both are shown; otherwise
                        // viewholder is GONE and viewAction INVISIBLE.
                        viewAction.setVisibility(View.VISIBLE);
                        if (selectedLst.size() > 1) {
                            viewholder.setVisibility(View.VISIBLE);
                            viewAction.setVisibility(View.VISIBLE);
                        } else {
                            viewholder.setVisibility(View.GONE);
                            viewAction.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewAction.startAnimation(animationIn);
            }
        } else {
            if (viewAction.getVisibility() == View.VISIBLE) {
                final Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // viewholder is hidden as soon as the fade starts, so only viewAction
                        // fades out.
                        viewholder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The end state is taken from the list size at that moment, with the same
                        // rule as the fade-in listener.
                        viewAction.setVisibility(View.INVISIBLE);
                        if (selectedLst.size() > 1) {
                            viewholder.setVisibility(View.VISIBLE);
                            viewAction.setVisibility(View.VISIBLE);
                        } else {
                            viewholder.setVisibility(View.GONE);
                            viewAction.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewAction.startAnimation(animationOut);
            }
        }
    }
}
