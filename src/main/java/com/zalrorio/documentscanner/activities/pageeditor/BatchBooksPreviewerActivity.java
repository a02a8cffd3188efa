/*
 * Shows a batch of captured book pages in a swipeable pager, lets the user crop, restore or delete
 * the current page, and saves the whole batch. The presenter is created before the base initViews,
 * then loads the picture list and document name from the launching intent and answers through
 * onReady or onLoadDataFailed. Page edits and the final save run on the base class's background
 * handler, and save results are posted back to the UI thread. A waiting flag from the base class
 * blocks further clicks while a dialog or save is pending, and DocCreatorCurrentState decides
 * which screen opens after a successful save.
 */
package com.zalrorio.documentscanner.activities.pageeditor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrorio.documentscanner.R;
import com.zalrorio.documentscanner.activities.MainActivity;
import com.zalrorio.documentscanner.activities.document.DocumentViewActivity;
import com.zalrorio.documentscanner.presenters.pageeditor.AbsBatchPagesPreviewerPresenter;
import com.zalrorio.documentscanner.presenters.pageeditor.BatchBookPreviewerPresenter;
import com.zalrorio.documentscanner.ui.common.LineSegmentView;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.BatchBooksPreviewerCallback;
import com.zalrorio.documentscanner.viewcallbacks.pageeditor.DocCreatorCurrentState;
import com.zalrorio.documentscanner.views.pageeditor.adapters.FragmentStateBatchBookAdapter;
import com.zalrorio.documentscanner.views.pageeditor.dialogs.DeletePageConfirmDialog;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchBookItemFragment;
import com.zalrorio.documentscanner.views.pageeditor.fragments.BatchPageFragment;

import java.util.List;

public class BatchBooksPreviewerActivity extends AbsBatchPagesPreviewActivity implements BatchBooksPreviewerCallback, BatchPageFragment.BatchPageFragmentController {
    /**
     * Intent extra key for the page index to show first; onReady clamps negative values to zero.
     */
    public static final String CURRENT_POSITION_KEY = "CURRENT_POSITION_KEY";
    private static final String TAG = "BatchBooksPreviewer";

    /**
     * Returned to the base class through getPresenter and used by every click and save handler
     * below.
     */
    public BatchBookPreviewerPresenter mBatchBookPreviewerPresenter;
    private LinearLayout mDeleteView, mRestoreView;
    /**
     * Built only in onReady, so it is null until loading succeeds; getCurrentPageFragment and
     * delete handling depend on it.
     */
    private FragmentStateBatchBookAdapter mDocFragmentPagerAdapter;

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Created before super.initViews so getPresenter already returns a non-null presenter
        // during the base setup.
        mBatchBookPreviewerPresenter = new BatchBookPreviewerPresenter(this, this);
        super.initViews(savedInstanceState);
        mRestoreView = findViewById(R.id.batch_book_previewer_restore_view);
        mDeleteView = findViewById(R.id.batch_book_previewer_delete_view);
        // A missing list extra reaches the presenter as null; the outcome arrives later through
        // onReady or onLoadDataFailed.
        mBatchBookPreviewerPresenter.load(getIntent().getParcelableArrayListExtra("DOC_PICTURE_LIST_KEY"), getIntent() != null ? getIntent().getStringExtra("DOC_NAME_KEY") : "");
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        mRestoreView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; the checks below gate only the restore and
        // delete buttons.
        super.onClick(v);
        if (mBatchBookPreviewerPresenter == null) {
            Log.d(TAG, "unable to handle click event cause the presenter is null");
            return;
        }
        // Ignores taps while a dialog or save is pending, so a double tap cannot open two confirm
        // dialogs.
        if (isWaitingForShowingWindow()) {
            return;
        }
        switch (v.getId()) {
            case R.id.batch_book_previewer_restore_view:
                getCurrentPageFragment().restoreLineSegments();
                return;
            case R.id.batch_book_previewer_delete_view:
                // Set before the dialog shows so a second tap is dropped by the check above; this
                // activity is the dialog's state listener.
                setWaitingForShowingWindow(true);
                final DeletePageConfirmDialog deletePageConfirmDialog = DeletePageConfirmDialog.newInstance(this);
                deletePageConfirmDialog.setDialogStateListener(this);
                deletePageConfirmDialog.setActionListener(new DeletePageConfirmDialog.ActionListener() {
                    @Override
                    public void onOkButtonClicked() {
                        // Runs only when the user confirms; cancelling leaves the page list
                        // unchanged.
                        onDeleteViewClicked();
                    }
                });
                deletePageConfirmDialog.show(getSupportFragmentManager(), "DeletePageConfirmDialog");
                break;
        }
    }


    /**
     * Maps the presenter's current index to the adapter's fragment, so presenter index and pager
     * position must agree.
     */
    private BatchBookItemFragment getCurrentPageFragment() {
        return mDocFragmentPagerAdapter.findItem(mBatchBookPreviewerPresenter.getCurrentPageIndex());
    }

    @Override
    public void onEditViewClicked() {
        BatchBookItemFragment fragment = getCurrentPageFragment();
        fragment.changeCropViewMode(LineSegmentView.Mode.CROP);
    }

    @Override
    public boolean onEditViewDoneClicked() {
        final BatchBookItemFragment currentPageFragment = getCurrentPageFragment();
        // An invalid shape shows a toast and returns false, leaving the page in crop mode and
        // swipe state untouched.
        if (!currentPageFragment.isValidShape()) {
            Toast.makeText(getApplicationContext(), R.string.error_messgae_cannot_crop_image, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Swiping is unlocked only after a valid crop has been accepted.
        mPageListViewer.setSwipeLocked(false);
        currentPageFragment.changeCropViewMode(LineSegmentView.Mode.NOCROP);
        showLoadingDialog();
        // The current index is read at tap time, not when the task runs.
        final int pageIndex = mBatchBookPreviewerPresenter.getCurrentPageIndex();
        // The fragment's save and the presenter edit run off the UI thread; the loading dialog
        // shown above is hidden from inside this task.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                mBatchBookPreviewerPresenter.editPage(pageIndex, currentPageFragment.save());
                hideLoadingDialog();
            }
        });
        return true;
    }

    @Override
    public void onSaveAllClicked() {
        // Blocks other clicks until saving ends; only the failure path clears the flag again.
        setWaitingForShowingWindow(true);
        showLoadingDialog();
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final boolean success = mBatchBookPreviewerPresenter.save();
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

    @Override
    public AbsBatchPagesPreviewerPresenter getPresenter() {
        return mBatchBookPreviewerPresenter;
    }

    @Override
    public void onReady(List<Book> listPages) {
        hideLoadingDialog();
        mDocFragmentPagerAdapter = new FragmentStateBatchBookAdapter(getSupportFragmentManager(), listPages);
        mPageListViewer.setAdapter(mDocFragmentPagerAdapter);
        final Intent intent = getIntent();
        // A missing extra gives 0, and a value of -2 also becomes 0.
        int index = intent.getIntExtra(CURRENT_POSITION_KEY, 0);
        if (index < 0) index = 0;
        mPageListViewer.setCurrentItem(index);
        mDocNameView.setText(mBatchBookPreviewerPresenter.getDocumentName());
        // Gives the presenter the same start index as the pager, so getCurrentPageIndex matches
        // the visible page from the start.
        mBatchBookPreviewerPresenter.selectPageIndex(index);
        requestPaginationView();
    }

    @Override
    public void onLoadDataFailed() {
        hideLoadingDialog();
    }

    /**
     * Deletes the page at the presenter's current index. If that leaves zero pages the screen is
     * left through onBackPressed; otherwise the pager jumps to the index the presenter holds after
     * the deletion.
     */
    public void onDeleteViewClicked() {
        mBatchBookPreviewerPresenter.deleteCurrentPage();
        if (mBatchBookPreviewerPresenter.getTotalPages() == 0) {
            onBackPressed();
        } else {
            mDocFragmentPagerAdapter.notifyDataSetChanged();
            // Setting the adapter again makes the pager rebuild its pages instead of keeping a
            // fragment for the removed one.
            mPageListViewer.setAdapter(mDocFragmentPagerAdapter);
            mPageListViewer.setCurrentItem(mBatchBookPreviewerPresenter.getCurrentPageIndex());
            requestPaginationView();
        }
    }

    @Override
    public void runBackground(Runnable runnable) {
        getBackgroundHandler().post(runnable);
    }

    @Override
    public void stop(Runnable runnable) {
        getBackgroundHandler().post(runnable);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_batch_book_previewer;
    }
}
