/*
 * Shows a confirmation dialog fragment with a title header, a message, and OK and cancel buttons.
 * Every setting travels in the fragment's arguments, written by newInstance or Builder.build and
 * read back by getData in initViews. Button clicks go to an optional ActionListener, after which
 * the dialog closes itself unless setDissmissDialog(false) was called. The listener and the
 * dismiss flag are plain fields, not arguments, so they must be set on the instance that is shown
 * and are not part of the saved arguments.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

/**
 * Confirmation dialog with an ok and a cancel button.
 * The cancel button and the title header can be hidden through the arguments.
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    public static final String TAG = "DeletePageConfirmDialog";
    public static final String BUNDLE_TITLE = "TITLE";
    public static final String BUNDLE_DES = "DES";
    public static final String BUNDLE_HIDE_CANCEL = "HIDE_CANCEL";
    public static final String BUNDLE_NO_TITLE = "NO_TITLE";
    public static final String POS_BUTTON_TEXT = "POS_BUTTON_TEXT";
    public static final String NEG_BUTTON_TEXT = "NEG_BUTTON_TEXT";
    private TextView mDescription;
    private TextView mTitle;
    private TextView mOkView;
    private TextView mCancelView;
    private String mTitletxt = "";
    private String mDescriptiontxt = "";
    private String mPosButtonText = "";
    private String mNegButtonText = "";
    private ActionListener mActionListener;
    private boolean isHideCancel;
    /**
     * Defaults to true, so a click closes the dialog unless a caller turns it off, as
     * PermissionsActivity does.
     */
    private boolean dissmissDialog = true;
    private LinearLayout mHeaderView;
    private boolean noTitle = false;

    public static ConfirmDialog newInstance(String title, String des) {
        // Two-argument form; the cancel button stays visible.
        return newInstance(title,des,false);
    }

    public static ConfirmDialog newInstance(String title, String des, boolean hideCancel) {

        // Only title, description and hide-cancel are written; getData falls back to false for
        // NO_TITLE and to an empty string for the button texts.
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_DES, des);
        args.putBoolean(BUNDLE_HIDE_CANCEL, hideCancel);
        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDissmissDialog(boolean dissmissDialog) {
        this.dissmissDialog = dissmissDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No-title window style, so the header inside the layout is the only title shown.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogGray);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_confirm;
    }

    @Override
    public void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        // Must run before the setText calls below, which use the values it loads from the
        // arguments.
        getData();
        mCancelView = (TextView) v.findViewById(R.id.confirm_dialog_cancel_btn);
        mOkView = (TextView) v.findViewById(R.id.confirm_dialog_ok_btn);
        mDescription = (TextView) v.findViewById(R.id.confirm_dialog_content_txt);
        mTitle = (TextView) v.findViewById(R.id.confirm_dialog_title_txt);
        mHeaderView = (LinearLayout) v.findViewById(R.id.confirm_dialog_header_view);
        mTitle.setText(mTitletxt);
        mDescription.setText(mDescriptiontxt);
        if (isHideCancel) {
            mCancelView.setVisibility(View.GONE);
        }
        if (noTitle) {
            mHeaderView.setVisibility(View.GONE);
        }
        // An empty string, which getData uses when the key is absent, keeps the layout's own
        // button text.
        if (!mPosButtonText.isEmpty()) {
            mOkView.setText(mPosButtonText);
        }
        if (!mNegButtonText.isEmpty()) {
            mCancelView.setText(mNegButtonText);
        }
    }

    /**
     * get data from bundle
     */
    private void getData() {
        // Without arguments, the field defaults stay in place: empty texts, cancel visible, header
        // shown.
        if (getArguments() != null) {
            mTitletxt = getArguments().getString(BUNDLE_TITLE);
            mDescriptiontxt = getArguments().getString(BUNDLE_DES);
            isHideCancel = getArguments().getBoolean(BUNDLE_HIDE_CANCEL);
            noTitle = getArguments().getBoolean(BUNDLE_NO_TITLE, false);
            mPosButtonText = getArguments().getString(POS_BUTTON_TEXT, "");
            mNegButtonText = getArguments().getString(NEG_BUTTON_TEXT, "");
        }
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mCancelView.setOnClickListener(this);
        mOkView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is optional; the dismiss below still happens when none is set.
        if (mActionListener != null) {
            int id = v.getId();
            if (id == R.id.confirm_dialog_cancel_btn) {
                mActionListener.onCancelButtonClicked();
            } else if (id == R.id.confirm_dialog_ok_btn) {
                mActionListener.onOkButtonClicked();
            }

        }
        if (dissmissDialog) {
            // The allowing-state-loss variant lets a click still close the dialog after the
            // activity state is saved.
            dismissAllowingStateLoss();
        }
    }

    /**
     * interface for new callback to ConfirmDialog
     */
    public interface ActionListener {
        public void onOkButtonClicked();

        public void onCancelButtonClicked();
    }

    /**
     * set listener for ConfirmDialog has 2 action ok and cancel
     *
     * @param listener
     */
    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Fluent builder whose defaults are empty strings and false; build writes all six values into
     * the arguments, so getData never hits a missing key.
     */
    public static class Builder {
        protected String mContent = "";
        protected String mTitle = "";
        protected String mPosButtonText = "";
        protected String mNegButtonText = "";
        protected boolean mHideCancel = false;
        protected boolean mNoTitle = false;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContent(String content) {
            mContent = content;
            return this;
        }

        public Builder setHideCancel(boolean hideCancel) {
            mHideCancel = hideCancel;
            return this;
        }

        public Builder setNoTitle(boolean noTitle) {
            this.mNoTitle = noTitle;
            return this;
        }

        public Builder setPosButtonTitle(String title) {
            this.mPosButtonText = title;
            return this;
        }

        public Builder setNegButtonTitle(String title) {
            this.mNegButtonText = title;
            return this;
        }

        public ConfirmDialog build() {
            ConfirmDialog newFragment = new ConfirmDialog();
            Bundle args = new Bundle();
            args.putString(BUNDLE_TITLE, mTitle);
            args.putString(BUNDLE_DES, mContent);
            args.putBoolean(BUNDLE_HIDE_CANCEL, mHideCancel);
            args.putBoolean(BUNDLE_NO_TITLE, mNoTitle);
            args.putString(POS_BUTTON_TEXT, mPosButtonText);
            args.putString(NEG_BUTTON_TEXT, mNegButtonText);
            newFragment.setArguments(args);
            return newFragment;
        }
    }
}
