/*
 * Settings screen that turns an app password on or off. At start, checkData reads the stored
 * password from PreferencesHelper and sets isHasPassword and the toggle label. The toggle button
 * then opens either the off-password dialog or the create-password dialog, and their callbacks
 * update the flag and label again. The waiting-for-window flag is set before each dialog is shown,
 * and further clicks return early for as long as it stays set.
 */
package com.zalrorio.documentscanner.activities.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.utils.PreferencesHelper;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.security.dialogs.OffPasswordDialog;
import com.zalrorio.documentscanner.views.security.dialogs.PasswordCreateDialog;

public class SecurityActivity extends BaseActivity implements View.OnClickListener , PasswordCreateDialog.OnDialogCreatePasswordLister,
        OffPasswordDialog.OnDialogOffPasswordLister {
    private TextView txtTurnOn;
    /**
     * Mirrors whether a password is stored; it decides which dialog the toggle opens and is kept
     * in step with the label text.
     */
    private boolean isHasPassword = false;
    private PasswordCreateDialog passwordCreateDialog;
    private OffPasswordDialog offPasswordDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_security_layout;
    }

    @Override
    public void onPostCreate() {

    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        funFindViewById();
    }

    private void funFindViewById(){
        findViewById(R.id.secutity_turn_on_btn).setOnClickListener(this);
        findViewById(R.id.secutity_turn_back_btn).setOnClickListener(this);
        txtTurnOn = (TextView) findViewById(R.id.secutity_turn_on_txt);
        checkData();
    }

    private void checkData(){
        // The default is an empty string, so a missing key counts as no password.
        String password_security = PreferencesHelper.get().getString("KEY_PASSWORD_SECURITY", "");
        if(!TextUtils.isEmpty(password_security)){
            isHasPassword = true;
            txtTurnOn.setText(getResources().getString(R.string.turn_password_off));
        }else {
            isHasPassword = false;
            txtTurnOn.setText(getResources().getString(R.string.turn_password_on));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Guards against a second dialog while one is being shown, and also blocks the back button
        // during that time.
        if(isWaitingForShowingWindow()){
            return;
        }
        switch (v.getId()) {
            case R.id.secutity_turn_on_btn: {
                if(isHasPassword){
                    setWaitingForShowingWindow(true);
                    offPasswordDialog = new OffPasswordDialog();
                    offPasswordDialog.setDialogStateListener(SecurityActivity.this);
                    offPasswordDialog.setOffPasswordLister(this);
                    offPasswordDialog.show(getSupportFragmentManager(), OffPasswordDialog.class.getSimpleName());
                }else {
                    setWaitingForShowingWindow(true);
                    passwordCreateDialog = new PasswordCreateDialog();
                    // The create dialog cannot be dismissed by the back key or an outside tap,
                    // while the off dialog keeps the default cancel behaviour.
                    passwordCreateDialog.setCancelable(false);
                    passwordCreateDialog.setDialogStateListener(SecurityActivity.this);
                    passwordCreateDialog.setOnDialogCreatePasswordLister(this);
                    passwordCreateDialog.show(getSupportFragmentManager(), PasswordCreateDialog.class.getSimpleName());
                }
                break;
            }
            case R.id.secutity_turn_back_btn: {
                finish();
                break;
            }
            default: {

            }

        }
    }

    @Override
    public void onSavePasswordComplete(String password) {
        // The password is stored first; the flag and label switch to the off state only after
        // that.
        PreferencesHelper.get().savePasswordSecurity(password);
        Toast.makeText(SecurityActivity.this, R.string.message_save_password_completed, Toast.LENGTH_SHORT).show();
        isHasPassword = true;
        txtTurnOn.setText(getResources().getString(R.string.turn_password_off));
    }

    @Override
    public void onTurnOffPassword() {
        isHasPassword = false;
        txtTurnOn.setText(getResources().getString(R.string.turn_password_on));
    }
}
