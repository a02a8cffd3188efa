/*
 * Confirms deletion of a page and passes the OK click on to a listener set by the caller. The
 * factory loads a localized title and content into the arguments, the dialog registers itself as
 * the base dialog's listener, and only OK is forwarded; cancel does nothing.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DeletePageConfirmDialog extends ConfirmDialog implements ConfirmDialog.ActionListener {

    /**
     * Tag string for the fragment manager when this dialog is shown.
     */
    public static final String TAG = "DeletePageConfirmDialog";

    /**
     * Not kept in the arguments; after recreation it is null until it is set again.
     */
    private DeletePageConfirmDialog.ActionListener mActionListener;
    public interface ActionListener {
        void onOkButtonClicked();
    }

    public DeletePageConfirmDialog() {
        // Registers the dialog itself through the inherited setActionListener, because this is a
        // ConfirmDialog.ActionListener and not the nested type.
        this.setActionListener(this);
    }

    public static DeletePageConfirmDialog newInstance(Context context) {
        return new DeletePageConfirmDialog(
                context.getResources().getString(R.string.dialog_delete_page_title), context.getResources().getString(R.string.dialog_delete_page_content));
    }

    private DeletePageConfirmDialog(String title, String content) {

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DES", content);
        // false leaves the cancel button shown.
        args.putBoolean("HIDE_CANCEL", false);

        this.setArguments(args);
        this.setActionListener(this);
    }

    public void setActionListener(DeletePageConfirmDialog.ActionListener actionListener) {
        mActionListener = actionListener;
    }
    @Override
    public void onOkButtonClicked() {
        if (mActionListener != null) {
            // Without a listener the OK click has no effect beyond what the base dialog does.
            mActionListener.onOkButtonClicked();
        }
    }

    @Override
    public void onCancelButtonClicked() {

    }

}
