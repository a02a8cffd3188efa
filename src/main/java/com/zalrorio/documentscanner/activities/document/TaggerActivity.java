/*
 * Lets the user pick, create, rename and delete tags for the documents whose ids arrive in the
 * launching intent. initViews finds the views, builds a TaggerPresenter and calls loadData, which
 * attaches two adapters over the presenter's all-tags and selected-tags lists only when the load
 * succeeds. bindEvents registers listeners on those adapters, so it relies on that successful
 * load. Each user action goes to the presenter first, and when the presenter reports a change both
 * adapters are told to redraw. Dialogs are guarded by the base class's waiting-for-window flag so
 * only one opens at a time.
 */
package com.zalrorio.documentscanner.activities.document;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.zalrorio.documentscanner.presenters.document.TaggerPresenter;
import com.zalrorio.documentscanner.utils.Utils;
import com.zalrorio.documentscanner.viewcallbacks.document.TagItem;
import com.zalrorio.documentscanner.views.common.base.BaseActivity;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.common.dialogs.EnterNameDialog;
import com.zalrorio.documentscanner.views.document.adapters.TaggerSelectedTagAdapter;
import com.zalrorio.documentscanner.views.document.adapters.TaggerTagListAdapter;
import com.zalrorio.documentscanner.views.document.dialogs.DeleteTagConfirmDialog;

public class TaggerActivity extends BaseActivity
        implements View.OnClickListener, TaggerSelectedTagAdapter.OnItemListener,
        TaggerTagListAdapter.OnItemListener, BaseDialog.DialogStateListener {
    /**
     * Intent extra key under which the caller passes the long[] of document ids to tag.
     */
    public static final String DOC_ID_LIST_KEY = "DOC_ID_LIST_KEY";
    private static final String TAG = "TaggerActivity";

    @Override
    public int getLayoutId() {
        return R.layout.activity_tagger;
    }

    private ImageView mBackView;
    public ImageView mClearTagNameView;
    private EditText mTagNamePlaceholderView;
    private RecyclerView mSelectedTagListView;
    private RecyclerView mAllTagListView;
    public TaggerPresenter mTagEditorPresenter;
    private TaggerSelectedTagAdapter mTagEditorSelectedTagListAdapter;
    private TaggerTagListAdapter mTagEditorTagListAdapter;

    @Override
    public void initViews(Bundle savedInstanceState) {
        mBackView = findViewById(R.id.tagger_iv_back_view);
        mClearTagNameView = findViewById(R.id.tagger_iv_clear_tag_name_view);
        mTagNamePlaceholderView = findViewById(R.id.tagger_et_tag_name_placeholder_view);
        mSelectedTagListView = findViewById(R.id.tagger_all_selected_tags_view);
        mAllTagListView = findViewById(R.id.tagger_all_tags_view);
        mTagEditorPresenter = new TaggerPresenter();

        // The clear icon starts hidden; the text watcher in bindEvents shows it once the field
        // holds any text.
        mClearTagNameView.setVisibility(View.GONE);
        mTagNamePlaceholderView.setSelected(false);

        loadData();
    }

    private void loadData() {
        long[] docIds = getIntent().getLongArrayExtra(DOC_ID_LIST_KEY);
        // The adapters are built over the lists the presenter returns. Later edits are shown
        // through notifyDataSetChanged on those same adapters, not by creating new ones.
        boolean done = mTagEditorPresenter.load(docIds);
        if (done) {
            mTagEditorTagListAdapter = new TaggerTagListAdapter(this,
                    mTagEditorPresenter.getAllTagItemList());
            mTagEditorSelectedTagListAdapter = new TaggerSelectedTagAdapter(this,
                    mTagEditorPresenter.getSelectedTagItemList());
            // Selected tags scroll as a horizontal strip, while the full tag list scrolls
            // vertically.
            mSelectedTagListView.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false));
            mAllTagListView.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false));
            mSelectedTagListView.setAdapter(mTagEditorSelectedTagListAdapter);
            mAllTagListView.setAdapter(mTagEditorTagListAdapter);
        } else {
            // On failure only a debug log is written, and neither list view gets an adapter.
            Log.d(TAG, "load tags failed");
        }
    }

    /**
     * User want to insert a new tag.
     */
    public void onTypeTagNameDone() {
        // The name is trimmed before the empty check, so input made only of spaces is ignored. For
        // example, "  work " is added as "work".
        String tagName = mTagNamePlaceholderView.getText().toString().trim();
        if (tagName.isEmpty()) {
            //do nothing.
            return;
        }
        // A false result from addTagName is reported to the user as a duplicate name. On success
        // both lists are refreshed and the field is cleared.
        boolean result = mTagEditorPresenter.addTagName(tagName);
        if (result) {
            onTagListChanged();
            onSelectedTagListChanged();
            mTagNamePlaceholderView.setText("");
            // Clearing the text above also hides the clear icon, through the text watcher.
            Utils.hideKeyboardFrom(TaggerActivity.this, mTagNamePlaceholderView);
        } else {
            Toast.makeText(TaggerActivity.this, R.string.error_message_this_tag_name_is_existed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onSelectedTagListChanged() {
        mTagEditorSelectedTagListAdapter.notifyDataSetChanged();
    }

    public void onTagListChanged() {
        mTagEditorTagListAdapter.notifyDataSetChanged();
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mBackView.setOnClickListener(this);
        mClearTagNameView.setOnClickListener(this);
        mTagEditorTagListAdapter.setOnItemListener(this);
        mTagEditorSelectedTagListAdapter.setOnItemListener(this);
        mTagNamePlaceholderView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check uses the raw text, not a trimmed one, so a field holding only
                // spaces still shows the clear icon.
                if (s.toString().length() == 0) {
                    mClearTagNameView.setVisibility(View.GONE);
                } else {
                    mClearTagNameView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mTagNamePlaceholderView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action submits the name. Returning true consumes that
                // action, while other actions return false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onTypeTagNameDone();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // While a dialog is pending, taps on the back and clear icons are ignored.
        if (isWaitingForShowingWindow()) {
            return;
        }
        switch (view.getId()) {
            case R.id.tagger_iv_back_view:
                onBackPressed();
                break;
            case R.id.tagger_iv_clear_tag_name_view:
                mTagNamePlaceholderView.setText("");
                break;
        }
    }

    @Override
    public void onClickTagName(TagItem tagItem) {
        // Only tags that are not yet selected and are editable reach the presenter. Because of
        // short-circuit evaluation, addSelectedTag is never called for other tags.
        if (!tagItem.tabNameSelected && tagItem.editable
                && mTagEditorPresenter.addSelectedTag(tagItem.getName())) {
            onSelectedTagListChanged();
            onTagListChanged();
        }
    }

    @Override
    public void onClickedRemoveSelectedTag(TagItem tagItem) {
        // Both lists are redrawn only when the presenter reports that the tag was removed from the
        // selection.
        if (mTagEditorPresenter.deleteSelectedTagName(tagItem.getName())) {
            onSelectedTagListChanged();
            onTagListChanged();
        }
    }

    @Override
    public void onClickedEditTag(final TagItem tagItem) {
        if (isWaitingForShowingWindow()) {
            return;
        }
        // The flag is set before the dialog is shown, so a second tap is dropped by the check
        // above. This activity is registered as the dialog's state listener.
        setWaitingForShowingWindow(true);
        EnterNameDialog dialog = EnterNameDialog.newInstance(getString(R.string.dialog_enter_name_title_rename), tagItem.getName());
        dialog.setDialogStateListener(this);
        dialog.setActionListener(new EnterNameDialog.RenameDialogListener() {
            @Override
            public void onDialogNameConfirmed(EnterNameDialog dialog, String newName) {
                // The rename is keyed by tag id. A false result is shown as the duplicate-name
                // message.
                boolean done = mTagEditorPresenter.updateTagName(tagItem.getId(), newName);
                if (done) {
                    onSelectedTagListChanged();
                    onTagListChanged();
                } else {
                    Toast.makeText(TaggerActivity.this,
                            R.string.error_message_this_tag_name_is_existed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "EnterNameDialog");
    }

    @Override
    public void onClickedRemoveTag(final TagItem tagItem) {
        if (isWaitingForShowingWindow()) {
            return;
        }
        setWaitingForShowingWindow(true);
        DeleteTagConfirmDialog dialog = DeleteTagConfirmDialog.newInstance(this);
        dialog.setDialogStateListener(this);
        dialog.setActionListener(new DeleteTagConfirmDialog.ActionListener() {
            @Override
            public void onOkButtonClicked() {
                // The delete is keyed by tag name and runs only after the user presses OK in the
                // confirm dialog.
                boolean done = mTagEditorPresenter.deleteTagName(tagItem.getName());
                if (done) {
                    onSelectedTagListChanged();
                    onTagListChanged();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "DeleteTagConfirmDialog");
    }

    @Override
    public void onBackPressed() {

        // The result is RESULT_OK whether or not any tag changed.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onPostCreate() {

    }
}
