/*
 * Shows a batch of captured document pages in a swipeable pager where the user can crop, switch
 * the page region between auto and full, delete pages and save the batch. The presenter comes from
 * the overridable newPresenter, is created before the base initViews, loads pictures and name from
 * the intent and reports back through onReady or onLoadDataFailed. Edits and saving run on the
 * base class's background handler, and save outcomes return to the UI thread. A waiting flag
 * blocks clicks while a dialog or save is pending, and DocCreatorCurrentState picks the screen
 * shown after a successful save.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.presenters.pageeditor.AbsBatchPagesPreviewerPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchDocPreviewerPresenter;
import com.zalrorio.documentscanner.ui.common.cropview.CropView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchPagePreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.PictureTaken;
import com.zalrorio.documentscanner.views.common.base.BaseDialog;
import com.zalrorio.documentscanner.views.pageeditor.adapters.FragmentStateBatchPageAdapter;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeletePageConfirmDialog;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchPageFragment;

import java.util.List;

public class BatchDocsPreviewActivity extends AbsBatchPagesPreviewActivity implements BatchPagePreviewerCallback, BaseDialog.DialogStateListener,
        BatchPageFragment.BatchPageFragmentController {
    /**
     * Intent extra key for the page index to show first; onReady clamps negative values to zero.
     */
    public static final String CURRENT_POSITION_KEY = "CURRENT_POSITION_KEY";
    private static final String TAG = "DocPageBatchViewer";

    /**
     * Created through newPresenter, which a subclass may override, and returned to the base class
     * by getPresenter.
     */
    public BatchDocPreviewerPresenter mDocCreatorPageBatchPreviewerPresenter;
    /**
     * mAllView is the auto or full region toggle; its title text holds the toggle state.
     */
    private LinearLayout mDeleteView, mAllView;
    private ImageView mAllViewIcon;
    private TextView mAllViewTitle;
    /**
     * Built only in onReady, so it is null until loading succeeds.
     */
    private FragmentStateBatchPageAdapter mDocFragmentPagerAdapter;

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Created before super.initViews so getPresenter already returns a non-null presenter
        // during the base setup.
        mDocCreatorPageBatchPreviewerPresenter = newPresenter();
        super.initViews(savedInstanceState);
        mDeleteView = findViewById(R.id.batch_docs_preview_delete_view);
        mAllViewIcon = findViewById(R.id.doc_page_batch_region_adjustment_all_view_icon);
        mAllViewTitle = findViewById(R.id.doc_page_batch_region_adjustment_all_view_title);
        mAllView = findViewById(R.id.doc_page_batch_region_adjustment_all_view);
        // A missing list extra reaches the presenter as null; the outcome arrives later through
        // onReady or onLoadDataFailed.
        mDocCreatorPageBatchPreviewerPresenter.load(getIntent().getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY"), getIntent() != null ? getIntent().getStringExtra("DOC_NAME_KEY") : "");
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mDeleteView.setOnClickListener(this);
        mAllView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (mDocCreatorPageBatchPreviewerPresenter == null) {
            Log.d(TAG, "unable to handle click event cause the presenter is null");
            return;
        }
        // Ignores taps while a dialog or save is pending, so a double tap cannot open two confirm
        // dialogs.
        if (isWaitingForShowingWindow()) {
            return;
        }
        switch (v.getId()) {
            case R.id.batch_docs_preview_delete_view:
                // Set before the dialog shows so a second tap is dropped; this activity is the
                // dialog's state listener.
                setWaitingForShowingWindow(true);
                final DeletePageConfirmDialog deletePageConfirmDialog = DeletePageConfirmDialog.newInstance(this);
                deletePageConfirmDialog.setDialogStateListener(this);
                deletePageConfirmDialog.setActionListener(new DeletePageConfirmDialog.ActionListener() {
                    @Override
                    public void onOkButtonClicked() {
                        onDeleteViewClicked();
                    }
                });
                deletePageConfirmDialog.show(getSupportFragmentManager(), "DeletePageConfirmDialog");
                break;
            // If the title reads the all label, the current page switches to the full region and
            // the button then offers auto; otherwise the page returns to the auto region and the
            // button offers all. One toggle serves every page, so its label is not kept per page.
            case R.id.doc_page_batch_region_adjustment_all_view:
                if (mAllViewTitle.getText().toString().equals(getString(R.string.doc_region_adjustment_all))) {
                    getCurrentPageFragment().clickOnFullDocRegionButton();
                    changeAllViewButton(R.string.doc_region_adjustment_auto);
                } else {
                    getCurrentPageFragment().clickOnAutoDocRegionButton();
                    changeAllViewButton(R.string.doc_region_adjustment_all);
                }
                break;
        }
    }


    @Override
    public void onReady(List<PictureTaken> listPages) {
        hideLoadingDialog();
        mDocFragmentPagerAdapter = new FragmentStateBatchPageAdapter(getSupportFragmentManager(), listPages);
        mPageListViewer.setAdapter(mDocFragmentPagerAdapter);
        final Intent intent = getIntent();
        int index = intent.getIntExtra(CURRENT_POSITION_KEY, 0);
        // A missing extra gives 0, and a value of -2 also becomes 0.
        if (index < 0) index = 0;
        mPageListViewer.setCurrentItem(index);
        mDocNameView.setText(mDocCreatorPageBatchPreviewerPresenter.getDocumentName());
        requestPaginationView();

    }

    @Override
    public void onLoadDataFailed() {
        hideLoadingDialog();
    }


    @Override
    public void runBackground(Runnable runnable) {
        getBackgroundHandler().post(runnable);
    }

    /**
     * Removes only a pending post of this runnable from the background queue; a run already in
     * progress is not stopped.
     */
    @Override
    public void stop(Runnable runnable) {
        getBackgroundHandler().removeCallbacks(runnable);
    }

    /**
     * Maps the presenter's current index to the adapter's fragment, so presenter index and pager
     * position must agree.
     */
    private BatchPageFragment getCurrentPageFragment() {
        return mDocFragmentPagerAdapter.findItem(mDocCreatorPageBatchPreviewerPresenter.getCurrentPageIndex());
    }

    @Override
    public void onEditViewClicked() {
        BatchPageFragment fragment = getCurrentPageFragment();
        fragment.changeCropViewMode(CropView.CropViewMode.CROP);
    }


    /**
     * Deletes the page at the presenter's current index. If that leaves zero pages the screen is
     * left through onBackPressed; otherwise the pager jumps to the index the presenter holds after
     * the deletion.
     */
    public void onDeleteViewClicked() {
        mDocCreatorPageBatchPreviewerPresenter.deleteCurrentPage();
        if (mDocCreatorPageBatchPreviewerPresenter.getTotalPages() == 0) {
            onBackPressed();
        } else {
            mDocFragmentPagerAdapter.notifyDataSetChanged();
            // Setting the adapter again makes the pager rebuild its pages instead of keeping a
            // fragment for the removed one.
            mPageListViewer.setAdapter(mDocFragmentPagerAdapter);
            mPageListViewer.setCurrentItem(mDocCreatorPageBatchPreviewerPresenter.getCurrentPageIndex());
            requestPaginationView();
        }
    }

    @Override
    public void onSaveAllClicked() {
        // Blocks other clicks until saving ends; only the failure path clears the flag again.
        setWaitingForShowingWindow(true);
        showLoadingDialog();
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final boolean success = mDocCreatorPageBatchPreviewerPresenter.save();
                // Result handling touches views and starts activities, so it is posted back to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            onSaveActionDone();
                        } else {
                            onSaveFailed();
                        }
                        hideLoadingDialog();
                    }
                });
            }
        });
    }

    @Override
    public boolean onEditViewDoneClicked() {
        final BatchPageFragment currentPageFragment = getCurrentPageFragment();
        // An invalid shape returns false with no message, leaving the page in crop mode and swipe
        // state untouched.
        if (!currentPageFragment.isValidShape()) {
            return false;
        }
        // Swiping is unlocked only after a valid crop has been accepted.
        mPageListViewer.setSwipeLocked(false);
        currentPageFragment.changeCropViewMode(CropView.CropViewMode.NOCROP);
        // No loading dialog here. The current index is read at tap time, not when the task runs.
        final int pageIndex = mDocCreatorPageBatchPreviewerPresenter.getCurrentPageIndex();
        // The fragment's save and the presenter edit run off the UI thread.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mDocCreatorPageBatchPreviewerPresenter.editPage(pageIndex, currentPageFragment.save());
            }
        });
        return true;
    }

    @Override
    public AbsBatchPagesPreviewerPresenter getPresenter() {
        return mDocCreatorPageBatchPreviewerPresenter;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_batch_docs_preview;
    }

    @Override
    public BatchPagePreviewerCallback.Type getType() {
        return BatchPagePreviewerCallback.Type.DOC;
    }

    /**
     * A new document returns to MainActivity, a new page reopens the document view for the stored
     * doc id; with any other type nothing starts. NEW_TASK with CLEAR_TOP brings an existing
     * target instance forward and closes the activities above it.
     */
    public void onSaveActionDone() {
        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_DOC) {//we return to Main Screen
            Intent howToUseAppIntent = new Intent(this, MainActivity.class);
            howToUseAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(howToUseAppIntent);
        }

        if (DocCreatorCurrentState.getType() == DocCreatorCurrentState.Type.INSERT_NEW_PAGE) {//we return to DocView Screen
            Intent docViewIntent = DocumentViewActivity.buildIntentToStartActivity(this, DocCreatorCurrentState.getDocId());
            docViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(docViewIntent);
        }
    }

    /**
     * Clears the waiting flag set by onSaveAllClicked so the user can tap Save all again.
     */
    public void onSaveFailed() {
        setWaitingForShowingWindow(false);
        Toast.makeText(this, R.string.message_save_document_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets icon and title together from one string id: the all id gets the all icon, any other id
     * the auto icon. The title set here is what onClick compares on the next tap.
     */
    private void changeAllViewButton(int res) {
        if (res == R.string.doc_region_adjustment_all) {
            mAllViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.doc_region_adjustment_ic_all));
        } else {
            mAllViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.doc_region_adjustment_ic_auto));
        }
        mAllViewTitle.setText(getString(res));
    }

    /**
     * Builds the presenter with this activity as both context and callback; initViews calls it
     * before any other setup.
     */
    public BatchDocPreviewerPresenter newPresenter() {
        return new BatchDocPreviewerPresenter(this, this);
    }

    @Override
    public void onPostCreate() {
    }
}
