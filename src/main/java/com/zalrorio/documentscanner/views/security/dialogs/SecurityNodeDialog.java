/*
 * Shows note_dialog_layout through BaseDialog, with no handlers or state of its own.
 */
package com.zalrorio.documentscanner.views.security.dialogs;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class SecurityNodeDialog extends BaseDialog {
    @Override
    public int getLayoutId() {
        return R.layout.note_dialog_layout;
    }


}
