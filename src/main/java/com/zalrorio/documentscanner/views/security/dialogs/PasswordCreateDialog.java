/*
 * Collects a new password typed twice and hands it to a listener; the dialog itself does not store
 * it. OK checks in order: first field empty, second field empty, then text mismatch, each with its
 * own toast. When all three pass, onSavePasswordComplete receives the text and the dialog closes.
 * The title is set from findViewById, so setTitle works only after initViews has found the title
 * view. Cancel closes the dialog without calling the listener.
 */
package com.zalrorio.documentscanner.views.security.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class PasswordCreateDialog extends BaseDialog implements View.OnClickListener {
    public EditText edtPassword;
    private EditText edtRePassword;
    private OnDialogCreatePasswordLister onDialogCreatePasswordLister;
    private TextView mTitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }

    @Override
    public int getLayoutId() {
        return R.layout.password_create_dialog_layout;
    }

    public void setOnDialogCreatePasswordLister(OnDialogCreatePasswordLister lister){
        onDialogCreatePasswordLister = lister;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        findViewById(view);
        // Focus goes to the first field, and showing the keyboard is posted so it runs after the
        // view is attached to the window.
        edtPassword.requestFocus();
        edtPassword.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager=
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.showSoftInput(edtPassword,InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void findViewById(View view){
        edtPassword = view.findViewById(R.id.password_create_edt_password);
        // Both fields are cleared so restored text from an earlier showing is not reused.
        edtPassword.setText("");
        edtRePassword = view.findViewById(R.id.password_create_edt_repassword);
        edtRePassword.setText("");
        mTitleView = view.findViewById(R.id.dialog_password_create_title);
        view.findViewById(R.id.password_create_layout_parent).setOnClickListener(this);
        view.findViewById(R.id.password_create_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.password_create_btn_cancel).setOnClickListener(this);
        // Sets the default title. A caller can replace it with setTitle only once the view exists,
        // because mTitleView is null before then.
        setTitle(getString(R.string.turn_password_on));
    }


    public void setTitle(String title){
        mTitleView.setText(title);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_create_btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.password_create_btn_ok:
                checkPassword();
                break;
        }
    }

    private void checkPassword() {
        // Only the first failing check shows a toast. For example, "abc" and "abd" pass both empty
        // checks and fail the equality check, so the dialog stays open.
        if (TextUtils.isEmpty(this.edtPassword.getText().toString())) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.error_message_password_not_emtpy), Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(this.edtRePassword.getText().toString())) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.error_message_repassword_not_emtpy), Toast.LENGTH_SHORT).show();
            return;
        } else if (!this.edtPassword.getText().toString().equals(this.edtRePassword.getText().toString())) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.error_message_password_not_matching), Toast.LENGTH_SHORT).show();
        }
        else{
            // Reached only when both fields are non-empty and identical. The listener must have
            // been set, since it is called without a null check.
            onDialogCreatePasswordLister.onSavePasswordComplete(this.edtPassword.getText().toString());
            this.dismiss();
        }
    }

    public interface OnDialogCreatePasswordLister{
        void onSavePasswordComplete(String key);
    }
}
