/*
 * Asks the user to re-enter the stored app password and reports the outcome to a listener. OK
 * compares the typed text with the KEY_PASSWORD_SECURITY preference. A match calls
 * onDialogConfirmPassword and closes the dialog; a mismatch or empty input shows a toast and
 * leaves the dialog open. Cancel, Back and a tap outside call onDialogDismiss.
 * setConfirmPasswordLister must be called before the user can act, because every path calls the
 * listener without a null check.
 */
package com.zalrorio.documentscanner.views.security.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class ConfirmPasswordDialog extends BaseDialog implements View.OnClickListener {
    public EditText edtPassword;
    private OnDialogConfirmPassword onDialogComfirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_comfirm_password_layout;
    }

    public void setConfirmPasswordLister(OnDialogConfirmPassword lister) {
        onDialogComfirmPassword = lister;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        findViewById(view);
        // Focus is requested at once, but showing the keyboard is posted so it runs after the
        // field is attached to the window.
        edtPassword.requestFocus();
        edtPassword.post(new Runnable() {
            @Override
            public void run() {
                Utils.showKeyboard(getContext(),edtPassword);
            }
        });
    }

    private void findViewById(View view) {
        edtPassword = view.findViewById(R.id.password_create_edt_repassword);
        // Clears any text the view may have restored, so each showing starts empty.
        edtPassword.setText("");
        view.findViewById(R.id.password_create_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.password_create_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_create_btn_cancel:
                onDialogComfirmPassword.onDialogDismiss();
                // The listener is told before the dialog closes. dismissAllowingStateLoss still
                // works if the host has already saved its state.
                dismissAllowingStateLoss();
                break;
            case R.id.password_create_btn_ok:
                checkPassword();
                break;

            case R.id.password_create_layout_parent:
                onDialogComfirmPassword.onDialogDismiss();
                dismissAllowingStateLoss();
        }
    }

    /** Back or a tap outside closes the dialog as its cancel button does. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onDialogComfirmPassword.onDialogDismiss();
    }

    private void checkPassword() {
        // Empty input stops here with a toast; the dialog stays open and the listener is not
        // called.
        if (TextUtils.isEmpty(edtPassword.getText().toString())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_message_password_not_emtpy), Toast.LENGTH_SHORT).show();
            return;
        }
        // The helper is set up with this activity before get() reads from it.
        PreferencesHelper.create(getActivity());
        // The stored value is read again on each press, so a password changed elsewhere is
        // compared at once. An empty string is the default when no password is stored.
        if (!edtPassword.getText().toString().equals(PreferencesHelper.get().getString("KEY_PASSWORD_SECURITY", ""))) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_message_password_not_matching), Toast.LENGTH_SHORT).show();
            return;
        }
        // The listener runs before dismiss, while the dialog is still attached.
        onDialogComfirmPassword.onDialogConfirmPassword();
        dismiss();
    }

    public interface OnDialogConfirmPassword {
        void onDialogConfirmPassword();

        void onDialogDismiss();
    }
}
