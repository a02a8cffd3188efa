/*
 * Shows a non-cancelable dialog with a title, a name field pre-filled with a trimmed old name, and
 * clear, cancel and OK buttons. newInstance packs the title and old name into the arguments.
 * initViews reads them back into the views and mOldTagName. bindEvents wires the clicks and a text
 * watcher that toggles the clear button. OK reports a name to the RenameDialogListener only when
 * it is non-empty after trimming and differs from the old name. It then shares the cancel path,
 * which hides the keyboard and dismisses.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class EnterNameDialog extends BaseDialog implements View.OnClickListener {
    public static final String TAG = "EnterNameDialog";

    private static final String OLD_NAME_KEY = "OLD_NAME_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    /**
     * No code here puts this key, so dialogs built by newInstance fall back to the default hint
     * string in initViews.
     */
    private static final String HINT_TEXT_KEY = "HINT_TEXT_KEY";

    public ImageView buttonClear;
    private TextView buttonCancel;
    private TextView buttonOK;
    private TextView textTitle;
    public AppCompatEditText editTextName;

    /**
     * Holds the trimmed old name that OK compares the input against; with the default empty
     * string, any non-blank input counts as a change.
     */
    private String mOldTagName = "";

    /**
     * Stays null until setActionListener is called, and while it is null OK just closes without
     * reporting.
     */
    private RenameDialogListener listener;

    /**
     * Public so the framework can recreate this dialog. Callers use newInstance, which always sets
     * the arguments bundle read in initViews.
     */
    public EnterNameDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogGray);
    }

    public static EnterNameDialog newInstance(String title, String oldTagName) {
        EnterNameDialog renameDialog = new EnterNameDialog();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, title);
        bundle.putString(OLD_NAME_KEY, oldTagName);
        renameDialog.setArguments(bundle);
        return renameDialog;
    }

    @Override
    public int getLayoutId() {
        // Set here as a side effect of supplying the layout, so back presses and outside touches
        // don't dismiss the dialog; the buttons close it.
        setCancelable(false);
        return R.layout.dialog_enter_name;
    }

    @Override
    public void initViews(@NonNull View view, Bundle savedBundle) {
        super.initViews(view, savedBundle);
        buttonOK = view.findViewById(R.id.dialog_rename_button_ok);
        buttonCancel = view.findViewById(R.id.dialog_rename_button_cancel);
        editTextName = view.findViewById(R.id.dialog_rename_edit_text);
        buttonClear = view.findViewById(R.id.dialog_rename_button_clear);
        textTitle = view.findViewById(R.id.dialog_rename_title);

        if (getArguments() != null) {
            String hintText = getArguments().getString(HINT_TEXT_KEY, getContext().getResources().getString(R.string.dialog_rename_default_hint));
            mOldTagName = getArguments().getString(OLD_NAME_KEY);
            // Null becomes empty so that trim, length and isEmpty below cannot throw, and trimming
            // keeps the stored name comparable with the trimmed input that OK checks.
            mOldTagName = mOldTagName == null ? "" : mOldTagName;
            mOldTagName = mOldTagName.trim();
            textTitle.setText(getArguments().getString(TITLE_KEY));
            editTextName.setText(mOldTagName);
            // Puts the cursor after the last character; for example, the old name "Scan 1" places
            // it at index 6.
            editTextName.setSelection(mOldTagName.length());
            editTextName.setHint(hintText);
            if (mOldTagName.isEmpty()) {
                buttonClear.setVisibility(View.INVISIBLE);
            } else {
                buttonClear.setVisibility(View.VISIBLE);
            }
        }

        // Posted so the keyboard request runs on a later UI-thread pass, after this initialization
        // has returned.
        editTextName.post(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyboard(getContext(), editTextName);
            }
        });
    }

    /**
     * Uses the views looked up in initViews, so it must run after initViews or the listeners would
     * be set on null fields.
     */
    @Override
    public void bindEvents() {
        super.bindEvents();
        buttonClear.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonOK.setOnClickListener(this);
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An empty field hides the clear button with GONE, and any typed character shows
                // it again.
                if (charSequence.toString().length() == 0) {
                    buttonClear.setVisibility(View.GONE);
                } else {
                    buttonClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void setActionListener(final RenameDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the fragment with commitAllowingStateLoss so that showing it after the host has saved
     * its state does not throw; an IllegalStateException from the transaction is logged under the
     * caller's tag instead of being rethrown.
     */
    @Override
    public void show(final FragmentManager manager, final String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            Log.d(tag, "Exception", ignored);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_rename_button_clear:
                // Clearing fires the text watcher, which then hides the clear button.
                editTextName.setText("");
                break;
            case R.id.dialog_rename_button_ok:
                if (listener != null) {
                    String tagName = editTextName.getText().toString().trim();
                    // Example: the old name "Invoice" and the input "  Invoice " trim to equal
                    // strings, so nothing is reported, but the dialog still closes below.
                    if (!tagName.isEmpty() && !tagName.equals(mOldTagName)) {
                        listener.onDialogNameConfirmed(this, tagName);
                    }
                }
                // falls through: OK also closes the dialog
            case R.id.dialog_rename_button_cancel:
                Utils.hideKeyboardFrom(getContext(), editTextName);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface RenameDialogListener {
        void onDialogNameConfirmed(EnterNameDialog dialog, String name);
    }
}
