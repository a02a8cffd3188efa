/*
 * Supplies a title-less loading dialog styled with DialogTitle; newInstance gives it an empty
 * arguments bundle, so getArguments is never null.
 */
package com.zalrorio.documentscanner.views.common.dialogs;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class LoadingDialog extends BaseDialog {
    public static final String TAG = "LoadingDialog";

    public static LoadingDialog newInstance() {
        LoadingDialog loadingDialog = new LoadingDialog();
        Bundle bundle = new Bundle();
        loadingDialog.setArguments(bundle);
        return loadingDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTitle);
    }

    /**
     * Reports isVisible, which is true only while the fragment is added and its view is shown.
     */
    public boolean isShowing() {
        return isVisible();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_loading;
    }
}
