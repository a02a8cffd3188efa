/*
 * Confirmation dialog for deleting a page size. newInstance fills the ConfirmDialog arguments
 * "TITLE" and "DES" from localized strings; this class adds no behaviour of its own.
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DeletePageSizeDialog extends ConfirmDialog {
    public static DeletePageSizeDialog newInstance(Context context) {
        DeletePageSizeDialog deleteNoteDialog = new DeletePageSizeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", context.getResources().getString(R.string.delete));
        bundle.putString("DES", context.getResources().getString(R.string.delete_page_size_content));
        deleteNoteDialog.setArguments(bundle);
        return deleteNoteDialog;
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment; the arguments
     * set in newInstance travel with it.
     */
    public DeletePageSizeDialog() {
    }
}
