/*
 * Confirms deleting a page that has been signed, then forwards the OK click to a caller-set
 * listener. The factory puts localized title and content into the arguments, and each constructor
 * registers the dialog itself as the base dialog's listener so that OK can be relayed; cancel does
 * nothing.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DeletePageSignedDialog extends ConfirmDialog implements ConfirmDialog.ActionListener {

    /**
     * Only set by the caller, not restored from arguments, so it is null after the fragment
     * manager rebuilds the dialog.
     */
    private DeletePageSignedDialog.ActionListener mActionListener;
    public interface ActionListener {
        void onOkButtonClicked();
    }

    public static DeletePageSignedDialog newInstance(Context context) {
        return new DeletePageSignedDialog(
                context.getResources().getString(R.string.dialog_delete_page_signed_title), context.getResources().getString(R.string.dialog_delete_page_signed_content));
    }

    /**
     * Used by the fragment manager when it recreates the dialog; the arguments are restored by it.
     */
    public DeletePageSignedDialog() {
        // Resolves to the inherited ConfirmDialog listener setter, since this class does not
        // implement its own nested ActionListener.
        this.setActionListener(this);
    }

    private DeletePageSignedDialog(String title, String content) {

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DES", content);
        // false keeps the cancel button.
        args.putBoolean("HIDE_CANCEL", false);

        this.setArguments(args);
        this.setActionListener(this);
    }

    public void setActionListener(DeletePageSignedDialog.ActionListener actionListener) {
        mActionListener = actionListener;
    }
    @Override
    public void onOkButtonClicked() {
        // The OK click is dropped when no listener has been set.
        if (mActionListener != null) {
            mActionListener.onOkButtonClicked();
        }
    }

    @Override
    public void onCancelButtonClicked() {

    }

}
