/*
 * Confirms deletion of the anti-counterfeit mark and passes an OK click on to a listener of its
 * own. The factory puts localized title and content into the arguments; the dialog registers
 * itself as its base listener and forwards only the OK event.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DeleteAntiCounterfeitDialog extends ConfirmDialog implements ConfirmDialog.ActionListener {

    /**
     * Plain field, not stored in the arguments, so a recreated instance has no listener until
     * setActionListener is called again.
     */
    private DeleteAntiCounterfeitDialog.ActionListener mActionListener;
    public interface ActionListener {
        void onOkButtonClicked();
    }

    public static DeleteAntiCounterfeitDialog newInstance(Context context) {
        return new DeleteAntiCounterfeitDialog(
                context.getResources().getString(R.string.delete), context.getResources().getString(R.string.dialog_delete_anti_counterfeit_content));
    }

    public DeleteAntiCounterfeitDialog() {
        // this matches only the inherited ConfirmDialog.ActionListener overload, since the class
        // does not implement its own nested interface.
        this.setActionListener(this);
    }

    private DeleteAntiCounterfeitDialog(String title, String content) {

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DES", content);
        // false keeps the cancel button visible.
        args.putBoolean("HIDE_CANCEL", false);

        this.setArguments(args);
        this.setActionListener(this);
    }

    public void setActionListener(DeleteAntiCounterfeitDialog.ActionListener actionListener) {
        mActionListener = actionListener;
    }
    @Override
    public void onOkButtonClicked() {
        if (mActionListener != null) {
            mActionListener.onOkButtonClicked();
        }
    }

    @Override
    public void onCancelButtonClicked() {

    }

}
