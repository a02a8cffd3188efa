/*
 * Shows a full-screen dialog for editing a page's note, with a transparent window background and a
 * slide up and down animation. The factory stores the old note in the arguments, and initViews
 * puts it into the text field with the cursor at its end. Of the three views bound to onClick,
 * only the edit view saves: the trimmed text goes to the listener when it is non-empty and differs
 * from the old note. Every click, including the close and space views, then dismisses the dialog.
 */
package com.zalrorio.documentscanner.views.pageeditor.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;

public class PageNoteDialog extends BaseDialog implements View.OnClickListener {
    public static final String TAG = "PageNoteDialog";
    /**
     * Argument key written by newInstance and read in initViews.
     */
    private static final String OLD_NOTE_TEXT_KEY = "OLD_NOTE_TEXT_KEY";

    public interface OnActionListener {
        void onSaveDone(String newName);
    }

    private EditText mContentEditView;
    private TextView mEditView, mCloseView, mSpaceView;

    /**
     * Held so onClick can compare the edited text with it and skip saving when nothing changed.
     */
    private String mOldNote;

    /**
     * Optional; while it is null, the edit view only dismisses.
     */
    private OnActionListener mOnActionListener;

    /**
     * The constructor is public so the system can recreate the dialog; create instances through
     * newInstance, which puts the old note in the arguments.
     */
    public PageNoteDialog() {

    }

    public static PageNoteDialog newInstance(String oldNote) {
        PageNoteDialog dialog = new PageNoteDialog();
        Bundle args = new Bundle();
        // Stored in the arguments so the note survives when the system recreates the dialog.
        args.putString(OLD_NOTE_TEXT_KEY, oldNote);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent background lets the layout's own background and shape show, in place of
        // the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set after the view exists; the animation style applies when the window is shown and
        // hidden.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SlideUpDownDialogAnimation;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_page_note;
    }

    @Override
    public void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        mContentEditView = view.findViewById(R.id.dialog_page_note_content_view);
        mEditView = view.findViewById(R.id.dialog_page_note_edit_view);
        mCloseView = view.findViewById(R.id.dialog_page_note_close_view);
        mSpaceView = view.findViewById(R.id.dialog_page_note_space_view);

        mOldNote = getArguments().getString(OLD_NOTE_TEXT_KEY);

        mContentEditView.setText(mOldNote);
        // Cursor after the last character: for a note "abc" the index is 3.
        mContentEditView.setSelection(mOldNote.length());

    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    @Override
    public void bindEvents() {
        mCloseView.setOnClickListener(this);
        mEditView.setOnClickListener(this);
        // The space view is wired to the same handler, so tapping it closes the dialog like the
        // close view.
        mSpaceView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_page_note_edit_view:
                String newName = mContentEditView.getText().toString().trim();
                // Empty or whitespace-only text is never saved: "  " trims to "" and nothing is
                // sent.
                if (!newName.isEmpty()) {
                    // Unchanged text is skipped: old note "a" with an entry of " a " trims to "a"
                    // and sends nothing.
                    if (!newName.equals(mOldNote) && mOnActionListener != null) {
                        mOnActionListener.onSaveDone(newName);
                    }
                }
                break;
            default:
                break;
        }
        // Outside the switch, so the close, space and edit views all dismiss.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Resized in onStart, after super.onStart has shown the dialog, so the full-screen
            // size is applied to the showing window.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
