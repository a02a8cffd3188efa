/*
 * Asks the user to confirm leaving the document creator, naming the document in the message. It
 * registers itself as the inherited ConfirmDialog listener and passes only the OK press on to its
 * own ActionListener. newInstance formats the content string with documentName and stores it, with
 * the title, under "TITLE", "DES" and "HIDE_CANCEL".
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DocCreatorExitConfirmDialog extends ConfirmDialog implements ConfirmDialog.ActionListener {
    private DocCreatorExitConfirmDialog.ActionListener mActionListener;

    public static DocCreatorExitConfirmDialog newInstance (Context context, String documentName) {
        String title = context.getResources().getString(R.string.dialog_creator_exit_confirm_title);
        // documentName fills the format argument of the content string resource.
        String content = context.getResources().getString(R.string.dialog_creator_exit_confirm_content, documentName);
        return new DocCreatorExitConfirmDialog(title, content);
    }

    public DocCreatorExitConfirmDialog() {
        // Picks the inherited ConfirmDialog setter, because this class implements
        // ConfirmDialog.ActionListener.
        setActionListener(this);
    }

    private DocCreatorExitConfirmDialog(String title, String des) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DES", des);
        args.putBoolean("HIDE_CANCEL", false);
        setArguments(args);
        setActionListener(this);
    }

    @Override
    public void onOkButtonClicked() {
        // A missing listener means OK has no effect here.
        if (mActionListener != null) {
            mActionListener.onOkButtonClicked();
        }
    }

    /**
     * Overload for this class's own interface; the constructors use the inherited one instead.
     */
    public void setActionListener(DocCreatorExitConfirmDialog.ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    @Override
    public void onCancelButtonClicked() {

    }

    public interface ActionListener {
        void onOkButtonClicked();
    }
}
