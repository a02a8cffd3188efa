/*
 * Confirmation dialog for deleting a tag. It registers itself as the inherited ConfirmDialog
 * listener and passes only the OK press on to its own ActionListener, ignoring cancel. newInstance
 * reads the title and content strings and hands them through the private constructor into the
 * "TITLE", "DES" and "HIDE_CANCEL" arguments.
 */
package com.zalrorio.documentscanner.views.document.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DeleteTagConfirmDialog extends ConfirmDialog implements ConfirmDialog.ActionListener {
    public static final String TAG = "DeleteTagConfirmDialog";
    private DeleteTagConfirmDialog.ActionListener mActionListener;

    public static DeleteTagConfirmDialog newInstance(Context context) {
        String title = context.getResources().getString(R.string.dialog_delete_tag_title);
        String content = context.getResources().getString(R.string.dialog_delete_tag_content);
        return new DeleteTagConfirmDialog(title, content);
    }

    public DeleteTagConfirmDialog() {
        // This resolves to the inherited setter, because this class implements
        // ConfirmDialog.ActionListener and not its own nested interface.
        setActionListener(this);
    }

    private DeleteTagConfirmDialog(String title, String des) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DES", des);
        args.putBoolean("HIDE_CANCEL", false);
        setArguments(args);
        setActionListener(this);
    }

    @Override
    public void onOkButtonClicked() {
        // With no listener set, OK does nothing beyond what ConfirmDialog itself does.
        if (mActionListener != null) {
            mActionListener.onOkButtonClicked();
        }
    }

    /**
     * Overload taking this class's own interface; it is separate from the inherited setter used in
     * the constructors.
     */
    public void setActionListener(DeleteTagConfirmDialog.ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    /**
     * Left empty on purpose, so a cancel press is not reported outward.
     */
    @Override
    public void onCancelButtonClicked() {

    }

    public interface ActionListener {
        void onOkButtonClicked();
    }
}
