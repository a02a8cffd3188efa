/*
 * Shows the app settings screen and stores each choice through PreferencesHelper as soon as it
 * changes. initViews looks up the views and calls setup, which copies the stored flash flag,
 * default-filter flag and filter mode into the switches, the filter panel and the check marks.
 * bindEvents then makes this activity the single listener for the switches and the clickable rows.
 * onCheckedChanged saves switch changes, and onClick either saves a filter mode through
 * selectModeFilter or starts another screen. The filter panel is shown only while the
 * default-filter switch is on.
 */
package com.zalrorio.documentscanner.activities.document;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.pageeditor.LanguageListActivity;
import com.zalrorio.documentscanner.activities.security.SecurityActivity;
import com.zalrorio.documentscanner.utils.PreferencesConstants;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;

public class SettingActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private RelativeLayout mFlashItem;
    private RelativeLayout mDefaultFilterItem;
    private RelativeLayout mInstructionsItem;
    private RelativeLayout mSupportItem;
    private RelativeLayout mAppReviewsItem;
    private RelativeLayout mShareApplicationItem;
    private RelativeLayout mSecurityItemView;
    private RelativeLayout mOCRLanguageItemView;

    private LinearLayout mFilterOptionsView;

    private ImageView mBackView;
    private SwitchCompat mFlashSwitchView;
    private SwitchCompat mDefaultSwitchView;


    /**
     * Rows for the five filter choices; onClick maps each row's view id to one PageColorMode.
     */
    private RelativeLayout mFilterOriginalItem;
    private RelativeLayout mFilterBW1Item;
    private RelativeLayout mFilterBW2Item;
    private RelativeLayout mFilterGrayScaleItem;
    private RelativeLayout mFilterLightenItem;

    /**
     * Check marks for those rows; selectModeFilter leaves at most one of them visible.
     */
    private ImageView mFilterOriginalCheckView;
    private ImageView mFilterBW1CheckView;
    private ImageView mFilterBW2CheckView;
    private ImageView mFilterGrayScaleCheckView;
    private ImageView mFilterLightenCheckView;
    
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    public void onPostCreate() {
    }

    public void initViews(Bundle savedInstanceState) {

        this.mFlashItem = (RelativeLayout) findViewById(R.id.setting_flash_item);
        this.mDefaultFilterItem = (RelativeLayout) findViewById(R.id.setting_default_filter_item);
        this.mInstructionsItem = (RelativeLayout) findViewById(R.id.setting_instructions_item);
        this.mSupportItem = (RelativeLayout) findViewById(R.id.setting_support_item);
        this.mAppReviewsItem = (RelativeLayout) findViewById(R.id.setting_app_reviews_item);
        this.mShareApplicationItem = (RelativeLayout) findViewById(R.id.setting_share_applications_item);
        this.mSecurityItemView = (RelativeLayout) findViewById(R.id.setting_security_item);
        this.mOCRLanguageItemView = (RelativeLayout) findViewById(R.id.setting_app_ocr_language);
        this.mFlashSwitchView = (SwitchCompat) findViewById(R.id.setting_flash_switch_view);
        this.mDefaultSwitchView = (SwitchCompat) findViewById(R.id.setting_default_filter_switch_view);

        this.mFilterOriginalItem = (RelativeLayout) findViewById(R.id.setting_filter_color_view);
        this.mFilterBW1Item = (RelativeLayout) findViewById(R.id.setting_filter_black_and_white1_view);
        this.mFilterBW2Item = (RelativeLayout) findViewById(R.id.setting_filter_black_and_white2_view);
        this.mFilterGrayScaleItem = (RelativeLayout) findViewById(R.id.setting_filter_gray_scale_view);
        this.mFilterLightenItem = (RelativeLayout) findViewById(R.id.setting_filter_lighten_view);

        this.mFilterOptionsView = (LinearLayout) findViewById(R.id.setting_filter_options_view);
        this.mFilterOriginalCheckView = (ImageView)findViewById(R.id.setting_filter_color_check_view);
        this.mFilterBW1CheckView = (ImageView)findViewById(R.id.setting_filter_black_and_white1_check_view);
        this.mFilterBW2CheckView = (ImageView)findViewById(R.id.setting_filter_black_and_white2_check_view);
        this.mFilterGrayScaleCheckView = (ImageView)findViewById(R.id.setting_filter_gray_scale_check_view);
        this.mFilterLightenCheckView = (ImageView)findViewById(R.id.setting_filter_lighten_check_view);


        this.mBackView = (ImageView) findViewById(R.id.setting_back_view);

        // Hidden first; setup, called right after, sets the final visibility from the stored
        // default-filter flag.
        mFilterOptionsView.setVisibility(View.GONE);
        setup();
    }

    public void setup() {
        // These defaults apply when nothing is stored: flash is off and the default filter is on,
        // so the filter panel is shown on first launch.
        boolean isFlashOn = PreferencesHelper.get().getBoolean("KEY_FLASH_OPTION", false);
        boolean isDefaultFilterOn = PreferencesHelper.get().getBoolean("KEY_DEFAULT_FILTER_OPTION", true);

        // setChecked fires onCheckedChanged only for a listener that is already attached, and
        // bindEvents is where the listeners are attached.
        mFlashSwitchView.setChecked(isFlashOn);
        mDefaultSwitchView.setChecked(isDefaultFilterOn);

        if(isDefaultFilterOn) {
            mFilterOptionsView.setVisibility(View.VISIBLE);
        } else {
            mFilterOptionsView.setVisibility(View.GONE);
        }

        // show current filter mode
        String selectedModeFilterName = PreferencesHelper.get().getString("KEY_FILTER_COLOR_SELECTED_OPTION", PreferencesConstants.PageColorMode.BW1.name());
        // ORIGINAL is used only when getString returns null; because the fallback passed in is
        // BW1, a missing key gives BW1. valueOf throws IllegalArgumentException if the stored text
        // is not the name of a PageColorMode constant.
        PreferencesConstants.PageColorMode pageColorMode = PreferencesConstants.PageColorMode.ORIGINAL;
        if(selectedModeFilterName != null) {
            pageColorMode = PreferencesConstants.PageColorMode.valueOf(selectedModeFilterName);
        }
        // selectModeFilter also saves the mode, so this call writes the value back; on first
        // launch "BW1" gets stored.
        selectModeFilter(pageColorMode);
    }

    /**
     * Marks one filter row and saves the mode. Every check mark is hidden first so the previous
     * choice never stays marked, and then the switch shows the one that matches the mode. A mode
     * with no case of its own falls to the default branch and leaves all marks hidden. The name()
     * string saved here is the form that setup later passes to valueOf. Example: tapping the
     * gray-scale row passes GRAY_MODE, which shows mFilterGrayScaleCheckView and stores
     * "GRAY_MODE".
     */
    private void selectModeFilter(PreferencesConstants.PageColorMode pageColorMode) {

        mFilterOriginalCheckView.setVisibility(View.INVISIBLE);
        mFilterBW1CheckView.setVisibility(View.INVISIBLE);
        mFilterBW2CheckView.setVisibility(View.INVISIBLE);
        mFilterGrayScaleCheckView.setVisibility(View.INVISIBLE);
        mFilterLightenCheckView.setVisibility(View.INVISIBLE);

        switch (pageColorMode) {

            case ORIGINAL:
                mFilterOriginalCheckView.setVisibility(View.VISIBLE);
                break;
            case GRAY_MODE:
                mFilterGrayScaleCheckView.setVisibility(View.VISIBLE);
                break;
            case BW1:
                mFilterBW1CheckView.setVisibility(View.VISIBLE);
                break;
            case BW2:
                mFilterBW2CheckView.setVisibility(View.VISIBLE);
                break;
            case LIGHTEN:
                mFilterLightenCheckView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        PreferencesHelper.get().putString("KEY_FILTER_COLOR_SELECTED_OPTION", pageColorMode.name());
    }

    public void bindEvents() {
        super.bindEvents();

        // Both switches share this activity's onCheckedChanged, which tells them apart by view id.
        this.mFlashSwitchView.setOnCheckedChangeListener(this);
        this.mDefaultSwitchView.setOnCheckedChangeListener(this);

        //set event filter mode option
        this.mFilterOriginalItem.setOnClickListener(this);
        this.mFilterBW1Item.setOnClickListener(this);
        this.mFilterBW2Item.setOnClickListener(this);
        this.mFilterGrayScaleItem.setOnClickListener(this);
        this.mFilterLightenItem.setOnClickListener(this);

        // The security and OCR language rows open other screens from onClick.
        this.mSecurityItemView.setOnClickListener(this);
        this.mOCRLanguageItemView.setOnClickListener(this);

        this.mBackView.setOnClickListener(this);
    }

    /**
     * Saves the toggled switch under its preference key. A flash change is also broadcast through
     * LocalBroadcastManager as ACTION_CAMERA_SETTING_CHANGED, which reaches only receivers
     * registered in this app's process for that action. A default-filter change is only saved and
     * shown by toggling the filter panel.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.setting_flash_switch_view:
                PreferencesHelper.get().putBoolean("KEY_FLASH_OPTION", isChecked);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_CAMERA_SETTING_CHANGED"));
                break;
            case R.id.setting_default_filter_switch_view:
                PreferencesHelper.get().putBoolean("KEY_DEFAULT_FILTER_OPTION", isChecked);

                if(isChecked) {
                    mFilterOptionsView.setVisibility(View.VISIBLE);
                }else{
                    mFilterOptionsView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }



    public void onClick(View view) {

        // While a window launch is pending, every click is ignored, so a quick second tap can't
        // start a screen twice or change a filter in the meantime.
        if(this.isWaitingForShowingWindow()) return;

        switch (view.getId()) {
            case R.id.setting_back_view:
                onBackPressed();
                return;

            case R.id.setting_app_ocr_language:
                // Set before startActivity so that taps arriving before the new screen appears are
                // stopped by the guard above.
                setWaitingForShowingWindow(true);
                startActivity(new Intent(this, LanguageListActivity.class));
                break;

            // Filter rows only save and mark the mode; they neither start a screen nor set the
            // waiting flag.
            case R.id.setting_filter_color_view:
                selectModeFilter(PreferencesConstants.PageColorMode.ORIGINAL);
                return;

            case R.id.setting_filter_black_and_white1_view:
                selectModeFilter(PreferencesConstants.PageColorMode.BW1);
                return;

            case R.id.setting_filter_black_and_white2_view:
                selectModeFilter(PreferencesConstants.PageColorMode.BW2);
                return;

            case R.id.setting_filter_gray_scale_view:
                selectModeFilter(PreferencesConstants.PageColorMode.GRAY_MODE);
                return;

            case R.id.setting_filter_lighten_view:
                selectModeFilter(PreferencesConstants.PageColorMode.LIGHTEN);
                return;

            case R.id.setting_security_item:
                setWaitingForShowingWindow(true);
                startActivity(new Intent(this, SecurityActivity.class));
                break;
            default:
                break;
        }
    }
}
