/*
 * Confirms deleting a text watermark and relays the OK click to a listener set by the caller. The
 * factory loads a localized title and content into the arguments, each constructor registers the
 * dialog as its base dialog's listener, and onCreate sets a gray, untitled style; cancel triggers
 * nothing.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.dialogs.ConfirmDialog;

public class DeleteTextMarkDialog extends ConfirmDialog implements ConfirmDialog.ActionListener {

    /**
     * Declared type is the nested ActionListener, which shadows the inherited
     * ConfirmDialog.ActionListener by name inside this class.
     */
    private ActionListener mActionListener;
    public interface ActionListener {
        void onOkButtonClicked();
    }

    public static DeleteTextMarkDialog newInstance(Context context) {
        return new DeleteTextMarkDialog(
                context.getResources().getString(R.string.delete), context.getResources().getString(R.string.dialog_delete_anti_text_mark_content));
    }

    private DeleteTextMarkDialog(String title, String content) {

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("DES", content);
        // false keeps the cancel button visible.
        args.putBoolean("HIDE_CANCEL", false);

        this.setArguments(args);
        // this is only a ConfirmDialog.ActionListener, so the inherited setter is chosen, not the
        // one below.
        this.setActionListener(this);
    }

    /**
     * Used by the fragment manager when it recreates the dialog; it restores the arguments.
     */
    public DeleteTextMarkDialog() {
        this.setActionListener(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must come before the dialog is built, which is why it is in onCreate.
        setStyle(STYLE_NO_TITLE,R.style.DialogGray);
    }

    @Override
    public void onOkButtonClicked() {
        if (mActionListener != null) {
            // Nothing happens on OK while the listener is null, for example after recreation.
            mActionListener.onOkButtonClicked();
        }
    }

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    @Override
    public void onCancelButtonClicked() {

    }

}
