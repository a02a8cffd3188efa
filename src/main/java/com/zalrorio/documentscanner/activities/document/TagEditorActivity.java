/*
 * Lets the user add, rename and delete tag names. TagEditorPresenter loads and changes the tags,
 * and the activity shows the presenter's list in a RecyclerView through TaggerTagListAdapter.
 * After each successful change the activity calls onTagListChanged so the rows redraw. New names
 * come from the text field when the keyboard's Done action fires; rename and delete go through
 * dialogs opened from the adapter's row callbacks. The waiting-for-window flag from BaseActivity
 * blocks clicks and row actions while a dialog is being shown.
 */
package com.zalrorio.documentscanner.activities.document;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.presenters.document.TagEditorPresenter;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.TagItem;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.document.adapters.TaggerTagListAdapter;
import com.zalrorio.documentscanner.views.document.dialogs.DeleteTagConfirmDialog;

public class TagEditorActivity extends BaseActivity implements View.OnClickListener, TaggerTagListAdapter.OnItemListener, BaseDialog.DialogStateListener {

    private static final String TAG = "TagEditorActivity";
    private ImageView mBackView;
    public ImageView mClearTagNameView;
    private EditText mTagNamePlaceholderView;
    private RecyclerView mAllTagListView;

    public TagEditorPresenter mTagEditorPresenter;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Adapter
    private TaggerTagListAdapter mTagEditorTagListAdapter;
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implement functions
    public int getLayoutId() {
        return R.layout.activity_tag_editor;
    }

    public void onPostCreate() {
    }

    public void initViews(Bundle savedInstanceState) {

        this.mBackView = (ImageView) this.findViewById(R.id.tag_editor_iv_back_view);
        this.mClearTagNameView = (ImageView) this.findViewById(R.id.tag_editor_iv_clear_tag_name_view);
        this.mTagNamePlaceholderView = (EditText) this.findViewById(R.id.tag_editor_et_tag_name_placeholder_view);
        this.mAllTagListView = (RecyclerView) this.findViewById(R.id.tag_editor_all_tags_view);

        // Starts hidden to match the empty field; the text watcher keeps it in step after that.
        mClearTagNameView.setVisibility(View.GONE);
        mTagNamePlaceholderView.setSelected(false);

        this.mTagEditorPresenter = new TagEditorPresenter();
        // Loaded before the adapter is built, so the list handed to the adapter already holds the
        // stored tags.
        this.mTagEditorPresenter.load();

        this.mTagEditorTagListAdapter = new TaggerTagListAdapter(this, mTagEditorPresenter.getAllTagItemList());
        // layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        this.mAllTagListView.setLayoutManager(layoutManager);
        this.mAllTagListView.setAdapter(mTagEditorTagListAdapter);
    }

    public void bindEvents() {
        super.bindEvents();
        this.mBackView.setOnClickListener(this);
        this.mClearTagNameView.setOnClickListener(this);

        this.mTagEditorTagListAdapter.setOnItemListener(this);
        this.mTagNamePlaceholderView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The clear button shows only while the field holds at least one character, and
                // spaces count.
                if (s.toString().length() == 0) {
                    mClearTagNameView.setVisibility(View.GONE);
                } else {
                    mClearTagNameView.setVisibility(View.VISIBLE);
                }
            }
            public void afterTextChanged(final Editable s) {}
        });
        this.mTagNamePlaceholderView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Any other editor action returns false so the system handles it; Done is consumed
                // and adds the tag.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                onTypeTagNameDone();
                return true;
            }
        });
    }

    /**
     * Adds the typed name as a new tag. Surrounding spaces are trimmed, and a blank result is
     * dropped with no message. Example: "  Work " becomes "Work". If addTagName returns true, the
     * list refreshes, the field is cleared and the keyboard closes. If it returns false, the field
     * keeps its text and the name-exists toast is shown.
     */
    public void onTypeTagNameDone() {
        final String tagName = mTagNamePlaceholderView.getText().toString().trim();
        if (tagName.isEmpty()) {
            return;
        }
        if (mTagEditorPresenter.addTagName(tagName)) {
            this.onTagListChanged();
            // Clearing the field also hides the clear button through the text watcher.
            mTagNamePlaceholderView.setText("");
            Utils.hideKeyboardFrom(this, mTagNamePlaceholderView);
        } else {
            Toast.makeText(this, R.string.error_message_this_tag_name_is_existed, Toast.LENGTH_SHORT).show();
        }
    }

    public void onTagListChanged() {
        // Redraws every row, so it must follow each successful presenter change to keep the list
        // on screen current.
        mTagEditorTagListAdapter.notifyDataSetChanged();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Click button handler
    public void onClick(View v) {

        if(this.isWaitingForShowingWindow()) return;

        switch (v.getId()) {
            case R.id.tag_editor_iv_back_view:
                this.onBackPressed();
                break;
            case R.id.tag_editor_iv_clear_tag_name_view:
                // The text watcher then hides the clear button.
                this.mTagNamePlaceholderView.setText("");
                break;
            default:
                break;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Tag list actions

    public void onClickedRemoveTag(final TagItem tagItem) {

        // Asks for confirmation, then deletes the tag by its name. The flag is set before the
        // dialog is shown so a second tap can't open another one. The list is redrawn only when
        // deleteTagName reports success. This activity is passed as the dialog's state listener.
        if(this.isWaitingForShowingWindow()) return;

        this.setWaitingForShowingWindow(true);

        DeleteTagConfirmDialog confirmDialog = DeleteTagConfirmDialog.newInstance(this);
        confirmDialog.setDialogStateListener(this);
        confirmDialog.setActionListener(new DeleteTagConfirmDialog.ActionListener() {
            public void onOkButtonClicked() {
                if (mTagEditorPresenter.deleteTagName(tagItem.getName())) {
                    onTagListChanged();
                }
            }
        });
        confirmDialog.show(getSupportFragmentManager(), "DeleteTagConfirmDialog");
    }


    /**
     * Opens a rename dialog filled in with the current name. The tag is updated by its id with the
     * text the dialog returns, and that text is not trimmed here. If updateTagName returns false,
     * the name-exists toast is shown and the list is left unchanged.
     */
    public void onClickedEditTag(final TagItem tagItem) {

        if(this.isWaitingForShowingWindow()) return;

        this.setWaitingForShowingWindow(true);

        EnterNameDialog confirmDialog = EnterNameDialog.newInstance(getString(R.string.dialog_enter_name_title_rename), tagItem.getName());
        confirmDialog.setDialogStateListener(this);
        confirmDialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
            public void onDialogNameConfirmed(EnterNameDialog dialog, String text) {
                if (mTagEditorPresenter.updateTagName(tagItem.getId(), text)) {
                    onTagListChanged();
                } else {
                    Toast.makeText(TagEditorActivity.this, R.string.error_message_this_tag_name_is_existed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        confirmDialog.show(this.getSupportFragmentManager(), "EnterNameDialog");
    }

    /**
     * Tapping a tag name does nothing on this screen.
     */
    public void onClickTagName(TagItem tagItem) {
    }
}
