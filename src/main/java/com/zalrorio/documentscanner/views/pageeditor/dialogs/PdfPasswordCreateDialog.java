/*
 * Reuses the inherited password-creation dialog unchanged except for a PDF-specific title;
 * newInstance is the factory.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.os.Bundle;
import android.view.View;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.security.dialogs.PasswordCreateDialog;

public class PdfPasswordCreateDialog extends PasswordCreateDialog implements View.OnClickListener {

    public void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        // Runs after the parent's initViews, so the title is set once the inherited views exist.
        setTitle(getString(R.string.dialog_pdf_password_title));
    }

    public static PdfPasswordCreateDialog newInstance() {
        return new PdfPasswordCreateDialog();
    }
}
