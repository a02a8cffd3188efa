/*
 * Asks the user to set up a password. OK opens SecurityActivity and then closes the dialog; Cancel
 * only closes it.
 */
package com.zalrorio.documentscanner.views.security.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.security.SecurityActivity;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class RequestNotHavePasswordDialog extends BaseDialog implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogGray);
    }
    @Override
    public int getLayoutId() {
        return R.layout.request_not_have_password_dialog_layout;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        findViewById(view);
    }

    private void findViewById(View view){
        view.findViewById(R.id.password_create_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.password_create_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_create_btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.password_create_btn_ok:
                // The fragment may already be detached, with no activity. In that case no screen
                // opens, but the dialog still closes on the next line.
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(getActivity(), SecurityActivity.class));
                }
                // Closes after starting the activity. The state-loss variant still works if the
                // host has already saved its state.
                dismissAllowingStateLoss();
                break;

            case R.id.password_create_layout_parent:
                dismissAllowingStateLoss();
        }
    }
}
