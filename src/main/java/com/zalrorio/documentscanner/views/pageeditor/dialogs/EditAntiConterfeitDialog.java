/*
 * Edits the text of the anti-counterfeit mark in a small dialog. The factory puts the old text
 * into the arguments; initViews fills the field, puts the cursor at its end, opens the keyboard,
 * and picks an add or edit title depending on whether the old text is empty. bindEvents shows the
 * clear button only while the field has text, and on OK the trimmed text goes to the listener only
 * when it differs from the old text. Every click dismisses the dialog.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class EditAntiConterfeitDialog extends BaseDialog implements View.OnClickListener {
    public static final String TAG = "EditAntiConterfeitDialog";
    /**
     * Argument key under which newInstance stores the old text and initViews reads it.
     */
    private static final String OLD_MARK_STR_KEY = "OLD_MARK_STR_KEY";

    private TextView mTitleView;
    public EditText mETMarkView;
    private TextView mCancelView;
    private TextView mOkView;

    public ImageView mClearWatermarkNameView;
    /**
     * Normalized to an empty string when the argument is null, so later length and equals calls
     * need no null check.
     */
    private String mOldMarkName;

    private ActionListener mActionListener;

    public interface ActionListener {
        void onEditMarkName(String newMarkName);
    }

    /**
     * Arguments, unlike fields, survive when the fragment is recreated, so the old text is passed
     * through them.
     */
    public static EditAntiConterfeitDialog newInstance(String oldName) {
        EditAntiConterfeitDialog dialog = new EditAntiConterfeitDialog();
        Bundle args = new Bundle();
        args.putString(OLD_MARK_STR_KEY, oldName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the dialog is built, hence in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }
    @Override
    public int getLayoutId() {
        return R.layout.dialog_edit_watermark;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        mTitleView = view.findViewById(R.id.dialog_edit_watermark_title_text);
        mETMarkView = view.findViewById(R.id.dialog_edit_watermark_edit_mark_text);
        mCancelView = view.findViewById(R.id.dialog_edit_watermark_button_cancel);
        mOkView = view.findViewById(R.id.dialog_edit_watermark_button_ok);

        mClearWatermarkNameView = view.findViewById(R.id.dialog_rename_button_clear);
        mClearWatermarkNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also fires the text watcher, which hides this button.
                mETMarkView.setText("");
            }
        });
        if (getArguments() != null) {
            mOldMarkName = getArguments().getString(OLD_MARK_STR_KEY);
            mOldMarkName = mOldMarkName == null ? "" : mOldMarkName;
        }
        mETMarkView.setText(mOldMarkName);
        // Places the cursor after the last character; for "abc" the selection index is 3.
        mETMarkView.setSelection(mOldMarkName.length());

        // Posted so the keyboard request runs only once the EditText is attached to a window, when
        // it can take input.
        mETMarkView.post(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyboard(getContext(), mETMarkView);
            }
        });
        // An empty old text means no mark exists yet, so the title reads as adding one.
        if (mOldMarkName.isEmpty()) {
            mTitleView.setText(R.string.dialog_add_anti_counterfeit_add_a_anti_counterfeit);
        } else {
            mTitleView.setText(R.string.dialog_add_watermark_edit_watermark);
        }
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }
    @Override
    public void bindEvents() {
        super.bindEvents();
        mCancelView.setOnClickListener(this);
        mOkView.setOnClickListener(this);
        mETMarkView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility tracks the current text: at length 0 the clear button is GONE,
                // otherwise it is VISIBLE.
                if (s.toString().length() < 1) {
                    mClearWatermarkNameView.setVisibility(View.GONE);
                } else {
                    mClearWatermarkNameView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mActionListener != null) {
            switch (v.getId()) {
                case R.id.dialog_edit_watermark_button_ok:
                    // Surrounding whitespace is trimmed: with old text "abc", an entry of " abc "
                    // equals it and calls nothing, while an empty entry against "abc" sends "" to
                    // the listener.
                    String markName = mETMarkView.getText().toString().trim();
                    if (!markName.equals(mOldMarkName)) {
                        mActionListener.onEditMarkName(markName);
                    }
                    break;
                default:
                    break;
            }
        }
        // Dismisses even if the fragment state was already saved, where dismiss would throw.
        this.dismissAllowingStateLoss();
    }
}
